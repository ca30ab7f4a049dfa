package dev.evmelin.addon.api;

/**
 * Public addon entry point.
 */
public interface EvmeLinAddon {
    /**
     * Throwing here signals that the addon failed to load.
     */
    void onLoad(AddonContext context) throws Exception;
    /**
     * Addons with nothing to release can leave this empty.
     */
    default void onUnload() throws Exception {}
}
