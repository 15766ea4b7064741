// Replacement for Brigadier: CommandSyntaxException (a user mistake in a typed command, with a readable message).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT = 10;
    private final CommandExceptionType type;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, String message, String input, int cursor) {
        super(message, null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(CommandExceptionType type, String message) { this(type, message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) { this(null, message, input, cursor); }

    public CommandSyntaxException(String message) { this(null, message, null, -1); }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    /** The input up to the error, shortened to its last characters, marked where it went wrong. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        StringBuilder out = new StringBuilder();
        if (end > CONTEXT) out.append("...");
        out.append(input, Math.max(0, end - CONTEXT), end).append("<--[HERE]");
        return out.toString();
    }
}
