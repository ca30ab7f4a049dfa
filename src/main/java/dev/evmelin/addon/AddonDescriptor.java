/*
 * Holds the fields that Gson parses from an add-on's addon.json manifest.
 */
package dev.evmelin.addon;

public record AddonDescriptor(String id, String name, String version, String entrypoint, String description) {
}
