// Stand-in for Minecraft's LanguageManager (see README): the language code chosen at start.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) { this.selected = selected; }

    public String getSelected() { return selected; }
}
