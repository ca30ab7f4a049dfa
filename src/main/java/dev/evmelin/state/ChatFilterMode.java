/*
 * Chat filter modes, each with a display label, that can be cycled in declaration order.
 */
package dev.evmelin.state;

public enum ChatFilterMode {
    BLOCK("차단"),
    WARN("경고"),
    OFF("사용 안 함");

    private final String label;

    ChatFilterMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Wraps around: BLOCK goes to WARN, WARN to OFF, and OFF back to BLOCK.
     */
    public ChatFilterMode next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
