// Replacement for Brigadier's CommandDispatcher: a command tree that merges registrations, parses a typed line (requires, redirects), executes it and suggests completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            String message = context.getNode() == null ? "Unknown or incomplete command, see below for error"
                    : "Incorrect argument for command";
            throw new CommandSyntaxException(() -> message, reader.getString(), reader.getCursor());
        }
        if (context.getCommand() == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command, see below for error",
                    reader.getString(), reader.getCursor());
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source, command));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(context.getSource())) continue;
            CommandContext<S> childContext = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(
                            () -> "Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            childContext.setNode(child, child.getCommand());
            CommandNode<S> redirect = child.getRedirect();
            ParseResults<S> result;
            if (reader.canRead(redirect == null ? 2 : 1)) {
                reader.skip();
                // Unlike Brigadier, no child context or redirect modifier is made here: parsing
                // goes on in the same context with the same source, and execute later runs only
                // the final node's command.
                if (redirect != null) childContext.setNode(child, null);
                result = parseNodes(redirect == null ? child : redirect, reader, childContext);
            } else {
                result = new ParseResults<>(childContext, reader, Map.of());
            }
            if (best == null || better(result, best)) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        if (a.getReader().canRead() != b.getReader().canRead()) return !a.getReader().canRead();
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getContext().getInput();
        // Unlike Brigadier, which completes at the cursor using the parsed node ranges, this stub
        // cuts the input at its last space, so a quoted argument containing a space is split
        // there.
        int start = input.lastIndexOf(' ') + 1;
        ParseResults<S> head = parse(input.substring(0, Math.max(0, start - 1)), parse.getContext().getSource());
        if (start > 0 && head.getReader().canRead()) return Suggestions.empty();
        CommandNode<S> node = head.getContext().getNode();
        CommandNode<S> parent = node == null ? root : node.getRedirect() != null ? node.getRedirect() : node;
        List<String> found = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(head.getContext().getSource())) continue;
            try {
                found.addAll(child.listSuggestions(head.getContext(), new SuggestionsBuilder(input, start)).join().getList());
            } catch (CommandSyntaxException ignored) {
                // a failing suggestion provider just offers nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start,
                found.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList()));
    }
}
