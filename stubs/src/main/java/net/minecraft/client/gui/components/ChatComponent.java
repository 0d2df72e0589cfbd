// Stand-in for Minecraft's ChatComponent (see README): messages and their wrapped rows, newest first, so row 0
// is the bottom one; every message added is also printed. The open chat shows LINES_PER_PAGE rows from the
// scroll position up.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ChatComponent {
    private static final int WIDTH = 320;
    private static final int LINES_PER_PAGE = 20;

    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public int getWidth() { return WIDTH; }

    public int getLinesPerPage() { return LINES_PER_PAGE; }

    /** Scrolls up by rows (down when negative), never past the oldest row's page nor below the newest row. */
    public void scrollChat(int rows) {
        chatScrollbarPos = Math.max(0, Math.min(chatScrollbarPos + rows, trimmedMessages.size() - LINES_PER_PAGE));
    }

    public void addMessage(Component message) {
        Minecraft mc = Minecraft.getInstance();
        int tick = mc.gui.getGuiTicks();
        allMessages.add(0, new GuiMessage(tick, message));
        List<FormattedCharSequence> rows = mc.font.split(message, WIDTH);
        for (int i = 0; i < rows.size(); i++) trimmedMessages.add(0, new GuiMessage.Line(tick, rows.get(i), i == rows.size() - 1));
        System.out.println("[CHAT] " + message.getString());
    }
}
