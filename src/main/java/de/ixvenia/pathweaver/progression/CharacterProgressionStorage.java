/*
 * Wraps a character's progression attachment as one of four statuses and converts it between saved
 * NBT, the network and typed owner objects. fromPersisted sorts an incoming compound into an
 * unreadable marker, a schema-2 or schema-3 owner, a bare ledger, or a quarantined raw copy.
 * payloadForSave reverses this, writing quarantined content back exactly as it was read. The wire
 * form sends a status byte and, for valid states, a kind byte and body; schema-3 owners are sent
 * as a CharacterTreeView and come back on the receiving side as a client projection rather than an
 * owner.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Exact owner of one save snapshot. Valid storage holds the immutable ledger;
 * unrecognized content is quarantined from a detached raw copy.
 */
public final class CharacterProgressionStorage {
    /**
     * Key written alone with int value 1 when there is no ledger, owner or raw payload to save;
     * fromPersisted accepts the marker only in exactly that shape.
     */
    private static final String LOCK_MARKER = "_dtc_character_storage_unreadable";
    /**
     * A bare ledger compound must have exactly these keys; any missing or extra key causes
     * quarantine.
     */
    private static final Set<String> LEDGER_KEYS = Set.of(
            "schema_version", "lifetime_xp", "spent_level_points", "revision");

    public enum Status {
        MISSING(0),
        VALID(1),
        QUARANTINED(2),
        UNREADABLE(3);

        /**
         * Byte written for this status on the wire; decode compares against these values, so they
         * must stay stable.
         */
        private final int wireId;

        Status(int wireId) {
            this.wireId = wireId;
        }
    }

    /**
     * These two states carry no data, so one shared instance of each is enough.
     */
    private static final CharacterProgressionStorage MISSING =
            new CharacterProgressionStorage(Status.MISSING, null, null);
    private static final CharacterProgressionStorage UNREADABLE =
            new CharacterProgressionStorage(Status.UNREADABLE, null, null);

    private final Status status;
    private final CharacterProgressionData data;
    private final CompoundTag raw;
    private final CharacterOwnerData owner;
    private final CharacterTreeOwnerData treeOwner;
    private final CharacterTreeView clientTreeView;

    private CharacterProgressionStorage(
            Status status, CharacterProgressionData data, CompoundTag raw) {
        this(status, data, raw, null);
    }

    private CharacterProgressionStorage(
            Status status, CharacterProgressionData data, CompoundTag raw,
            CharacterOwnerData owner) {
        this(status, data, raw, owner, null, null);
    }

    private CharacterProgressionStorage(
            Status status, CharacterProgressionData data, CompoundTag raw,
            CharacterOwnerData owner, CharacterTreeOwnerData treeOwner,
            CharacterTreeView clientTreeView) {
        this.status = status;
        this.data = data;
        // Detaches the stored tag from the caller's instance so later changes to the input cannot
        // alter the preserved payload; readers receive further copies.
        this.raw = raw == null ? null : raw.copy();
        this.owner = owner;
        this.treeOwner = treeOwner;
        this.clientTreeView = clientTreeView;
    }

    public static CharacterProgressionStorage missing() {
        return MISSING;
    }

    public static CharacterProgressionStorage valid(CharacterProgressionData data) {
        return new CharacterProgressionStorage(Status.VALID, Objects.requireNonNull(data), null);
    }

    /** Creates a schema-2 owner together with its ledger. */
    public static CharacterProgressionStorage owned(CharacterOwnerData owner) {
        Objects.requireNonNull(owner);
        // The ledger is taken from the owner so that validData reflects the owner's state.
        return new CharacterProgressionStorage(Status.VALID, owner.ledger(), null, owner);
    }

    /** Creates a schema-3 tree owner together with its ledger. */
    public static CharacterProgressionStorage ownedTree(CharacterTreeOwnerData treeOwner) {
        Objects.requireNonNull(treeOwner);
        return new CharacterProgressionStorage(
                Status.VALID, treeOwner.ledger(), null, null, treeOwner, null);
    }

    /** Client-side projection decoded from the wire. */
    private static CharacterProgressionStorage clientTreeView(CharacterTreeView view) {
        return new CharacterProgressionStorage(
                Status.VALID, null, null, null, null, Objects.requireNonNull(view));
    }

    public Optional<CharacterOwnerData> legacyOwnerData() {
        return Optional.ofNullable(owner);
    }

    /** Alias of legacyOwnerData(); schema-3 owners are exposed only through treeOwnerData(). */
    public Optional<CharacterOwnerData> ownerData() {
        return legacyOwnerData();
    }

    public Optional<CharacterTreeOwnerData> treeOwnerData() {
        return Optional.ofNullable(treeOwner);
    }

    /** Client-projected schema-3 view; it is saved to NBT only as the unreadable marker. */
    public Optional<CharacterTreeView> clientTreeViewData() {
        return Optional.ofNullable(clientTreeView);
    }

    public boolean isTreeState() {
        // True for a server-side schema-3 owner and for a client view decoded from the wire.
        return treeOwner != null || clientTreeView != null;
    }

    /** Tree states and quarantined or unreadable content block legacy ranks. */
    public boolean blocksLegacyRanks() {
        return isTreeState() || status == Status.QUARANTINED || status == Status.UNREADABLE;
    }

    public static CharacterProgressionStorage unreadable() {
        return UNREADABLE;
    }

    public Status status() {
        return status;
    }

    public Optional<CharacterProgressionData> validData() {
        return Optional.ofNullable(data);
    }

    public Optional<CompoundTag> preservedPayload() {
        return raw == null ? Optional.empty() : Optional.of(raw.copy());
    }

    /**
     * The order matters: the exact lock marker first, then any compound containing owner_schema,
     * then the strict ledger shape. For example, a compound holding only the marker key with value
     * 1 is UNREADABLE, while the marker plus any other key fails the ledger key check and is
     * quarantined.
     */
    public static CharacterProgressionStorage fromPersisted(CompoundTag input) {
        Objects.requireNonNull(input);
        if (input.keySet().equals(Set.of(LOCK_MARKER))
                && input.get(LOCK_MARKER) instanceof IntTag marker
                && marker.value() == 1) return unreadable();
        if (input.contains("owner_schema")) {
            // A non-integer or absent schema tag gives null, which matches neither supported
            // schema and leads to quarantine.
            Long schema = exactInteger(input.get("owner_schema"));
            try {
                if (schema != null && schema == CharacterOwnerData.SCHEMA_VERSION) return owned(CharacterOwnerCodec.decode(input));
                if (schema != null && schema == CharacterTreeOwnerData.SCHEMA_VERSION) return ownedTree(CharacterTreeOwnerCodec.decode(input));
            } catch (RuntimeException ignored) {
                // The preservation branch below keeps the exact payload without trusting it.
            }
            // Unsupported schemas and owner decode failures both keep the original compound
            // unchanged, so saving writes it back exactly.
            return new CharacterProgressionStorage(Status.QUARANTINED, null, input);
        }
        if (!input.keySet().equals(LEDGER_KEYS)) {
            return new CharacterProgressionStorage(Status.QUARANTINED, null, input);
        }
        Long schema = exactInteger(input.get("schema_version"));
        Long life = exactInteger(input.get("lifetime_xp"));
        Long spent = exactInteger(input.get("spent_level_points"));
        Long revision = exactInteger(input.get("revision"));
        // Repeats CharacterProgressionData's validation on the widened long values so that bad
        // content is quarantined instead of throwing from the constructor. The int casts are
        // lossless because the schema equals 1 and spent is bounded by the int total of earned
        // points.
        if (schema == null || schema != CharacterProgressionData.SCHEMA_VERSION
                || life == null || life < 0L || life > LevelProgressionRules.MAX_LIFETIME_XP
                || spent == null || spent < 0L
                || spent > LevelProgressionRules.totalLevelPoints(life)
                || revision == null || revision < 0L) {
            return new CharacterProgressionStorage(Status.QUARANTINED, null, input);
        }
        return valid(new CharacterProgressionData(
                (int) schema.longValue(), life, (int) spent.longValue(), revision));
    }

    /**
     * Widens any of the four integer tag types to long and returns null for every other tag type,
     * including float and double tags.
     */
    static Long exactInteger(Tag tag) {
        if (tag instanceof ByteTag byteTag) return (long) byteTag.value();
        if (tag instanceof ShortTag shortTag) return (long) shortTag.value();
        if (tag instanceof IntTag intTag) return (long) intTag.value();
        return tag instanceof LongTag longTag ? longTag.value() : null;
    }

    /**
     * An empty result means nothing is written for MISSING. A raw payload is written before
     * anything else so quarantined content round-trips unchanged. UNREADABLE, a quarantined state
     * decoded from the wire without raw content, and a client tree view all end in the lock-marker
     * branch.
     */
    Optional<CompoundTag> payloadForSave() {
        if (status == Status.MISSING) return Optional.empty();
        if (raw != null) return Optional.of(raw.copy());
        if (owner != null) return Optional.of(CharacterOwnerCodec.encode(owner));
        if (treeOwner != null) return Optional.of(CharacterTreeOwnerCodec.encode(treeOwner));
        var output = new CompoundTag();
        if (status == Status.VALID && clientTreeView == null) {
            output.putInt("schema_version", data.schemaVersion());
            output.putLong("lifetime_xp", data.lifetimeXp());
            output.putInt("spent_level_points", data.spentLevelPoints());
            output.putLong("revision", data.revision());
        } else {
            output.putInt(LOCK_MARKER, 1);
        }
        return Optional.of(output);
    }

    /**
     * First byte of every encoded storage; decode rejects any other value before reading further.
     */
    private static final int WIRE_VERSION = 3;
    private static final int LEDGER_KIND = 0, LEGACY_OWNER_KIND = 1, TREE_VIEW_KIND = 2;

    public static final StreamCodec<RegistryFriendlyByteBuf, CharacterProgressionStorage> STREAM_CODEC =
            StreamCodec.ofMember(CharacterProgressionStorage::encode, CharacterProgressionStorage::decode);

    private void encode(RegistryFriendlyByteBuf out) {
        out.writeByte(WIRE_VERSION);
        out.writeByte(status.wireId);
        if (status != Status.VALID) return;
        // Checked before owner, so tree state takes priority. A server-side owner is reduced to a
        // CharacterTreeView before sending, and the receiver rebuilds it only as a client view.
        if (treeOwner != null || clientTreeView != null) {
            out.writeByte(TREE_VIEW_KIND);
            CharacterTreeViewCodec.write(
                    out, treeOwner == null ? clientTreeView : CharacterTreeView.fromOwner(treeOwner));
        } else if (owner != null) {
            out.writeByte(LEGACY_OWNER_KIND);
            CharacterOwnerCodec.write(out, owner);
        } else {
            out.writeByte(LEDGER_KIND);
            // Fixed-width fields in the same order decode reads them, unlike the var-length layout
            // of CharacterProgressionData.STREAM_CODEC.
            out.writeInt(data.schemaVersion());
            out.writeLong(data.lifetimeXp());
            out.writeInt(data.spentLevelPoints());
            out.writeLong(data.revision());
        }
    }

    private static CharacterProgressionStorage decode(RegistryFriendlyByteBuf in) {
        if (in.readUnsignedByte() != WIRE_VERSION) throw new DecoderException("Unsupported character storage wire version");
        int wire = in.readUnsignedByte();
        if (wire == Status.MISSING.wireId) return missing();
        if (wire == Status.UNREADABLE.wireId) return unreadable();
        // Quarantined content is not sent, so the receiving side holds only the status with no raw
        // payload.
        if (wire == Status.QUARANTINED.wireId) return new CharacterProgressionStorage(Status.QUARANTINED, null, null);
        if (wire != Status.VALID.wireId) throw new DecoderException("Unknown character storage status");
        int kind = in.readUnsignedByte();
        if (kind == TREE_VIEW_KIND) {
            // Only IllegalArgumentException from the view reader is wrapped here, while the owner
            // branch below wraps any RuntimeException.
            try { return clientTreeView(CharacterTreeViewCodec.read(in)); }
            catch (IllegalArgumentException malformed) { throw new DecoderException("Invalid character tree view", malformed); }
        }
        if (kind == LEGACY_OWNER_KIND) {
            try { return owned(CharacterOwnerCodec.read(in)); }
            catch (RuntimeException malformed) { throw new DecoderException("Invalid character owner", malformed); }
        }
        if (kind != LEDGER_KIND) throw new DecoderException("Unknown character storage kind");
        int schema = in.readInt();
        long lifetime = in.readLong();
        int spent = in.readInt();
        long revision = in.readLong();
        // The record constructor validates the four values, and a rejected ledger is rethrown as a
        // DecoderException.
        try {
            return valid(new CharacterProgressionData(schema, lifetime, spent, revision));
        } catch (IllegalArgumentException malformed) {
            throw new DecoderException("Invalid character storage ledger", malformed);
        }
    }
}
