// Stands in for Minecraft's KeyboardHandler: the clipboard is printed, there is no desktop.
package net.minecraft.client;

public final class KeyboardHandler {
    public void setClipboard(String text) {
        System.out.println("[클립보드] " + text);
    }
}
