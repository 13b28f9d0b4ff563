/*
 * Record that carries the outcome of an undo across the network. The from method copies its fields
 * one for one from ProgressionService.UndoResult. STREAM_CODEC writes them in a fixed order that
 * both sides must share, and TYPE identifies the payload on the channel.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.ProgressionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UndoResultPayload(
        boolean success,
        String code,
        String skillId,
        int level,
        int refundAmount) implements CustomPacketPayload {
    public static final Type<UndoResultPayload> TYPE = new Type<>(PathweaverProgression.id("undo_result"));

    /**
     * The composite arguments set the wire order, so reordering them changes the format. code and
     * skillId are limited to 64 characters. level and refundAmount are variable-length ints, so
     * small values take one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UndoResultPayload> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.BOOL, UndoResultPayload::success,
                    ByteBufCodecs.stringUtf8(64), UndoResultPayload::code,
                    ByteBufCodecs.stringUtf8(64), UndoResultPayload::skillId,
                    ByteBufCodecs.VAR_INT, UndoResultPayload::level,
                    ByteBufCodecs.VAR_INT, UndoResultPayload::refundAmount,
                    UndoResultPayload::new);

    public static UndoResultPayload from(ProgressionService.UndoResult result) {
        return new UndoResultPayload(
                result.success(), result.code(), result.skillId(), result.level(), result.refundAmount());
    }

    @Override
    public Type<UndoResultPayload> type() {
        return TYPE;
    }
}
