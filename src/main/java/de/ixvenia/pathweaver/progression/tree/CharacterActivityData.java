/*
 * Keeps an immutable per-character ledger of observed and penalty-adjusted play ticks across
 * lives. beginEpoch opens life 1 from the UNTRACKED state, and checkpoint grows both counters.
 * death closes the life, deducts a fixed penalty and records a DeathReceipt, and respawn opens the
 * next life. Each transition raises revision by one and returns a new record, which the compact
 * constructor rechecks against the latest receipt.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.pathweaver.progression.B7Tag;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Activity ledger of one tracked character. Only the first active life may lack a death receipt. */
public record CharacterActivityData(int schema, Mode mode, Optional<UUID> epoch, long revision, long observedTicks,
        long adjustedTicks, long lifeSequence, Optional<DeathReceipt> lastDeath) {
    public static final int SCHEMA = 1;
    public static final long TICKS_PER_DAY = 72_000L;
    /**
     * Two days of ticks, 144,000, taken off the adjusted total at each death.
     */
    public static final long DEATH_PENALTY_TICKS = 2L * TICKS_PER_DAY;
    public static final int CHECKPOINT_TICKS = 1_200;

    public CharacterActivityData {
        Objects.requireNonNull(mode); Objects.requireNonNull(epoch); Objects.requireNonNull(lastDeath);
        // adjustedTicks may trail observedTicks because penalties only subtract from it, but it
        // can never exceed it.
        if (schema != SCHEMA || revision < 0 || observedTicks < 0 || adjustedTicks < 0 || adjustedTicks > observedTicks
                || lifeSequence < 0)
            throw new IllegalArgumentException("Invalid activity bounds");
        if (mode == Mode.UNTRACKED) {
            if (epoch.isPresent() || revision != 0 || observedTicks != 0 || adjustedTicks != 0
                    || lifeSequence != 0 || lastDeath.isPresent())
                throw new IllegalArgumentException("Untracked is not fabricated history");
        } else {
            // Each later life costs at least two revisions, a death and a respawn: revision 3
            // allows life 2 at most, since (3 - 1) / 2 = 1, and a dead record at revision 2 allows
            // only life 1.
            if (epoch.isEmpty() || revision < 1 || lifeSequence < 1 || lifeSequence - 1 > (revision - 1) / 2
                    || mode == Mode.DEAD && lifeSequence > revision / 2)
                throw new IllegalArgumentException("Missing tracking epoch");
            if (lastDeath.isEmpty()) {
                // Without a receipt only the first, still active and unpenalized life is valid.
                if (mode != Mode.ACTIVE || lifeSequence != 1 || adjustedTicks != observedTicks)
                    throw new IllegalArgumentException("Missing previous-life receipt");
            } else {
                DeathReceipt receipt = lastDeath.orElseThrow();
                // A dead record's receipt belongs to the current life, while an active one must
                // carry the receipt of the life just before it.
                long previousSequence = mode == Mode.DEAD ? lifeSequence : lifeSequence - 1;
                // Since the death, both counters may only have grown by the same checkpoint ticks.
                // A respawned life must sit at least one revision after its death, and a dead
                // record must sit exactly at the death's revision and tick count.
                if (receipt.lifeSequence() != previousSequence || receipt.afterRevision() > revision
                        || mode == Mode.ACTIVE && receipt.afterRevision() == revision
                        || receipt.observedTicks() > observedTicks
                        || adjustedTicks - receipt.afterAdjustedTicks() != observedTicks - receipt.observedTicks()
                        || mode == Mode.DEAD && (receipt.afterRevision() != revision || receipt.observedTicks() != observedTicks))
                    throw new IllegalArgumentException("Activity disagrees with death receipt");
            }
        }
    }

    /** Pre-enrollment state without any history. */
    public static CharacterActivityData untracked() {
        return new CharacterActivityData(SCHEMA, Mode.UNTRACKED, Optional.empty(), 0, 0, 0, 0, Optional.empty());
    }

    /** Start life 1 with no death history. */
    public static CharacterActivityData beginEpoch(UUID epoch) {
        return new CharacterActivityData(SCHEMA, Mode.ACTIVE, Optional.of(Objects.requireNonNull(epoch)),
                1, 0, 0, 1, Optional.empty());
    }

    public CharacterActivityData checkpoint(int ticks) {
        if (mode != Mode.ACTIVE || ticks < 1 || ticks > CHECKPOINT_TICKS)
            throw new IllegalArgumentException("Not an active bounded checkpoint");
        return new CharacterActivityData(SCHEMA, mode, epoch, Math.incrementExact(revision),
                Math.addExact(observedTicks, (long) ticks), Math.addExact(adjustedTicks, (long) ticks),
                lifeSequence, lastDeath);
    }

    public CharacterActivityData death(int residualTicks) {
        // A positive residual on an already dead record falls through to the check below and
        // throws.
        if (mode == Mode.DEAD && residualTicks == 0) return this; // Repeated death without residual ticks is a no-op.
        if (mode != Mode.ACTIVE || residualTicks < 0 || residualTicks > CHECKPOINT_TICKS)
            throw new IllegalArgumentException("Death requires an open life");
        long observed = Math.addExact(observedTicks, (long) residualTicks);
        long before = Math.addExact(adjustedTicks, (long) residualTicks);
        // Clamped at zero: 100,000 adjusted ticks become 0, while 200,000 become 56,000.
        long after = Math.max(0, before - DEATH_PENALTY_TICKS);
        long nextRevision = Math.incrementExact(revision);
        DeathReceipt death = new DeathReceipt(lifeSequence, nextRevision, before, after, observed);
        return new CharacterActivityData(SCHEMA, Mode.DEAD, epoch, nextRevision, observed, after, lifeSequence, Optional.of(death));
    }

    /** Respawn only reopens the exact closed life. */
    public CharacterActivityData respawn(long expectedSequence) {
        if (mode != Mode.DEAD || expectedSequence != lifeSequence)
            throw new IllegalArgumentException("Not the exact closed life");
        // Ticks carry over unchanged and only the life counter and revision move. lastDeath stays
        // the receipt of the life just closed, which matches the constructor's previous-sequence
        // rule.
        return new CharacterActivityData(SCHEMA, Mode.ACTIVE, epoch, Math.incrementExact(revision),
                observedTicks, adjustedTicks, Math.incrementExact(lifeSequence), lastDeath);
    }

    /** Whole days survived, capped at the character level. */
    public int survivedDays(int level) {
        requireLevel(level);
        if (mode != Mode.ACTIVE) throw new IllegalStateException("Activity is unavailable");
        // Adjusted ticks are divided by B7Tag.takte() and the whole-day count is capped at the
        // level; comparing as long keeps the cast to int in range.
        return (int) Math.min((long) level, adjustedTicks / B7Tag.takte());
    }

    /**
     * Goes through survivedDays, so it validates the level and throws unless a life is open; level
     * 10 with 5 survived days gives 6 * 15 / 5 = 18.
     */
    public int threatStage(int level) { return (int) (6L * ((long) level + survivedDays(level)) / 5); }
    private static void requireLevel(int level) {
        if (level < LevelProgressionRules.MIN_LEVEL || level > LevelProgressionRules.MAX_LEVEL) throw new IllegalArgumentException("Invalid character level");
    }

    /** Receipt of the death penalty deducted from the adjusted ticks. */
    public record DeathReceipt(long lifeSequence, long afterRevision, long beforeAdjustedTicks,
            long afterAdjustedTicks, long observedTicks) {
        public DeathReceipt {
            // Checks one receipt on its own: each life needs at least two revisions, the observed
            // total can't be below the pre-penalty total, and the post-penalty value must be
            // exactly the clamped deduction.
            if (lifeSequence < 1 || afterRevision < 2 || lifeSequence > afterRevision / 2 || beforeAdjustedTicks < 0
                    || observedTicks < beforeAdjustedTicks
                    || afterAdjustedTicks != Math.max(0, beforeAdjustedTicks - DEATH_PENALTY_TICKS))
                throw new IllegalArgumentException("Invalid exact death deduction");
        }
    }
    public enum Mode { UNTRACKED, ACTIVE, DEAD }
}
