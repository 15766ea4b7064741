// Replacement for Brigadier: SuggestionContext (the parent node and start of the word being completed).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}
