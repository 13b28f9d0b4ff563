/*
 * Payload that names a transaction to undo together with a revision number, written as a string of
 * at most 64 characters followed by an eight-byte long.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UndoUpgradePayload(String transactionId, long expectedRevision) implements CustomPacketPayload {
    public static final Type<UndoUpgradePayload> TYPE = new Type<>(PathweaverProgression.id("undo_upgrade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UndoUpgradePayload> STREAM_CODEC =
            StreamCodec.ofMember(UndoUpgradePayload::encode, UndoUpgradePayload::decode);

    /**
     * encode and decode must keep the same field order. A transactionId longer than 64 characters
     * fails to encode.
     */
    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(transactionId, 64);
        buf.writeLong(expectedRevision);
    }

    private static UndoUpgradePayload decode(RegistryFriendlyByteBuf buf) {
        return new UndoUpgradePayload(buf.readUtf(64), buf.readLong());
    }

    @Override
    public Type<UndoUpgradePayload> type() {
        return TYPE;
    }
}
