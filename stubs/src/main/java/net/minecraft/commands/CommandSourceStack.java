// Stand-in for Minecraft's CommandSourceStack (see README): the source type of the command trees.
package net.minecraft.commands;

public class CommandSourceStack {}
