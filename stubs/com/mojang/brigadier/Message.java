// Replacement for Brigadier: Message (text shown to the user, e.g. a suggestion's tooltip).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
