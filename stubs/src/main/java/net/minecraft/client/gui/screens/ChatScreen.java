// Stand-in for Minecraft's ChatScreen (see README): the open chat.
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {}
