// Replacement for Brigadier: CommandDispatcher (holds the command tree; parses, runs and completes typed commands).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the built command under the root, merging with a command of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a parsed command: every command reached (once per source when forked); the sum of results, or the number of forks that succeeded. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            String word = reader.getRemaining().split(" ", 2)[0];
            String options = expected(parse);
            // Brigadier's built-in errors here read only "Unknown command" or "Incorrect argument
            // for command"; this stub names the word and lists the expected children.
            String what = word.isEmpty() ? "Unexpected space or end of command"
                    : parse.getContext().getRange().isEmpty() ? "Unknown command '" + word + "'"
                    : "Unknown or incorrect argument '" + word + "'" + (options.isEmpty() ? "" : ", expected " + options);
            throw new CommandSyntaxException(what, reader.getString(), reader.getCursor());
        }
        String command = reader.getString();
        CommandContext<S> original = parse.getContext().build(command);
        List<CommandContext<S>> contexts = List.of(original);
        int result = 0;
        int successfulForks = 0;
        boolean forked = false;
        boolean found = false;
        while (!contexts.isEmpty()) {
            List<CommandContext<S>> next = new ArrayList<>();
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    forked |= context.isForked();
                    if (!child.hasNodes()) continue;
                    found = true;
                    RedirectModifier<S> modifier = context.getRedirectModifier();
                    if (modifier == null) {
                        next.add(child.copyFor(context.getSource()));
                        continue;
                    }
                    try {
                        for (S source : modifier.apply(context)) next.add(child.copyFor(source));
                    } catch (CommandSyntaxException e) {
                        if (!forked) throw e;
                    }
                } else if (context.getCommand() != null) {
                    found = true;
                    try {
                        // Brigadier also reports each command's success or failure to a result
                        // consumer; this stub has none.
                        result += context.getCommand().run(context);
                        successfulForks++;
                    } catch (CommandSyntaxException e) {
                        if (!forked) throw e;
                    }
                }
            }
            contexts = next;
        }
        if (!found) throw incomplete(parse);
        return forked ? successfulForks : result;
    }

    private CommandSyntaxException incomplete(ParseResults<S> parse) {
        String options = expected(parse);
        // Brigadier throws a plain "Unknown command" here; this stub says "incomplete" and lists
        // what could follow.
        String message = options.isEmpty() ? "Unknown or incomplete command" : "Incomplete command, expected " + options;
        return new CommandSyntaxException(message, parse.getReader().getString(), parse.getReader().getTotalLength());
    }

    /** The usable children of the last node parsed, as usage words ("mine, <name>"). */
    private String expected(ParseResults<S> parse) {
        CommandContextBuilder<S> last = parse.getContext().getLastChild();
        CommandNode<S> node = last.getNodes().isEmpty() ? last.getRootNode()
                : last.getNodes().get(last.getNodes().size() - 1).getNode();
        if (node.getRedirect() != null) node = node.getRedirect();
        StringJoiner options = new StringJoiner(", ");
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(last.getSource())) options.add(child.getUsageText());
        }
        return options.toString();
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    /** Tries each usable relevant child of node at the reader; keeps the attempt that read furthest without errors. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            // Brigadier skips a child the source cannot use without recording anything. This stub
            // stores a permission error instead, so a lone unusable match reaches execute as that
            // message.
            if (!child.canUse(source)) {
                errors.put(child, new CommandSyntaxException("You don't have permission to use '"
                        + child.getUsageText() + "' here", originalReader.getString(), cursor));
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            // Only CommandSyntaxException is caught. Brigadier also turns a RuntimeException from
            // a child's parse into a "Could not parse command" syntax error; here it escapes from
            // parse.
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, originalReader, errors);
        ParseResults<S> best = potentials.get(0);
        for (ParseResults<S> p : potentials) if (better(p, best)) best = p;
        return best;
    }

    private static <S> boolean better(ParseResults<S> a, ParseResults<S> b) {
        if (a.getReader().canRead() != b.getReader().canRead()) return !a.getReader().canRead();
        if (a.getExceptions().isEmpty() != b.getExceptions().isEmpty()) return a.getExceptions().isEmpty();
        return false;
    }
}
