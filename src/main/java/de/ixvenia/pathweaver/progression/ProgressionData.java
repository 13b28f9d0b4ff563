/*
 * Immutable per-skill levels plus at most one upgrade record that can be undone, with a map codec
 * for saved data and a stream codec for the network. Every construction path, decoding included,
 * goes through the main constructor, which clamps levels to each skill's range, drops unknown or
 * zero entries and drops an upgrade record that fails structural checks. Changes return new
 * instances, and buying or refunding replaces the single upgrade record.
 */
package de.ixvenia.pathweaver.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ProgressionData {
    /**
     * Saved levels must lie in 0..100 to decode at all; per-skill maximums are applied afterwards
     * by the constructor.
     */
    public static final MapCodec<ProgressionData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 100)).fieldOf("levels")
                    .forGetter(ProgressionData::levels),
            UpgradeTransaction.CODEC.optionalFieldOf("last_upgrade").forGetter(ProgressionData::lastUpgrade)
    ).apply(instance, ProgressionData::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProgressionData> STREAM_CODEC =
            StreamCodec.ofMember(ProgressionData::encode, ProgressionData::decode);

    private final Map<String, Integer> levels;
    private final Optional<UpgradeTransaction> lastUpgrade;

    public ProgressionData() {
        this(Map.of(), Optional.empty());
    }

    public ProgressionData(Map<String, Integer> levels) {
        this(levels, Optional.empty());
    }

    public ProgressionData(
            Map<String, Integer> levels,
            Optional<UpgradeTransaction> lastUpgrade
    ) {
        // Entries are rebuilt in Skill.values() order, so ids that match no skill vanish, a level
        // of 7 on a skill whose maximum is 5 becomes 5, and a level of 0 or below is omitted.
        LinkedHashMap<String, Integer> filtered = new LinkedHashMap<>();
        for (Skill skill : Skill.values()) {
            int level = Math.clamp(levels.getOrDefault(skill.id(), 0), 0, skill.maxLevel());
            if (level > 0) {
                filtered.put(skill.id(), level);
            }
        }
        this.levels = Collections.unmodifiableMap(filtered);
        // A malformed record is discarded here rather than rejected, so a bad save keeps its
        // levels but loses its undo.
        this.lastUpgrade = lastUpgrade.filter(UpgradeTransaction::isStructurallyValid);
    }

    public Map<String, Integer> levels() {
        return levels;
    }

    public Optional<UpgradeTransaction> lastUpgrade() {
        return lastUpgrade;
    }

    public boolean canUndoLastUpgrade() {
        // Undo is possible only while the skill still sits one level above the recorded previous
        // level; a purchase from 3 to 4 can be undone at level 4 but not after the skill has been
        // changed to 5.
        return lastUpgrade.filter(transaction -> transaction.isValidFor(this)).isPresent();
    }

    public int level(Skill skill) {
        return levels.getOrDefault(skill.id(), 0);
    }

    public ProgressionData withLevel(Skill skill, int level) {
        return withLevelAndTransaction(skill, level, lastUpgrade);
    }

    public ProgressionData withPurchasedLevel(
            Skill skill,
            int previousLevel,
            int paidExperience,
            String transactionId
    ) {
        UpgradeTransaction transaction = new UpgradeTransaction(
                transactionId,
                skill.id(),
                previousLevel,
                paidExperience,
                true
        );
        // Records a refundable purchase and raises the skill one level above previousLevel,
        // replacing any earlier record.
        return withLevelAndTransaction(skill, previousLevel + 1, Optional.of(transaction));
    }

    public ProgressionData withRefundedLastUpgrade() {
        // Throws if there is no record or its skill id is unknown; callers are expected to check
        // canUndoLastUpgrade first.
        UpgradeTransaction transaction = lastUpgrade.orElseThrow();
        Skill skill = Skill.byId(transaction.skillId()).orElseThrow();
        // The record is kept but marked non-refundable, so the same purchase cannot be refunded
        // twice.
        return withLevelAndTransaction(skill, transaction.previousLevel(), Optional.of(transaction.asRefunded()));
    }

    private ProgressionData withLevelAndTransaction(
            Skill skill,
            int level,
            Optional<UpgradeTransaction> transaction
    ) {
        LinkedHashMap<String, Integer> updated = new LinkedHashMap<>(levels);
        // A level clamped to 0 removes the entry, keeping the rule that stored levels are always
        // positive.
        int clamped = Math.clamp(level, 0, skill.maxLevel());
        if (clamped == 0) {
            updated.remove(skill.id());
        } else {
            updated.put(skill.id(), clamped);
        }
        return new ProgressionData(updated, transaction);
    }

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(levels.size());
        levels.forEach((skill, level) -> {
            buffer.writeUtf(skill, 64);
            buffer.writeVarInt(level);
        });
        buffer.writeBoolean(lastUpgrade.isPresent());
        lastUpgrade.ifPresent(transaction -> transaction.encode(buffer));
    }

    private static ProgressionData decode(RegistryFriendlyByteBuf buffer) {
        // A negative count reads no entries, and at most one entry per skill is read.
        int count = Math.clamp(buffer.readVarInt(), 0, Skill.values().length);
        LinkedHashMap<String, Integer> levels = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            // A repeated id keeps the later level; the constructor then filters and clamps
            // everything read.
            levels.put(buffer.readUtf(64), buffer.readVarInt());
        }
        Optional<UpgradeTransaction> lastUpgrade = buffer.readBoolean()
                ? Optional.of(UpgradeTransaction.decode(buffer))
                : Optional.empty();
        return new ProgressionData(levels, lastUpgrade);
    }

    public record UpgradeTransaction(
            String transactionId,
            String skillId,
            int previousLevel,
            int paidExperience,
            boolean refundable
    ) {
        public static final Codec<UpgradeTransaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("transaction_id").forGetter(UpgradeTransaction::transactionId),
                Codec.STRING.fieldOf("skill_id").forGetter(UpgradeTransaction::skillId),
                Codec.intRange(0, 100).fieldOf("previous_level")
                        .forGetter(UpgradeTransaction::previousLevel),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("paid_experience")
                        .forGetter(UpgradeTransaction::paidExperience),
                Codec.BOOL.optionalFieldOf("refundable", true).forGetter(UpgradeTransaction::refundable)
        ).apply(instance, UpgradeTransaction::new));

        /**
         * A record is well formed only for a known skill below its maximum, with an id that parses
         * as a UUID and a payment of 0 or exactly the cost BalanceCurves gives for that level.
         */
        public boolean isStructurallyValid() {
            Skill skill = Skill.byId(skillId).orElse(null);
            if (skill == null || previousLevel < 0 || previousLevel >= skill.maxLevel() || paidExperience < 0) {
                return false;
            }
            try {
                // Only the parse result matters; an id that is not a UUID makes the record
                // invalid.
                UUID.fromString(transactionId);
            } catch (IllegalArgumentException exception) {
                return false;
            }
            int expectedCost = BalanceCurves.upgradeCost(skill, previousLevel);
            return paidExperience == 0 || paidExperience == expectedCost;
        }

        public boolean isValidFor(ProgressionData data) {
            // Besides being well formed and still refundable, the record must match the current
            // level of its skill.
            return refundable
                    && isStructurallyValid()
                    && data.level(Skill.byId(skillId).orElseThrow()) == previousLevel + 1;
        }

        public UpgradeTransaction asRefunded() {
            return new UpgradeTransaction(transactionId, skillId, previousLevel, paidExperience, false);
        }

        private void encode(RegistryFriendlyByteBuf buffer) {
            // Both strings are written with a 64-character limit, the same limit decode reads
            // with.
            buffer.writeUtf(transactionId, 64);
            buffer.writeUtf(skillId, 64);
            buffer.writeVarInt(previousLevel);
            buffer.writeVarInt(paidExperience);
            buffer.writeBoolean(refundable);
        }

        private static UpgradeTransaction decode(RegistryFriendlyByteBuf buffer) {
            return new UpgradeTransaction(
                    buffer.readUtf(64),
                    buffer.readUtf(64),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean()
            );
        }
    }
}
