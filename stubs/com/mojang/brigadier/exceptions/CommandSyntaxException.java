// Stands in for Mojang's Brigadier CommandSyntaxException: a small working replacement.
package com.mojang.brigadier.exceptions;

/** A parse or command error; the message is shown to the player. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
