// Stand-in for Minecraft's SoundManager (see README): no sound device; each sound played is printed.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) { System.out.println("[SOUND] " + sound); }
}
