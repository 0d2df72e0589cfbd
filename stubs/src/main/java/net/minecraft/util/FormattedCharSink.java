// Stand-in for Minecraft's FormattedCharSink (see README): receives the characters of a text one by one; the
// stand-in has no styles, so style is always null.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Object style, int codePoint);
}
