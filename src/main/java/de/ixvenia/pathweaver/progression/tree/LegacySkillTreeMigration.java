/*
 * Checks a schema-2 owner against the revision the caller expects and, if it matches, builds a
 * Plan for the schema-3 ledger without installing anything; CharacterTreeOwnerData.fromMigration
 * turns that plan into the installed owner. The new ledger keeps lifetime XP, resets spent points
 * to 0 and advances the revision by exactly one, and the spent points travel as
 * releasedLevelPoints. Plan's constructor re-checks these rules, so a plan built by hand cannot
 * change earned XP or create points.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;

import java.util.Objects;

/** Prepares the schema-2 to schema-3 owner migration without installing it. */
public final class LegacySkillTreeMigration {
    public static final int SOURCE_OWNER_SCHEMA = 2;
    public static final int TARGET_OWNER_SCHEMA = 3;

    private LegacySkillTreeMigration() {}

    public static Preparation prepare(CharacterOwnerData source, long expectedSourceRevision) {
        Objects.requireNonNull(source, "source");
        // A negative expected revision, or one that differs from the source ledger, reports
        // STALE_SOURCE with no plan.
        if (expectedSourceRevision < 0L || source.ledger().revision() != expectedSourceRevision) {
            return new Preparation(Status.STALE_SOURCE, null);
        }
        // The revision must be able to grow by one; at Long.MAX_VALUE it cannot, so this gets its
        // own status.
        if (expectedSourceRevision == Long.MAX_VALUE) {
            return new Preparation(Status.REVISION_EXHAUSTED, null);
        }
        CharacterProgressionData oldLedger = source.ledger();
        // A source at revision 41 with 1200 lifetime XP and 7 spent points gives a new ledger at
        // revision 42 with 1200 XP and 0 spent, and 7 released points.
        CharacterProgressionData newLedger = new CharacterProgressionData(
                CharacterProgressionData.SCHEMA_VERSION,
                oldLedger.lifetimeXp(), 0, expectedSourceRevision + 1L);
        return new Preparation(Status.PREPARED_NOT_INSTALLED, new Plan(
                source, newLedger, oldLedger.spentLevelPoints()));
    }

    public enum Status { PREPARED_NOT_INSTALLED, STALE_SOURCE, REVISION_EXHAUSTED }

    public record Preparation(Status status, Plan plan) {
        public Preparation {
            Objects.requireNonNull(status, "status");
            // A plan is present exactly when the status is PREPARED_NOT_INSTALLED; every failure
            // status carries null.
            if ((status == Status.PREPARED_NOT_INSTALLED) != (plan != null)) {
                throw new IllegalArgumentException("Inconsistent migration preparation");
            }
        }

        public boolean prepared() {
            return status == Status.PREPARED_NOT_INSTALLED;
        }
    }

    public record Plan(
            CharacterOwnerData archivedOwner,
            CharacterProgressionData newLedger,
            int releasedLevelPoints) {
        public Plan {
            Objects.requireNonNull(archivedOwner, "archivedOwner");
            Objects.requireNonNull(newLedger, "newLedger");
            CharacterProgressionData oldLedger = archivedOwner.ledger();
            // The last condition requires available points after migration to equal the old
            // available points plus the released ones, so refunding spent points neither loses nor
            // adds any; the Long.MAX_VALUE guard keeps the revision plus one from overflowing.
            if (oldLedger.revision() == Long.MAX_VALUE
                    || newLedger.revision() != oldLedger.revision() + 1L
                    || newLedger.lifetimeXp() != oldLedger.lifetimeXp()
                    || newLedger.spentLevelPoints() != 0
                    || releasedLevelPoints != oldLedger.spentLevelPoints()
                    || newLedger.availableLevelPoints()
                    != oldLedger.availableLevelPoints() + releasedLevelPoints) {
                throw new IllegalArgumentException("Migration would change earned XP or invent points");
            }
        }
    }
}
