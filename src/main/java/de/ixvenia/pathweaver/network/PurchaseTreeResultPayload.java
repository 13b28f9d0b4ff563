/*
 * Server-to-client answer to a tree purchase. It echoes the request's container, request and node
 * ids with a result code and an observed revision, where -1 means none. The constructor enforces
 * how codes and revisions may combine, and the factories build results either from a network-layer
 * rejection or from a policy result. The code travels as its enum ordinal in one byte.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PurchaseTreeResultPayload(
        int containerId,
        UUID requestId,
        String nodeId,
        Code code,
        long observedOwnerRevision) implements CustomPacketPayload {
    public static final Type<PurchaseTreeResultPayload> TYPE =
            new Type<>(PathweaverProgression.id("purchase_tree_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseTreeResultPayload>
            STREAM_CODEC = StreamCodec.ofMember(PurchaseTreeResultPayload::encode,
                    PurchaseTreeResultPayload::decode);

    public PurchaseTreeResultPayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(nodeId);
        Objects.requireNonNull(code);
        // Revisions below -1 are invalid. COMMITTED needs a revision of zero or more, while
        // UNKNOWN_AFTER_COMMIT, UNAVAILABLE, WRONG_MENU and RATE_LIMITED need exactly -1. Other
        // codes accept either. For example, COMMITTED with -1 throws, and STALE_RANK with 5 is
        // accepted.
        if (containerId < 0
                || nodeId.length() > PurchaseTreePayload.MAX_ID_LENGTH
                || observedOwnerRevision < -1L
                || code == Code.COMMITTED && observedOwnerRevision < 0L
                || (code == Code.UNKNOWN_AFTER_COMMIT || code == Code.UNAVAILABLE
                        || code == Code.WRONG_MENU || code == Code.RATE_LIMITED)
                        && observedOwnerRevision != -1L) {
            throw new IllegalArgumentException("Invalid purchase observation");
        }
    }

    /**
     * Used for rejections made before the policy runs, so no revision was observed.
     */
    public static PurchaseTreeResultPayload unavailable(
            PurchaseTreePayload original,
            Code code) {
        if (code == Code.COMMITTED) {
            throw new IllegalArgumentException("No observed commit");
        }
        return new PurchaseTreeResultPayload(
                original.containerId(),
                original.requestId(),
                original.nodeId(),
                code,
                -1L);
    }

    public static PurchaseTreeResultPayload from(
            PurchaseTreePayload original,
            CharacterTreePurchasePolicy.Result result) {
        // This switch has no default, so a policy code added without a mapping here fails to
        // compile. WRONG_MENU and RATE_LIMITED never come from the policy.
        Code wireCode = switch (result.code()) {
            case COMMITTED -> Code.COMMITTED;
            case UNKNOWN_AFTER_COMMIT -> Code.UNKNOWN_AFTER_COMMIT;
            case UNAVAILABLE -> Code.UNAVAILABLE;
            case RECOVERY_REQUIRED -> Code.RECOVERY_REQUIRED;
            case REENTRANT -> Code.REENTRANT;
            case INVALID_REQUEST -> Code.INVALID_REQUEST;
            case UNSUPPORTED_CATALOG -> Code.UNSUPPORTED_CATALOG;
            case UNKNOWN_NODE -> Code.UNKNOWN_NODE;
            case STALE_OWNER_REVISION -> Code.STALE_OWNER_REVISION;
            case STALE_LEDGER_REVISION -> Code.STALE_LEDGER_REVISION;
            case STALE_RANK -> Code.STALE_RANK;
            case CONSUMER_UNAVAILABLE -> Code.CONSUMER_UNAVAILABLE;
            case MAXIMUM_RANK -> Code.MAXIMUM_RANK;
            case PREREQUISITE_UNMET -> Code.PREREQUISITE_UNMET;
            case INSUFFICIENT_POINTS -> Code.INSUFFICIENT_POINTS;
            case INVALID_RECEIPT -> Code.INVALID_RECEIPT;
            case REVISION_EXHAUSTED -> Code.REVISION_EXHAUSTED;
            case FAILED_BEFORE_COMMIT -> Code.FAILED_BEFORE_COMMIT;
        };
        // The revision is -1 when the result has no state. The constructor then throws for
        // combinations that break its rule, such as COMMITTED with no state or UNAVAILABLE with
        // one.
        long revision = result.state()
                .map(state -> state.ledger().revision())
                .orElse(-1L);
        return new PurchaseTreeResultPayload(
                original.containerId(),
                original.requestId(),
                original.nodeId(),
                wireCode,
                revision);
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeInt(containerId);
        buf.writeUUID(requestId);
        buf.writeUtf(nodeId, PurchaseTreePayload.MAX_ID_LENGTH);
        // The enum ordinal is the wire value and is read back as an unsigned byte.
        buf.writeByte(code.ordinal());
        buf.writeLong(observedOwnerRevision);
    }

    private static PurchaseTreeResultPayload decode(RegistryFriendlyByteBuf buf) {
        int container = buf.readInt();
        UUID request = buf.readUUID();
        String node = buf.readUtf(PurchaseTreePayload.MAX_ID_LENGTH);
        int code = buf.readUnsignedByte();
        Code[] codes = Code.values();
        // Ordinals outside the known codes are rejected rather than mapped.
        if (code >= codes.length) {
            throw new IllegalArgumentException("Unknown tree purchase result code");
        }
        return new PurchaseTreeResultPayload(
                container,
                request,
                node,
                codes[code],
                buf.readLong());
    }

    @Override
    public Type<PurchaseTreeResultPayload> type() {
        return TYPE;
    }

    /**
     * Declaration order is the wire format. Reordering or removing constants changes what existing
     * ordinals mean.
     */
    public enum Code {
        COMMITTED,
        UNKNOWN_AFTER_COMMIT,
        UNAVAILABLE,
        RECOVERY_REQUIRED,
        REENTRANT,
        INVALID_REQUEST,
        UNSUPPORTED_CATALOG,
        UNKNOWN_NODE,
        STALE_OWNER_REVISION,
        STALE_LEDGER_REVISION,
        STALE_RANK,
        CONSUMER_UNAVAILABLE,
        MAXIMUM_RANK,
        PREREQUISITE_UNMET,
        INSUFFICIENT_POINTS,
        INVALID_RECEIPT,
        REVISION_EXHAUSTED,
        FAILED_BEFORE_COMMIT,
        WRONG_MENU,
        RATE_LIMITED
    }
}
