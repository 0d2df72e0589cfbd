// Stand-in for Minecraft's SoundInstance (see README): a sound to play.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {}
