/*
 * Custom payload carrying one server setting, the jump multiplier cap, as a single double. The
 * codec reads and writes that double through the record accessor and canonical constructor, so it
 * takes eight bytes on the wire.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerSettingsPayload(double jumpMultiplierCap) implements CustomPacketPayload {
    /**
     * Both sides must register this same TYPE, since its identifier is what tells this payload
     * apart from others on the channel.
     */
    public static final CustomPacketPayload.Type<ServerSettingsPayload> TYPE =
        new CustomPacketPayload.Type<>(PathweaverProgression.id("server_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSettingsPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.DOUBLE,
            ServerSettingsPayload::jumpMultiplierCap,
            ServerSettingsPayload::new
        );

    @Override
    public CustomPacketPayload.Type<ServerSettingsPayload> type() {
        return TYPE;
    }
}
