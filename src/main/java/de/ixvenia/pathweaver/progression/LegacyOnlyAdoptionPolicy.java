/*
 * Builds owner data from legacy skills alone: only with no ledger storage and a replica that
 * matches the legacy record's levels and last upgrade does it migrate an empty
 * CharacterProgressionData with the replica; anything else yields empty.
 */
package de.ixvenia.pathweaver.progression;

import java.util.Optional;

final class LegacyOnlyAdoptionPolicy {
    private LegacyOnlyAdoptionPolicy() {
    }

    static Optional<CharacterOwnerData> prepare(
            ProgressionData legacy,
            CharacterProgressionStorage ledger,
            ProgressionData replica
    ) {
        return legacy != null && ledger == null && replica != null
                && legacy.levels().equals(replica.levels())
                && legacy.lastUpgrade().equals(replica.lastUpgrade())
                ? Optional.of(CharacterOwnerData.migrate(new CharacterProgressionData(), replica))
                : Optional.empty();
    }
}
