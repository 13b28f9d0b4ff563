/*
 * Client-to-server request to buy a tree node. It carries the open menu's container id, a request
 * UUID echoed in every result, and the catalog, node, rank and revision expectations the server
 * checks. The compact constructor validates every instance, including decoded ones, so a malformed
 * packet throws during decoding.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PurchaseTreePayload(
        int containerId,
        UUID requestId,
        String catalogId,
        int catalogVersion,
        String nodeId,
        int expectedRank,
        long expectedOwnerRevision,
        long expectedLedgerRevision) implements CustomPacketPayload {
    /**
     * This maximum character length applies to both the catalog id and the node id, on write and
     * on read.
     */
    public static final int MAX_ID_LENGTH = 128;
    public static final Type<PurchaseTreePayload> TYPE =
            new Type<>(PathweaverProgression.id("purchase_tree"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseTreePayload>
            STREAM_CODEC = StreamCodec.ofMember(
                    PurchaseTreePayload::encode,
                    PurchaseTreePayload::decode);

    public PurchaseTreePayload {
        Objects.requireNonNull(requestId, "requestId");
        if (containerId < 0) {
            throw new IllegalArgumentException("Negative menu identity");
        }
        // The Request is discarded; it is built only so its constructor's checks run whenever a
        // payload is constructed.
        new CharacterTreePurchasePolicy.Request(
                catalogId,
                catalogVersion,
                nodeId,
                expectedRank,
                expectedOwnerRevision,
                expectedLedgerRevision);
    }

    /**
     * Builds a new Request from the fields on each call.
     */
    public CharacterTreePurchasePolicy.Request request() {
        return new CharacterTreePurchasePolicy.Request(
                catalogId,
                catalogVersion,
                nodeId,
                expectedRank,
                expectedOwnerRevision,
                expectedLedgerRevision);
    }

    /**
     * The field order here must match the argument order in decode, which Java evaluates left to
     * right.
     */
    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeInt(containerId);
        buf.writeUUID(requestId);
        buf.writeUtf(catalogId, MAX_ID_LENGTH);
        buf.writeInt(catalogVersion);
        buf.writeUtf(nodeId, MAX_ID_LENGTH);
        buf.writeInt(expectedRank);
        buf.writeLong(expectedOwnerRevision);
        buf.writeLong(expectedLedgerRevision);
    }

    @Override
    public Type<PurchaseTreePayload> type() {
        return TYPE;
    }

    private static PurchaseTreePayload decode(RegistryFriendlyByteBuf buf) {
        return new PurchaseTreePayload(
                buf.readInt(),
                buf.readUUID(),
                buf.readUtf(MAX_ID_LENGTH),
                buf.readInt(),
                buf.readUtf(MAX_ID_LENGTH),
                buf.readInt(),
                buf.readLong(),
                buf.readLong());
    }
}
