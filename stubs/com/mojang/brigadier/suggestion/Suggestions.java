// Stands in for Mojang's Brigadier Suggestions: a small working replacement.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The suggested completions, in order. */
public record Suggestions(List<String> list) {}
