// Stand-in for Brigadier's ArgumentBuilder (see README): a command node with its children and what it runs.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) { children.add(child); return getThis(); }

    public T executes(Command<S> command) { this.command = command; return getThis(); }

    protected abstract T getThis();

    /** Whether the token fits this node; an argument node stores its parsed value. */
    protected abstract boolean accepts(String token, Map<String, Object> arguments);

    /** Runs the command that tokens[index..] lead to below this node. */
    public int run(List<String> tokens, int index, Map<String, Object> arguments) throws CommandSyntaxException {
        if (index == tokens.size()) {
            if (command == null) throw new CommandSyntaxException("Incomplete command");
            return command.run(new CommandContext<>(arguments));
        }
        for (ArgumentBuilder<S, ?> child : children) {
            if (child.accepts(tokens.get(index), arguments)) return child.run(tokens, index + 1, arguments);
        }
        throw new CommandSyntaxException("Unknown or incomplete command at '" + tokens.get(index) + "'");
    }
}
