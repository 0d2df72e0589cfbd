// Stand-in for Brigadier's CommandDispatcher (see README): holds the registered command trees and runs typed
// commands through them.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) { root.then(command); }

    /** Input is the command without its leading slash, its tokens split on spaces. */
    public int execute(String input) throws CommandSyntaxException {
        return root.run(List.of(input.trim().split(" +")), 0, new HashMap<>());
    }
}
