// Stand-in for NeoForge's network registry (see README): the payloads registered for each direction, and their
// delivery inside the one process that holds the client and the integrated server.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public static final Map<ResourceLocation, Channel<?>> TO_SERVER = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, Channel<?>> TO_CLIENT = new ConcurrentHashMap<>();

    /** The local player as the integrated server sees it; set by the client start. */
    public static ServerPlayer localServerPlayer;

    private NetworkRegistry() {}

    public record Channel<T extends CustomPacketPayload>(StreamCodec<FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void receive(CustomPacketPayload payload, IPayloadContext context) {
            FriendlyByteBuf buffer = new FriendlyByteBuf();
            codec.encode(buffer, (T) payload);
            handler.handle(codec.decode(buffer), context);
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override public void enqueueWork(Runnable task) { Minecraft.getInstance().execute(task); }
    }

    /** Passes the payload through its codec to the handler registered for that direction. */
    public static void deliver(Map<ResourceLocation, Channel<?>> direction, CustomPacketPayload payload, Player sender) {
        Channel<?> channel = direction.get(payload.type().id());
        if (channel == null) throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        channel.receive(payload, new Context(sender));
    }
}
