/*
 * Builds a CharacterSkillRanks snapshot for the local player only when every gate passes: the load
 * observation authorizes this storage and legacy attachment, the storage holds a schema-3 tree
 * owner, the catalog check made at class initialization succeeded, and any active mission book or
 * craft state belongs to the same player. Ranks are read from the owner's investment for every
 * Role, and the ledger revision is carried into the snapshot. Any failed gate, or an
 * IllegalArgumentException while reading ranks, gives an empty result instead of a partial
 * snapshot.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Snapshot;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

final class CharacterSkillRankProjection {
    /**
     * Evaluated once when the class loads; when it is false, project always returns empty.
     */
    private static final boolean CATALOG_MATCHES =
            catalogCompatible(SkillTreeCatalog.CATALOG_ID, SkillTreeCatalog.VERSION, SkillTreeCatalog.nodes());

    private CharacterSkillRankProjection() {}

    static Optional<Snapshot> project(UUID playerId,
            CharacterProgressionStorage storage,
            ProgressionData legacy,
            CharacterLoadProvenance.ReleaseObservation observation) {
        if (playerId == null || storage == null || observation == null
                || !observation.authorizes(storage, legacy)
                || storage.treeOwnerData().isEmpty() || !CATALOG_MATCHES) return Optional.empty();
        var owner = storage.treeOwnerData().orElseThrow();
        // Mission and craft state must belong to the same player as the rank snapshot.
        if (owner.missionXp().book().filter(book -> !book.player().equals(playerId)).isPresent()
                || owner.craftXp().active().filter(
                        active -> !active.player().equals(playerId)).isPresent()) return Optional.empty();
        try {
            var investment = owner.investment();
            var values = new EnumMap<Role, Integer>(Role.class);
            // Every Role gets an entry, so the snapshot map is complete.
            for (var role : Role.values()) values.put(role, investment.ranks().rank(role.id()));
            return Optional.of(new Snapshot(
                    SkillTreeCatalog.CATALOG_ID, investment.catalogVersion(), investment.ledger().revision(), values));
        } catch (IllegalArgumentException tampered) {
            return Optional.empty();
        }
    }

    /**
     * Accepts the catalog only when the id and version match, the node count is exact, and each
     * node maps to a distinct Role whose baseline and maximum ranks match. A node must be
     * ATTRIBUTE exactly when its role's baseline rank is 1. A null node, an unknown id or a
     * repeated role ends the check with false.
     */
    static boolean catalogCompatible(String catalogId, int catalogVersion, List<SkillTreeNode> nodes) {
        if (!SkillTreeCatalog.CATALOG_ID.equals(catalogId) || catalogVersion != SkillTreeCatalog.VERSION
                || nodes == null || nodes.size() != SkillTreeCatalog.NODE_COUNT) return false;
        var seen = new HashSet<Role>();
        for (var node : nodes) {
            if (node == null) return false;
            var role = Role.fromId(node.id()).orElse(null);
            if (role == null || !seen.add(role) || node.baselineRank() != role.baselineRank()
                    || node.maxRank() != role.maxRank()
                    || (node.kind() == SkillTreeNode.Kind.ATTRIBUTE) != (role.baselineRank() == 1)) return false;
        }
        return seen.size() == SkillTreeCatalog.NODE_COUNT;
    }
}
