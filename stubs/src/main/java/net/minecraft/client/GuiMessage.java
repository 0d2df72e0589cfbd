// Stand-in for Minecraft's GuiMessage (see README): a chat message and, as Line, one wrapped row of it; both
// carry the gui tick at which the message came; endOfEntry marks a message's last row.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int addedTime, Component content) {
    public record Line(int addedTime, FormattedCharSequence content, boolean endOfEntry) {}
}
