// Stands in for Mojang's Brigadier CommandContext: a small working replacement.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

/** The source of a command plus its parsed arguments, by name. */
public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = new HashMap<>(arguments);
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is not of type " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
