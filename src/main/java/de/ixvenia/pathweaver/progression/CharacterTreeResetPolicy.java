/*
 * Prepares and verifies a full reset of a character's skill tree at an expected revision. prepare
 * asks the investment policy for a reset and maps its rejection outcomes to Codes. aggregate then
 * accepts the change only if it is exactly a complete paid reset of the current ledger. The two
 * static predicates reduce the checks made before and after a reset's consumption to a yes/no
 * answer or a committed-or-unknown code.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeInvestment;
import de.ixvenia.pathweaver.progression.tree.SkillTreeInvestmentPolicy;
import de.ixvenia.pathweaver.progression.tree.SkillTreeRanks;

import java.util.Objects;

/** Complete exact-revision reset of the skill tree. */
final class CharacterTreeResetPolicy {

    private CharacterTreeResetPolicy() {
    }

    enum Code {
        PREPARED,
        COMMITTED,
        UNKNOWN_AFTER_CONSUMPTION,
        UNAVAILABLE,
        RECOVERY_REQUIRED,
        REENTRANT,
        NOTHING_TO_RESET,
        STALE_REVISION,
        REVISION_EXHAUSTED,
        INVALID_FINISH,
        FAILED_BEFORE_CONSUMPTION
    }

    /** Tree state, rejection and the points refunded by the reset. */
    record Decision(CharacterTreeOwnerData state, Code rejection, int refundedPoints) {
        /**
         * A prepared reset must refund a positive number of points, and a rejected one must refund
         * zero; any other pairing throws.
         */
        Decision {
            Objects.requireNonNull(state);
            if ((rejection == null ? refundedPoints <= 0 : refundedPoints != 0)) {
                throw new IllegalArgumentException("Reset result disagrees with actual refund");
            }
        }

        boolean prepared() {
            return rejection == null;
        }
    }

    static Decision prepare(CharacterTreeOwnerData current, long expectedRevision) {
        Objects.requireNonNull(current);
        // The reset is requested against the tree's own catalog version, so only the expected
        // revision comes from the caller.
        SkillTreeInvestmentPolicy.Change change = SkillTreeInvestmentPolicy.prepareReset(
                current.investment(), current.investment().catalogVersion(), expectedRevision);
        if (change.outcome() != SkillTreeInvestmentPolicy.Outcome.PREPARED_RESET) {
            Code rejection = switch (change.outcome()) {
                case NOTHING_TO_RESET -> Code.NOTHING_TO_RESET;
                case STALE_REVISION -> Code.STALE_REVISION;
                case REVISION_EXHAUSTED -> Code.REVISION_EXHAUSTED;
                // Outcomes other than the three listed rejections and PREPARED_RESET throw instead
                // of being reported.
                default -> throw new IllegalArgumentException("Unexpected reset outcome");
            };
            return new Decision(current, rejection, 0);
        }
        // The refund is the negated spent-point delta. For example, with 5 points spent the delta
        // is -5, and the decision reports 5 refunded.
        return new Decision(aggregate(current, change), null, -change.spentPointDelta());
    }

    /** Integrates the verified reset delta and nothing else. */
    static CharacterTreeOwnerData aggregate(
            CharacterTreeOwnerData current,
            SkillTreeInvestmentPolicy.Change change) {
        Objects.requireNonNull(current);
        Objects.requireNonNull(change);
        CharacterProgressionData ledger = current.ledger();
        SkillTreeInvestment next = change.state();
        // The change must restore baseline ranks, clear all payments, zero the spent points, keep
        // the catalog version, schema and lifetime XP, and advance the revision by exactly one.
        // For example, spent 5 at revision 7 must become spent 0 at revision 8 with a delta of -5.
        // The Long.MAX_VALUE guard keeps that increment from overflowing.
        boolean exact = change.outcome() == SkillTreeInvestmentPolicy.Outcome.PREPARED_RESET
                && ledger.spentLevelPoints() > 0
                && ledger.revision() != Long.MAX_VALUE
                && change.spentPointDelta() == -ledger.spentLevelPoints()
                && next.catalogVersion() == current.investment().catalogVersion()
                && next.ledger().schemaVersion() == ledger.schemaVersion()
                && next.ledger().lifetimeXp() == ledger.lifetimeXp()
                && next.ledger().revision() == ledger.revision() + 1L
                && next.ledger().spentLevelPoints() == 0
                && next.ranks().equals(SkillTreeRanks.baseline())
                && next.payments().isEmpty();
        if (!exact) {
            throw new IllegalArgumentException("Not the exact complete paid reset");
        }
        // Only the investment is replaced; origin, legacy archive, last award, mission XP,
        // activity and craft XP are carried over unchanged.
        return new CharacterTreeOwnerData(
                next,
                current.origin(),
                current.legacyArchive(),
                current.lastAward(),
                current.missionXp(),
                current.activity(),
                current.craftXp());
    }

    /** Same stack instance before and after, with the exact required count and a confirmed mutation. */
    static boolean unchangedHand(
            Object before,
            Object after,
            int requiredItems,
            int actualItems,
            boolean exactMutationConfirmed) {
        // The stacks are compared by reference; a positive required count must equal the actual
        // count, and the mutation must have been confirmed.
        return before != null
                && before == after
                && requiredItems > 0
                && actualItems == requiredItems
                && exactMutationConfirmed;
    }

    /** Committed only while the exact installed handler is still the active one. */
    static Code installationCode(
            boolean handleAfterMutation,
            boolean ledgerUnchanged,
            Object installedHandler,
            Object activeHandler) {
        // Any failed condition yields UNKNOWN_AFTER_CONSUMPTION rather than a failure, since the
        // consumption has already happened; the handler is matched by reference identity.
        return handleAfterMutation
                && ledgerUnchanged
                && installedHandler != null
                && activeHandler == installedHandler
                ? Code.COMMITTED
                : Code.UNKNOWN_AFTER_CONSUMPTION;
    }
}
