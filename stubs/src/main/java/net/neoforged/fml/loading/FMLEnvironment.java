// Stand-in for NeoForge's FMLEnvironment (see README): the side, set by the loader before any mod is built.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist;

    private FMLEnvironment() {}
}
