/*
 * Empty custom payload that signals opening the progression view. It has no components, so its
 * codec writes no bytes.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenProgressionPayload() implements CustomPacketPayload {
    public static final OpenProgressionPayload INSTANCE = new OpenProgressionPayload();
    public static final CustomPacketPayload.Type<OpenProgressionPayload> TYPE =
        new CustomPacketPayload.Type<>(PathweaverProgression.id("open_progression"));
    /**
     * A unit codec puts nothing on the wire, and each decode returns the shared INSTANCE instead
     * of building a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenProgressionPayload> STREAM_CODEC =
        StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<OpenProgressionPayload> type() {
        return TYPE;
    }
}
