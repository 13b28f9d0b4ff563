/*
 * Holds one character's progression state: an XP and level-point ledger, per-skill levels, the
 * ranks bought with level points, and receipts that allow a single undo and make repeated awards
 * idempotent. The canonical constructor enforces the cross-field rules. purchase, undo and award
 * never change an instance; each returns a Change that holds either a new validated record or this
 * same record with a reason code. Every operation takes the ledger revision the caller last saw,
 * and a mismatch returns "stale_revision" without changing anything.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record CharacterOwnerData(
        CharacterProgressionData ledger,
        ProgressionData skills,
        Map<String, Integer> paidRanks,
        boolean legacyUndoActive,
        Optional<PointReceipt> pointReceipt,
        Optional<AwardReceipt> lastAward,
        CharacterTreeOwnerData.MissionXpState missionXp) {
    public static final int SCHEMA_VERSION = 2;
    public static final long MAX_BASE_AWARD = 1_000_000_000L;

    /**
     * Every record, including ones built by decode and by the operations below, must satisfy these
     * checks, or construction throws.
     */
    public CharacterOwnerData {
        Objects.requireNonNull(ledger);
        Objects.requireNonNull(skills);
        // Map.copyOf makes an immutable copy and throws on null keys or values.
        paidRanks = Map.copyOf(paidRanks);
        Objects.requireNonNull(pointReceipt);
        Objects.requireNonNull(lastAward);
        // Repair awards cannot be held by this record; award() refuses that kind as well.
        if (lastAward.filter(receipt -> receipt.kind() == AwardKind.REPAIR_CONFIRMED).isPresent()) {
            throw new IllegalArgumentException("Repairing receipt requires the typed tree owner");
        }
        Objects.requireNonNull(missionXp).validateLedger(ledger);
        int paidPoints = 0;
        // Each paid rank must name a canonical skill, be at least 1, and not exceed that skill's
        // current level. Their sum must equal the ledger's spent level points, so every spent
        // point is tied to a skill.
        for (Map.Entry<String, Integer> entry : paidRanks.entrySet()) {
            Skill skill = Skill.byId(entry.getKey()).orElseThrow();
            if (!skill.id().equals(entry.getKey()) || entry.getValue() <= 0
                    || entry.getValue() > skills.level(skill)) {
                throw new IllegalArgumentException("Invalid paid rank");
            }
            paidPoints += entry.getValue();
        }
        if (paidPoints != ledger.spentLevelPoints()) {
            throw new IllegalArgumentException("Unmapped level points");
        }
        // A legacy undo and a point receipt never coexist, and a legacy undo requires that the
        // skill data still allows undoing its last upgrade.
        if (legacyUndoActive && (pointReceipt.isPresent() || !skills.canUndoLastUpgrade())) {
            throw new IllegalArgumentException("Invalid legacy undo");
        }
        if (pointReceipt.isPresent()) {
            PointReceipt receipt = pointReceipt.get();
            Skill skill = Skill.byId(receipt.skillId()).orElseThrow();
            // A refundable receipt means the rank was just bought: for example, previousRank 2
            // requires level 3 and at least one paid rank. A spent receipt requires the level to
            // equal previousRank again.
            if (skills.level(skill) != receipt.previousRank() + (receipt.refundable() ? 1 : 0)
                    || receipt.refundable() && paidRanks.getOrDefault(skill.id(), 0) < 1) {
                throw new IllegalArgumentException("Invalid point receipt state");
            }
        }
        // The stored award must come from an earlier revision than the current ledger.
        if (lastAward.isPresent() && lastAward.get().beforeRevision() >= ledger.revision()) {
            throw new IllegalArgumentException("Invalid award revision");
        }
    }

    /**
     * Convenience form with missions disabled; migrate, the wire reader and this class's tests of
     * legacy data rely on it.
     */
    public CharacterOwnerData(CharacterProgressionData ledger, ProgressionData skills,
            Map<String, Integer> paidRanks, boolean legacyUndoActive,
            Optional<PointReceipt> pointReceipt, Optional<AwardReceipt> lastAward) {
        this(ledger, skills, paidRanks, legacyUndoActive, pointReceipt, lastAward,
                CharacterTreeOwnerData.MissionXpState.disabled());
    }

    /**
     * Replaces the ledger and the mission state together, so the constructor's validateLedger call
     * checks them as a pair.
     */
    CharacterOwnerData withMission(CharacterProgressionData ledger,
            CharacterTreeOwnerData.MissionXpState mission) {
        return new CharacterOwnerData(ledger, skills, paidRanks, legacyUndoActive, pointReceipt,
                lastAward, mission);
    }

    public byte[] missionArchiveBytes() {
        return CharacterMissionBookCodec.canonicalBytes(missionXp);
    }

    /**
     * A legacy ledger with spent points cannot be migrated, because there is no paid-rank map to
     * account for them. The legacy undo flag mirrors whether the skill data can still undo its
     * last upgrade.
     */
    public static CharacterOwnerData migrate(CharacterProgressionData ledger,
            ProgressionData skills) {
        if (ledger.spentLevelPoints() != 0) {
            throw new IllegalArgumentException("Legacy points require mapping");
        }
        return new CharacterOwnerData(ledger, skills, Map.of(), skills.canUndoLastUpgrade(),
                Optional.empty(), Optional.empty());
    }

    /**
     * A refundable point receipt is offered first and refunds 1 point. Otherwise an active legacy
     * undo refunds the recorded paid experience; its transaction id must parse as a UUID, or
     * UUID.fromString throws.
     */
    public Optional<UndoView> undoView() {
        if (pointReceipt.filter(PointReceipt::refundable).isPresent()) {
            PointReceipt receipt = pointReceipt.orElseThrow();
            return Optional.of(new UndoView(receipt.id(), receipt.skillId(),
                    receipt.previousRank(), 1, false));
        }
        if (legacyUndoActive) {
            ProgressionData.UpgradeTransaction transaction = skills.lastUpgrade().orElseThrow();
            return Optional.of(new UndoView(UUID.fromString(transaction.transactionId()),
                    transaction.skillId(), transaction.previousLevel(),
                    transaction.paidExperience(), true));
        }
        return Optional.empty();
    }

    /**
     * Buys one rank with one level point. It succeeds only if the caller's revision and the
     * expected rank both match the current state, and only below the skill's max level.
     */
    public Change purchase(Skill skill, int expectedRank, long beforeRevision,
            UUID receiptId) {
        if (ledger.revision() != beforeRevision || skills.level(skill) != expectedRank) {
            return unchanged("stale_revision");
        }
        if (expectedRank >= skill.maxLevel()) {
            return unchanged("max_level");
        }
        // The ledger decides whether enough points are available and advances the revision. Any
        // rejection other than INSUFFICIENT_POINTS is reported as "revision_exhausted".
        CharacterProgressionData.Transition transition = ledger.spend(1, beforeRevision);
        if (!transition.accepted()) {
            return unchanged(transition.outcome()
                    == CharacterProgressionData.Outcome.INSUFFICIENT_POINTS
                    ? "insufficient_points" : "revision_exhausted");
        }
        Map<String, Integer> nextPaid = new LinkedHashMap<>(paidRanks);
        nextPaid.merge(skill.id(), 1, Integer::sum);
        // The purchase ends any legacy undo and records a refundable receipt. For example, rank 2
        // becomes 3, the receipt holds previousRank 2, and the skill's paid count rises by one.
        CharacterOwnerData next = new CharacterOwnerData(transition.state(),
                skills.withLevel(skill, expectedRank + 1), nextPaid, false,
                Optional.of(new PointReceipt(receiptId, skill.id(), expectedRank, true)),
                lastAward, missionXp);
        return new Change(next, "upgraded", 0L, 0);
    }

    /**
     * Undoes only the action currently shown by undoView, and the transaction id must match.
     */
    public Change undo(UUID transactionId, long beforeRevision) {
        if (ledger.revision() != beforeRevision) {
            return unchanged("stale_revision");
        }
        UndoView view = undoView().orElse(null);
        if (view == null || !view.id().equals(transactionId)) {
            return unchanged("invalid_transaction");
        }
        // The new ledger's revision is this one plus 1, so the maximum revision would overflow.
        if (ledger.revision() == Long.MAX_VALUE) {
            return unchanged("revision_exhausted");
        }
        Skill skill = Skill.byId(view.skillId()).orElseThrow();
        // A legacy undo keeps the spent points and paid ranks. It refunds paidExperience through
        // refundAmount and clears both the undo flag and the point receipt.
        if (view.legacy()) {
            CharacterOwnerData next = new CharacterOwnerData(
                    new CharacterProgressionData(CharacterProgressionData.SCHEMA_VERSION,
                            ledger.lifetimeXp(), ledger.spentLevelPoints(),
                            ledger.revision() + 1),
                    skills.withRefundedLastUpgrade(), paidRanks, false, Optional.empty(),
                    lastAward, missionXp);
            return new Change(next, "undone_legacy", 0L, view.amount());
        }
        // Removing the entry at 1, instead of storing 0, is needed because the constructor rejects
        // paid ranks of 0 or less.
        Map<String, Integer> nextPaid = new LinkedHashMap<>(paidRanks);
        int current = nextPaid.get(skill.id());
        if (current == 1) {
            nextPaid.remove(skill.id());
        } else {
            nextPaid.put(skill.id(), current - 1);
        }
        // The receipt is kept but marked not refundable, so undoView no longer offers it; the
        // constructor then requires the level to equal previousRank again.
        PointReceipt receipt = pointReceipt.orElseThrow();
        CharacterOwnerData next = new CharacterOwnerData(
                new CharacterProgressionData(CharacterProgressionData.SCHEMA_VERSION,
                        ledger.lifetimeXp(), ledger.spentLevelPoints() - 1,
                        ledger.revision() + 1),
                skills.withLevel(skill, view.previousRank()), nextPaid, false,
                Optional.of(new PointReceipt(receipt.id(), receipt.skillId(),
                        receipt.previousRank(), false)), lastAward, missionXp);
        return new Change(next, "undone_points", 0L, 1);
    }

    /**
     * Adds 5% of the base per harvest rank, capped at 50%, and rounds down through integer
     * division. For example, base 200 at rank 3 gives 200 + 30 = 230, while base 10 at rank 1
     * gives 10 + 0 = 10.
     */
    public static long withHarvestBonus(long base, int harvestRank) {
        if (base <= 0L || base > MAX_BASE_AWARD || harvestRank < 0
                || harvestRank > Skill.BRIGHT_HARVEST.maxLevel()) {
            throw new IllegalArgumentException("Invalid award input");
        }
        long multiplier = Math.min(harvestRank * 5L, 50L);
        return base + (base * multiplier / 100L);
    }

    /**
     * Checks run in this order: the kind, the amount, the duplicate receipt, then the revision. A
     * retried award with a stale revision therefore still reports "already_applied" instead of
     * "stale_revision".
     */
    public Change award(AwardKind kind, UUID sourceId, long base, long beforeRevision) {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(sourceId);
        if (kind == AwardKind.REPAIR_CONFIRMED) {
            return unchanged("repair_receipt_required");
        }
        if (base <= 0L || base > MAX_BASE_AWARD || beforeRevision < 0L) {
            return unchanged("invalid_amount");
        }
        AwardReceipt candidate = new AwardReceipt(kind, sourceId, base, beforeRevision);
        // Only the single most recent award is remembered. The same kind and source id with the
        // same base counts as already applied, and with a different base it counts as a conflict.
        if (lastAward.filter(previous -> previous.kind() == kind && previous.id().equals(sourceId))
                .isPresent()) {
            return unchanged(lastAward.orElseThrow().base() == base ? "already_applied" : "receipt_conflict");
        }
        if (ledger.revision() != beforeRevision) {
            return unchanged("stale_revision");
        }
        // The bonus is computed from the current Bright Harvest level. The receipt stores the
        // unbonused base.
        CharacterProgressionData.Transition transition = ledger.award(
                withHarvestBonus(base, skills.level(Skill.BRIGHT_HARVEST)), beforeRevision);
        if (!transition.accepted()) {
            return unchanged(transition.outcome() == CharacterProgressionData.Outcome.NO_CHANGE
                    ? "at_cap" : "revision_exhausted");
        }
        CharacterOwnerData next = new CharacterOwnerData(transition.state(), skills,
                paidRanks, legacyUndoActive, pointReceipt, Optional.of(candidate), missionXp);
        return new Change(next, "awarded", transition.acceptedXp(), 0);
    }

    /**
     * Returns this same record with no XP and no refund, so changed() is false because the code is
     * not one of the success codes.
     */
    private Change unchanged(String code) {
        return new Change(this, code, 0L, 0);
    }

    public record UndoView(UUID id, String skillId, int previousRank, int amount,
                           boolean legacy) {
    }

    /**
     * The previous rank must lie below the skill's max level, because a purchase always raises the
     * rank by one.
     */
    public record PointReceipt(UUID id, String skillId, int previousRank, boolean refundable) {
        public PointReceipt {
            Objects.requireNonNull(id);
            Skill skill = Skill.byId(skillId).orElseThrow();
            if (!skill.id().equals(skillId) || previousRank < 0
                    || previousRank >= skill.maxLevel()) {
                throw new IllegalArgumentException("Invalid point receipt");
            }
        }
    }

    public record AwardReceipt(AwardKind kind, UUID id, long base, long beforeRevision) {
        public AwardReceipt {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(id);
            if (base <= 0L || base > MAX_BASE_AWARD || beforeRevision < 0L) {
                throw new IllegalArgumentException("Invalid award receipt");
            }
        }
    }

    public record Change(CharacterOwnerData state, String code, long acceptedXp,
                         int refundAmount) {
        /**
         * Only these four codes mean that state is a new record; every other code comes from
         * unchanged().
         */
        public boolean changed() {
            return code.equals("upgraded") || code.equals("undone_points")
                    || code.equals("undone_legacy") || code.equals("awarded");
        }
    }

    public enum AwardKind {
        BOOK_CONSUMED,
        MISSION_CLAIMED,
        CHALLENGE_CLAIMED,
        KILL_CONFIRMED,
        MEDICINE_CONSUMED,
        HARVEST_CONFIRMED,
        REPAIR_CONFIRMED
    }
}
