// Stands in for Minecraft's SelectableEntry marker.
package net.minecraft.client.gui.components;

public interface SelectableEntry {
}
