// Replacement for Brigadier's CommandContext: the source, the typed line, the parsed argument values and the command to run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private Command<S> command;
    private CommandNode<S> node;

    public CommandContext(S source, String input) {
        this(source, input, new LinkedHashMap<>());
    }

    private CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source, input, new LinkedHashMap<>(arguments));
        copy.setNode(node, command);
        return copy;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The last node parsed, or null when nothing was parsed. */
    public CommandNode<S> getNode() {
        return node;
    }

    public void setNode(CommandNode<S> node, Command<S> command) {
        this.node = node;
        this.command = command;
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Primitive classes such as int.class fail this test and throw, unlike Brigadier, which
        // maps them to their wrapper class first.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
