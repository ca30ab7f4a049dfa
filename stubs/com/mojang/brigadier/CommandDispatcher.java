// Stands in for Mojang's Brigadier CommandDispatcher: a small working replacement.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the root literals and parses and runs command lines against them. */
public class CommandDispatcher<S> {
    // Roots in registration order; roots sharing a name are all tried, which merges them.
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses the input (no leading slash) and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = tryChildren(roots, reader, Map.of());
        if (parsed == null) {
            reader.setCursor(0);
            throw new CommandSyntaxException("Unknown command: " + reader.readUnquotedString());
        }
        return parsed.command().run(new CommandContext<>(source, parsed.arguments()));
    }

    /** Continues after a node that matched; the reader sits just past it. */
    private Parsed<S> walk(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Incomplete command");
            }
            return new Parsed<>(node.getCommand(), arguments);
        }
        reader.skip();
        int start = reader.getCursor();
        Parsed<S> parsed = tryChildren(node.getArguments(), reader, arguments);
        if (parsed == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incorrect argument for command at: " + reader.getRemaining());
        }
        return parsed;
    }

    /**
     * Tries the children in order from the reader's cursor. Returns null if none matched;
     * if some matched or failed to parse but none succeeded, throws the error that got furthest.
     */
    private Parsed<S> tryChildren(List<ArgumentBuilder<S, ?>> children, StringReader reader,
            Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        int bestCursor = -1;
        for (ArgumentBuilder<S, ?> child : children) {
            reader.setCursor(start);
            try {
                Map<String, Object> next = arguments;
                // Children are tried in registration order here; in Brigadier, a literal matching
                // the next word takes precedence over sibling arguments.
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (!reader.readUnquotedString().equals(literal.getLiteral())) {
                        continue;
                    }
                } else if (child instanceof RequiredArgumentBuilder<?, ?> required) {
                    Object value = required.getType().parse(reader);
                    // A value not followed by a space or the end is skipped silently here;
                    // Brigadier reports trailing data instead.
                    if (reader.canRead() && reader.peek() != ' ') {
                        continue;
                    }
                    next = new HashMap<>(arguments);
                    next.put(required.getName(), value);
                }
                return walk(child, reader, next);
            } catch (CommandSyntaxException e) {
                // The reader is left where the error arose; later errors are more specific.
                if (reader.getCursor() > bestCursor) {
                    best = e;
                    bestCursor = reader.getCursor();
                }
            }
        }
        if (best != null) {
            reader.setCursor(bestCursor);
            throw best;
        }
        return null;
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {}
}
