// Stands in for Minecraft's CommonComponents.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_BACK = Component.literal("뒤로");

    private CommonComponents() {}
}
