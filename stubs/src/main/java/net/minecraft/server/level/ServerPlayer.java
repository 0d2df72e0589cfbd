// Stand-in for Minecraft's ServerPlayer (see README): the player as the integrated server sees it.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(String name, int permissionLevel) { super(name, permissionLevel); }
}
