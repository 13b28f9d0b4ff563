// Host plumbing (no Minecraft counterpart): moves payloads and synced attachments between the stand-in server and client, always through their codecs.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class Network {
    private static ServerGamePacketListenerImpl clientConnection;
    private static final List<Sent> SENT = new ArrayList<>();

    /** A payload the server sent to a player (kept whether or not a client was attached). */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    private Network() {
    }

    public static void clientAttached(ServerGamePacketListenerImpl connection) {
        clientConnection = connection;
    }

    public static void clientDetached(ServerGamePacketListenerImpl connection) {
        if (clientConnection == connection) {
            clientConnection = null;
        }
    }

    public static boolean hasClient() {
        return clientConnection != null && clientConnection.client() != null;
    }

    /** Encodes the payload with its registered codec into a fresh buffer and decodes a copy. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T roundTrip(T payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = NetworkRegistry.codec(payload.type().id());
        if (codec == null) {
            throw new IllegalStateException("No payload registered for " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            ((StreamCodec<? super RegistryFriendlyByteBuf, T>) codec).encode(buf, payload);
            T decoded = ((StreamCodec<? super RegistryFriendlyByteBuf, T>) codec).decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " unread bytes");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    /** Client to server: round-trips and runs the playToServer handler with a context for the sender. */
    public static void toServer(ServerPlayer from, CustomPacketPayload payload) {
        NetworkRegistry.Registration<?> registration = NetworkRegistry.serverbound(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("No server handler for " + payload.type().id());
        }
        CustomPacketPayload decoded = roundTrip(payload);
        registration.handle(decoded, serverContext(from));
    }

    /** Server to client: records the payload and hands a decoded copy to the attached client, if it has the channel. */
    public static void toClient(ServerPlayer to, CustomPacketPayload payload) {
        if (NetworkRegistry.codec(payload.type().id()) == null) {
            throw new IllegalStateException("No payload registered for " + payload.type().id());
        }
        SENT.add(new Sent(to, payload));
        ServerGamePacketListenerImpl connection = to.connection;
        if (connection != null && connection.client() != null && connection.client().hasChannel(payload.type().id())) {
            connection.client().receivePayload(roundTrip(payload));
        }
    }

    /** Sends the holder's current value of a synced attachment through the type's sync codec. */
    @SuppressWarnings("unchecked")
    public static <T> void syncAttachment(ServerPlayer holder, AttachmentType<T> type) {
        ServerGamePacketListenerImpl connection = holder.connection;
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = type.syncCodec();
        if (connection == null || connection.client() == null || codec == null) {
            return;
        }
        T value = holder.getExistingDataOrNull(type);
        T decoded = null;
        if (value != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            try {
                codec.encode(buf, value);
                decoded = codec.decode(buf);
            } finally {
                buf.release();
            }
        }
        connection.client().receiveAttachment(type, decoded);
    }

    /** Everything sent to players so far, oldest first. */
    public static List<Sent> sent() {
        return List.copyOf(SENT);
    }

    public static void clearSent() {
        SENT.clear();
    }

    private static IPayloadContext serverContext(ServerPlayer from) {
        return new IPayloadContext() {
            @Override
            public net.minecraft.world.entity.player.Player player() {
                return from;
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                toClient(from, payload);
            }
        };
    }
}
