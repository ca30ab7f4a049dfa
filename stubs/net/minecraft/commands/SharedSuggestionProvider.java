// Stands in for Minecraft's SharedSuggestionProvider.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public final class SharedSuggestionProvider {
    private SharedSuggestionProvider() {}

    public static CompletableFuture<Suggestions> suggest(String[] names, SuggestionsBuilder builder) {
        // Suggests all names; Minecraft filters them by input.
        for (String name : names) builder.suggest(name);
        return builder.buildFuture();
    }
}
