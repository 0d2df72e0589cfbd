// Stand-in for Minecraft's Font (see README): every character is CHAR_WIDTH wide; formatting codes (§ and the
// character after it) take no room.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) { return visible(text).length * CHAR_WIDTH; }

    /** Wraps the text's visible characters into rows no wider than maxWidth; an empty text gives one row. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int[] chars = visible(text.getString());
        int perRow = maxWidth / CHAR_WIDTH;
        List<FormattedCharSequence> rows = new ArrayList<>();
        for (int start = 0; start < chars.length || rows.isEmpty(); start += perRow) {
            int from = start, to = Math.min(chars.length, start + perRow);
            rows.add(sink -> {
                for (int i = from; i < to; i++) if (!sink.accept(i - from, null, chars[i])) return false;
                return true;
            });
        }
        return rows;
    }

    private static int[] visible(String text) { return text.replaceAll("§.", "").codePoints().toArray(); }
}
