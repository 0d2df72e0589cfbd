// Stand-in for NeoForge's PacketDistributor (see README): sends between the client and the integrated server
// of the same process.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.deliver(NetworkRegistry.TO_SERVER, payload, NetworkRegistry.localServerPlayer);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.deliver(NetworkRegistry.TO_CLIENT, payload, Minecraft.getInstance().player);
    }
}
