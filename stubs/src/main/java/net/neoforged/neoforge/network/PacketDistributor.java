// Stand-in for NeoForge's PacketDistributor: sends payloads between the stand-in server and client.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.host.Network;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toClient(player, payload);
        for (CustomPacketPayload more : payloads) {
            Network.toClient(player, more);
        }
    }

    /** From the client: delivered to the server player whose connection the client is attached to. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = Network.clientPlayer();
        if (player == null) {
            throw new IllegalStateException("No client connection to send " + payload.type().id() + " from");
        }
        Network.toServer(player, payload);
        for (CustomPacketPayload more : payloads) {
            Network.toServer(player, more);
        }
    }
}
