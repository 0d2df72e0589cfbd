// Stand-in for Minecraft's GuiGraphics (see README): no renderer; each fill and string is printed.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        System.out.printf("  fill %d,%d to %d,%d #%08X%n", x1, y1, x2, y2, color);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        System.out.printf("  text %d,%d #%08X %s%n", x, y, color, text);
        return x + font.width(text);
    }
}
