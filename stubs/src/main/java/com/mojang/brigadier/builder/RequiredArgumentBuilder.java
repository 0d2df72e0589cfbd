// Stand-in for Brigadier's RequiredArgumentBuilder (see README): a node that parses its token as an argument.
package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    @Override
    protected boolean accepts(String token, Map<String, Object> arguments) {
        // Here a rejected token only skips the node, whereas Brigadier can report its parse error.
        try { arguments.put(name, type.parse(token)); return true; } catch (CommandSyntaxException e) { return false; }
    }
}
