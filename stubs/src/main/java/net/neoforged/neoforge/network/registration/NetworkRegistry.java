// Stand-in for NeoForge's NetworkRegistry: the registered payloads and whether a connection has a channel.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.host.ClientReceiver;

public final class NetworkRegistry {
    /** One registered payload: its codec, and for serverbound ones the handler. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean serverbound, String version, HandlerThread thread) {
        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    private static final Map<Identifier, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean serverbound, String version, HandlerThread thread) {
        if (PAYLOADS.containsKey(type.id())) {
            throw new IllegalStateException("Payload registered twice: " + type.id());
        }
        PAYLOADS.put(type.id(), new Registration<>(type, codec, handler, serverbound, version, thread));
    }

    /**
     * True when the payload is registered and the connection's client (if one is attached) has
     * the channel. The connection is a server player's connection or the client's receiver.
     */
    public static boolean hasChannel(Object connection, Identifier id) {
        if (!PAYLOADS.containsKey(id)) {
            return false;
        }
        if (connection instanceof ServerGamePacketListenerImpl server) {
            return server.client() == null || server.client().hasChannel(id);
        }
        if (connection instanceof ClientReceiver client) {
            return client.hasChannel(id);
        }
        return false;
    }

    /** Host use: the codec registered for a payload id, or null. */
    public static StreamCodec<? super RegistryFriendlyByteBuf, ?> codec(Identifier id) {
        Registration<?> registration = PAYLOADS.get(id);
        return registration == null ? null : registration.codec();
    }

    /** Host use: the serverbound registration for a payload id, or null. */
    public static Registration<?> serverbound(Identifier id) {
        Registration<?> registration = PAYLOADS.get(id);
        return registration != null && registration.serverbound() ? registration : null;
    }
}
