/*
 * Converts a character's progression owner record to and from two forms: a persisted NBT compound
 * and a fixed-order network buffer. On the NBT side, encode writes every field, and absent
 * optional receipts become empty compounds. decode checks that each compound holds exactly the
 * expected key set. It reads every number through range-checked helpers before building the
 * record, and the record's own constructor then checks the cross-field rules. On the wire side,
 * write and read must process the same fields in the same order, and the skill rank arrays are
 * indexed by the order of Skill.values(). The wire form carries no mission state.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

final class CharacterOwnerCodec {
    /**
     * Exact top-level key set for a record without mission data. decode also accepts this set plus
     * "mission_xp", and rejects any other set.
     */
    private static final Set<String> KEYS = Set.of("owner_schema", "ledger",
            "ranks", "paid_ranks", "legacy_active", "legacy_receipt", "point_receipt",
            "last_award");

    private CharacterOwnerCodec() {
    }

    static CompoundTag encode(CharacterOwnerData data) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("owner_schema", CharacterOwnerData.SCHEMA_VERSION);
        // The ledger is stored in the same persisted form that CharacterProgressionStorage reads
        // back. orElseThrow makes encode fail instead of writing a partial record when no save
        // payload is produced.
        tag.put("ledger", CharacterProgressionStorage.valid(data.ledger()).payloadForSave()
                .orElseThrow());
        // Only skills present in the levels map are written. decode requires each stored rank to
        // lie between 1 and the skill's max level, so an entry holding 0 would not load back.
        tag.put("ranks", ranksTag(data.skills().levels()));
        tag.put("paid_ranks", ranksTag(data.paidRanks()));
        tag.putInt("legacy_active", data.legacyUndoActive() ? 1 : 0);
        // An absent receipt is written as an empty compound instead of being left out, so the key
        // set stays fixed; decode treats an empty compound as Optional.empty().
        CompoundTag receipt = new CompoundTag();
        data.skills().lastUpgrade().ifPresent(last -> {
            receipt.putString("id", last.transactionId());
            receipt.putString("skill", last.skillId());
            receipt.putInt("previous", last.previousLevel());
            receipt.putInt("paid", last.paidExperience());
            receipt.putInt("refundable", last.refundable() ? 1 : 0);
        });
        tag.put("legacy_receipt", receipt);
        CompoundTag point = new CompoundTag();
        data.pointReceipt().ifPresent(last -> {
            point.putString("id", last.id().toString());
            point.putString("skill", last.skillId());
            point.putInt("previous", last.previousRank());
            point.putInt("refundable", last.refundable() ? 1 : 0);
        });
        tag.put("point_receipt", point);
        CompoundTag award = new CompoundTag();
        data.lastAward().ifPresent(last -> {
            award.putString("kind", last.kind().name());
            award.putString("id", last.id().toString());
            award.putLong("base", last.base());
            award.putLong("revision", last.beforeRevision());
        });
        tag.put("last_award", award);
        // A disabled mission state is left out entirely, and decode maps a missing "mission_xp"
        // key back to MissionXpState.disabled().
        if (data.missionXp().mode() != CharacterTreeOwnerData.MissionMode.DISABLED) {
            tag.put("mission_xp", CharacterMissionBookCodec.encode(data.missionXp()));
        }
        return tag;
    }

    static CharacterOwnerData decode(CompoundTag tag) {
        // Extra or missing keys are both rejected; there is no tolerance for unknown fields.
        Set<String> archiveKeys = new HashSet<>(KEYS);
        archiveKeys.add("mission_xp");
        if (!tag.keySet().equals(KEYS) && !tag.keySet().equals(archiveKeys)) {
            throw new IllegalArgumentException("Unknown or missing legacy owner fields");
        }
        if (integer(tag, "owner_schema", CharacterOwnerData.SCHEMA_VERSION, CharacterOwnerData.SCHEMA_VERSION)
                != CharacterOwnerData.SCHEMA_VERSION) {
            throw new IllegalArgumentException("Owner schema");
        }
        CompoundTag ledgerTag = compound(tag, "ledger");
        // The ledger compound must hold exactly these four keys. This rejects a ledger that itself
        // embeds owner data, and the check below rejects it again if storage still finds an owner.
        keys(ledgerTag, Set.of("schema_version", "lifetime_xp", "spent_level_points", "revision"));
        CharacterProgressionStorage storage = CharacterProgressionStorage.fromPersisted(ledgerTag);
        if (storage.ownerData().isPresent()) {
            throw new IllegalArgumentException("Nested owner");
        }
        CharacterProgressionData ledger = storage.validData().orElseThrow();
        Map<String, Integer> ranks = ranks(compound(tag, "ranks"));
        Map<String, Integer> paid = ranks(compound(tag, "paid_ranks"));
        Optional<ProgressionData.UpgradeTransaction> receipt = Optional.empty();
        CompoundTag receiptTag = compound(tag, "legacy_receipt");
        // Empty means no legacy receipt; a non-empty receipt must carry all five fields.
        if (!receiptTag.isEmpty()) {
            keys(receiptTag, Set.of("id", "skill", "previous", "paid", "refundable"));
            ProgressionData.UpgradeTransaction transaction = new ProgressionData.UpgradeTransaction(
                    string(receiptTag, "id"),
                    string(receiptTag, "skill"), (int) integer(receiptTag, "previous", 0, 100),
                    (int) integer(receiptTag, "paid", 0, Integer.MAX_VALUE), bool(receiptTag, "refundable"));
            // Besides the structural check, the skill id must be the exact id of the skill it
            // resolves to, so any other spelling that Skill.byId accepts is rejected. orElseThrow
            // fails on unknown ids.
            if (!transaction.isStructurallyValid()
                    || !Skill.byId(transaction.skillId()).orElseThrow().id().equals(transaction.skillId())) {
                throw new IllegalArgumentException("Legacy receipt");
            }
            receipt = Optional.of(transaction);
        }
        Optional<CharacterOwnerData.PointReceipt> point = Optional.empty();
        CompoundTag pointTag = compound(tag, "point_receipt");
        if (!pointTag.isEmpty()) {
            keys(pointTag, Set.of("id", "skill", "previous", "refundable"));
            // Only the basic ranges are checked here; the PointReceipt constructor checks the
            // skill id and the rank bound, and the CharacterOwnerData constructor checks the
            // receipt against the current levels.
            point = Optional.of(new CharacterOwnerData.PointReceipt(uuid(pointTag, "id"),
                    string(pointTag, "skill"), (int) integer(pointTag, "previous", 0, 100),
                    bool(pointTag, "refundable")));
        }
        Optional<CharacterOwnerData.AwardReceipt> award = Optional.empty();
        CompoundTag awardTag = compound(tag, "last_award");
        if (!awardTag.isEmpty()) {
            keys(awardTag, Set.of("kind", "id", "base", "revision"));
            // AwardKind.valueOf throws IllegalArgumentException on an unknown name. The base must
            // lie between 1 and MAX_BASE_AWARD, which matches the AwardReceipt constructor.
            award = Optional.of(new CharacterOwnerData.AwardReceipt(
                    CharacterOwnerData.AwardKind.valueOf(string(awardTag, "kind")),
                    uuid(awardTag, "id"), integer(awardTag, "base", 1, CharacterOwnerData.MAX_BASE_AWARD),
                    integer(awardTag, "revision", 0, Long.MAX_VALUE)));
        }
        CharacterTreeOwnerData.MissionXpState missions = tag.contains("mission_xp")
                ? CharacterMissionBookCodec.decode(compound(tag, "mission_xp"))
                : CharacterTreeOwnerData.MissionXpState.disabled();
        // Building the record re-runs all cross-field invariants, for example that the paid ranks
        // sum to the ledger's spent points.
        return new CharacterOwnerData(ledger, new ProgressionData(ranks, receipt), paid,
                bool(tag, "legacy_active"), point, award, missions);
    }

    /**
     * Field order here is the wire format; read consumes the same sequence. Strings are limited to
     * 64 characters, or 32 for the award kind.
     */
    static void write(RegistryFriendlyByteBuf buffer, CharacterOwnerData data) {
        CharacterProgressionData ledger = data.ledger();
        buffer.writeInt(ledger.schemaVersion());
        buffer.writeLong(ledger.lifetimeXp());
        buffer.writeInt(ledger.spentLevelPoints());
        buffer.writeLong(ledger.revision());
        // Every skill gets one int slot in enum order, with 0 for unranked skills, so both ends
        // must share the same Skill.values() order.
        for (Skill skill : Skill.values()) {
            buffer.writeInt(data.skills().level(skill));
        }
        for (Skill skill : Skill.values()) {
            buffer.writeInt(data.paidRanks().getOrDefault(skill.id(), 0));
        }
        buffer.writeBoolean(data.legacyUndoActive());
        // Each optional section is preceded by a presence flag, and its fields follow only when
        // the flag is true.
        buffer.writeBoolean(data.skills().lastUpgrade().isPresent());
        data.skills().lastUpgrade().ifPresent(last -> {
            buffer.writeUtf(last.transactionId(), 64);
            buffer.writeUtf(last.skillId(), 64);
            buffer.writeInt(last.previousLevel());
            buffer.writeInt(last.paidExperience());
            buffer.writeBoolean(last.refundable());
        });
        buffer.writeBoolean(data.pointReceipt().isPresent());
        data.pointReceipt().ifPresent(last -> {
            buffer.writeUUID(last.id());
            buffer.writeUtf(last.skillId(), 64);
            buffer.writeInt(last.previousRank());
            buffer.writeBoolean(last.refundable());
        });
        buffer.writeBoolean(data.lastAward().isPresent());
        data.lastAward().ifPresent(last -> {
            buffer.writeUtf(last.kind().name(), 32);
            buffer.writeUUID(last.id());
            buffer.writeLong(last.base());
            buffer.writeLong(last.beforeRevision());
        });
    }

    /**
     * The wire form has no mission data, so the six-argument constructor produces a disabled
     * mission state.
     */
    static CharacterOwnerData read(RegistryFriendlyByteBuf buffer) {
        CharacterProgressionData ledger = new CharacterProgressionData(buffer.readInt(),
                buffer.readLong(), buffer.readInt(), buffer.readLong());
        Map<String, Integer> ranks = readRanks(buffer);
        Map<String, Integer> paid = readRanks(buffer);
        boolean legacyUndo = buffer.readBoolean();
        Optional<ProgressionData.UpgradeTransaction> receipt = Optional.empty();
        if (buffer.readBoolean()) {
            ProgressionData.UpgradeTransaction transaction = new ProgressionData.UpgradeTransaction(
                    buffer.readUtf(64),
                    buffer.readUtf(64), buffer.readInt(), buffer.readInt(), buffer.readBoolean());
            if (!transaction.isStructurallyValid()
                    || !Skill.byId(transaction.skillId()).orElseThrow().id().equals(transaction.skillId())) {
                throw new IllegalArgumentException("Legacy wire receipt");
            }
            receipt = Optional.of(transaction);
        }
        // Unlike the legacy receipt, no skill-id check is made here; the PointReceipt constructor
        // rejects unknown or non-canonical ids.
        Optional<CharacterOwnerData.PointReceipt> point = buffer.readBoolean()
                ? Optional.of(new CharacterOwnerData.PointReceipt(buffer.readUUID(),
                buffer.readUtf(64), buffer.readInt(), buffer.readBoolean()))
                : Optional.empty();
        Optional<CharacterOwnerData.AwardReceipt> award = buffer.readBoolean()
                ? Optional.of(new CharacterOwnerData.AwardReceipt(
                CharacterOwnerData.AwardKind.valueOf(buffer.readUtf(32)), buffer.readUUID(),
                buffer.readLong(), buffer.readLong()))
                : Optional.empty();
        return new CharacterOwnerData(ledger, new ProgressionData(ranks, receipt), paid,
                legacyUndo, point, award);
    }

    /**
     * Reads one int per skill in enum order and accepts values from 0 to the max level. Zeros are
     * left out, so the map matches the sparse shape that ranks() builds from NBT.
     */
    private static Map<String, Integer> readRanks(RegistryFriendlyByteBuf buffer) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Skill skill : Skill.values()) {
            int value = buffer.readInt();
            if (value < 0 || value > skill.maxLevel()) {
                throw new IllegalArgumentException("Rank range");
            }
            if (value > 0) {
                result.put(skill.id(), value);
            }
        }
        return result;
    }

    private static CompoundTag ranksTag(Map<String, Integer> ranks) {
        CompoundTag tag = new CompoundTag();
        ranks.forEach(tag::putInt);
        return tag;
    }

    /**
     * Each key must be the exact id of a known skill, and each value must lie between 1 and that
     * skill's max level. LinkedHashMap keeps the tag's key order.
     */
    private static Map<String, Integer> ranks(CompoundTag tag) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String id : tag.keySet()) {
            Skill skill = Skill.byId(id).orElseThrow();
            if (!skill.id().equals(id)) {
                throw new IllegalArgumentException("Rank id");
            }
            result.put(id, (int) integer(tag, id, 1, skill.maxLevel()));
        }
        return result;
    }

    /**
     * A missing key and a key holding another tag type both fail with the key name in the message.
     */
    private static CompoundTag compound(CompoundTag tag, String key) {
        if (tag.get(key) instanceof CompoundTag value) {
            return value;
        }
        throw new IllegalArgumentException("Expected compound " + key);
    }

    private static String string(CompoundTag tag, String key) {
        if (tag.get(key) instanceof StringTag value) {
            return value.value();
        }
        throw new IllegalArgumentException("Expected string " + key);
    }

    /**
     * UUID.fromString also accepts shortened groups, such as "1-2-3-4-5". Comparing against
     * toString() allows only the canonical lowercase 36-character form, so each UUID has a single
     * stored spelling.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        String value = string(tag, key);
        UUID id = UUID.fromString(value);
        if (!id.toString().equals(value)) {
            throw new IllegalArgumentException("Noncanonical UUID");
        }
        return id;
    }

    /**
     * exactInteger returns null when the tag is not accepted as an exact integer, and null is
     * treated the same as out of range. Both bounds are inclusive.
     */
    private static long integer(CompoundTag tag, String key, long minimum, long maximum) {
        Long value = CharacterProgressionStorage.exactInteger(tag.get(key));
        if (value == null || value < minimum || value > maximum) {
            throw new IllegalArgumentException("Integer range " + key);
        }
        return value;
    }

    /**
     * Only 0 and 1 are accepted; any other value throws instead of being read as true.
     */
    private static boolean bool(CompoundTag tag, String key) {
        return integer(tag, key, 0, 1) == 1;
    }

    /**
     * Equality, not containment, so both extra and missing fields are errors.
     */
    private static void keys(CompoundTag tag, Set<String> expected) {
        if (!tag.keySet().equals(expected)) {
            throw new IllegalArgumentException("Unknown or missing owner fields");
        }
    }
}
