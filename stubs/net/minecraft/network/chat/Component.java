// Stands in for Minecraft's Component and MutableComponent: plain text only.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component copy() {
        return new Component(text);
    }

    /**
     * Makes a new one; Minecraft's append mutates this.
     */
    public Component append(Component other) {
        return new Component(text + other.text);
    }

    public String getString() {
        return text;
    }
}
