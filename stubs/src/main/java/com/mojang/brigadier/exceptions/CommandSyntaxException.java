// Stand-in for Brigadier's CommandSyntaxException (see README): typed input that is no known command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
