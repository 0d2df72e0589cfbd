// Stand-in for Minecraft's FormattedCharSequence (see README): a text that hands its characters to a sink
// until the sink returns false.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
