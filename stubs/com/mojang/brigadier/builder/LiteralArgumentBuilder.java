// Stands in for Mojang's Brigadier LiteralArgumentBuilder: a small working replacement.
package com.mojang.brigadier.builder;

/** A node matching one fixed word. */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    // Read by the dispatcher.
    public String getLiteral() {
        return literal;
    }
}
