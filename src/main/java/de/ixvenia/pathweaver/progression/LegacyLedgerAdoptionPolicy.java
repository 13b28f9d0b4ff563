/*
 * Decides whether two progression storages plus their legacy skill records can be merged into one
 * CharacterOwnerData, returning empty whenever any precondition fails so callers can tell adoption
 * was refused. prepare does the checks and then calls CharacterOwnerData.migrate; freshOwner tests
 * a candidate for the all-default state.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.Optional;

final class LegacyLedgerAdoptionPolicy {
    private LegacyLedgerAdoptionPolicy() {
    }

    static Optional<CharacterOwnerData> prepare(
            CharacterProgressionStorage first,
            CharacterProgressionStorage second,
            ProgressionData firstLegacy,
            ProgressionData secondLegacy,
            boolean firstIsLedger
    ) {
        // Both storages must be plain (no legacy owner data, no tree state) and hold valid data,
        // the first must have spent zero level points, and both must save identical payloads;
        // otherwise adoption is refused.
        if (first == null || second == null || firstLegacy == null
                || first.legacyOwnerData().isPresent() || first.isTreeState()
                || second.legacyOwnerData().isPresent() || second.isTreeState()
                || first.validData().isEmpty() || second.validData().isEmpty()
                || first.validData().orElseThrow().spentLevelPoints() != 0
                || !first.payloadForSave().equals(second.payloadForSave())) {
            return Optional.empty();
        }
        // In ledger mode the second side may carry no legacy record and the first record must be
        // empty; otherwise both legacy records must agree on levels and last upgrade.
        if (firstIsLedger) {
            if (secondLegacy != null || !firstLegacy.levels().isEmpty() || firstLegacy.lastUpgrade().isPresent()) {
                return Optional.empty();
            }
        } else if (secondLegacy == null || !firstLegacy.levels().equals(secondLegacy.levels())
                || !firstLegacy.lastUpgrade().equals(secondLegacy.lastUpgrade())) {
            return Optional.empty();
        }
        // The progression comes from the second storage; the skills come from whichever legacy
        // record passed the checks above.
        return Optional.of(CharacterOwnerData.migrate(
                second.validData().orElseThrow(),
                firstIsLedger ? firstLegacy : secondLegacy
        ));
    }

    /**
     * True only when every part of the candidate is still at its default or empty value, with
     * mission XP disabled.
     */
    static boolean freshOwner(CharacterOwnerData candidate) {
        return candidate.ledger().equals(new CharacterProgressionData())
                && candidate.skills().levels().isEmpty()
                && candidate.skills().lastUpgrade().isEmpty()
                && candidate.paidRanks().isEmpty()
                && !candidate.legacyUndoActive()
                && candidate.pointReceipt().isEmpty()
                && candidate.lastAward().isEmpty()
                && candidate.missionXp().equals(CharacterTreeOwnerData.MissionXpState.disabled());
    }
}
