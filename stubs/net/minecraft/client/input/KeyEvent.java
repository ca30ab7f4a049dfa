// Stands in for Minecraft's KeyEvent: Enter and Space select.
package net.minecraft.client.input;

public record KeyEvent(int key) {
    public boolean isSelection() {
        return key == 257 || key == 32 || key == 335;
    }
}
