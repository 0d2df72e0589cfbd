// Stand-in for Minecraft's Player (see README): a name and a permission level.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public abstract class Player {
    private final Component name;
    private final int permissionLevel;

    protected Player(String name, int permissionLevel) {
        this.name = Component.literal(name);
        this.permissionLevel = permissionLevel;
    }

    public Component getName() { return name; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }
}
