// Stand-in for Minecraft's ChatComponent (see README): messages and their wrapped rows, newest first, so row 0
// is the bottom one; every message added is also printed.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ChatComponent {
    private static final int WIDTH = 320;

    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public int getWidth() { return WIDTH; }

    public void addMessage(Component message) {
        Minecraft mc = Minecraft.getInstance();
        int tick = mc.gui.getGuiTicks();
        allMessages.add(0, new GuiMessage(tick, message));
        for (FormattedCharSequence row : mc.font.split(message, WIDTH)) trimmedMessages.add(0, new GuiMessage.Line(tick, row));
        System.out.println("[CHAT] " + message.getString());
    }
}
