/*
 * Exposes an immutable snapshot of a released tree for display and transfer: the catalog version,
 * the progression ledger and the ranks. fromOwner builds it from owner data, and the codec writes
 * VIEW_SCHEMA as the wire marker for this layout.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeRanks;

import java.util.Objects;

/** Read-only view of a released character tree. */
public record CharacterTreeView(
        int catalogVersion,
        CharacterProgressionData ledger,
        SkillTreeRanks ranks) {
    public static final int VIEW_SCHEMA = 4;

    public CharacterTreeView {
        // Only catalog version 1 is accepted, matching the check in the codec's read path.
        if (catalogVersion != SkillTreeCatalog.VERSION) {
            throw new IllegalArgumentException("Unsupported tree-view catalog");
        }
        Objects.requireNonNull(ledger, "ledger");
        Objects.requireNonNull(ranks, "ranks");
    }

    public static CharacterTreeView fromOwner(CharacterTreeOwnerData owner) {
        Objects.requireNonNull(owner, "owner");
        return new CharacterTreeView(
                owner.investment().catalogVersion(),
                owner.ledger(),
                owner.investment().ranks());
    }

    public boolean purchasable(String skillId) {
        // Purchasability comes from the global catalog entry for the skill, not from the ranks
        // held in this view.
        return SkillTreeCatalog.require(skillId).purchasable();
    }

    /**
     * Undo is always reported as unavailable; the codec writes and requires a matching zero flag.
     */
    public boolean hasUndo() {
        return false;
    }
}
