// Stand-in for Minecraft's SoundEvents (see README): the one sound the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP =
            new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "entity.experience_orb.pickup"));

    private SoundEvents() {}
}
