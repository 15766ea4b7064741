// Replacement for Brigadier: SimpleCommandExceptionType (an error with a fixed message).
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType implements CommandExceptionType {
    private final String message;

    public SimpleCommandExceptionType(String message) { this.message = message; }

    public CommandSyntaxException create() { return new CommandSyntaxException(this, message); }

    @Override
    public String toString() { return message; }
}
