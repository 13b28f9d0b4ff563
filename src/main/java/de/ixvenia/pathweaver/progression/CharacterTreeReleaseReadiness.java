/*
 * Reports whether the integrated skill-tree catalog is fit for release by comparing it with the
 * source role enumeration. It checks the catalog's identity and shape, then that the set of
 * consumers matches, then that every node is purchasable. The first failing stage decides the
 * status, so a catalog mismatch hides any coverage or purchase problem.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.tree.SkillTreeActivation;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks that the tree catalog matches the source roles, that every role has a consumer and
 * that every node is purchasable.
 */
final class CharacterTreeReleaseReadiness {

    private static final String EXPECTED_CATALOG = "b7_skills:field_paths_v1";
    private static final int EXPECTED_VERSION = 1;
    /**
     * The catalog and the role enumeration must both have exactly this many entries.
     */
    private static final int EXPECTED_COUNT = 62;
    private static final Set<CharacterSkillRanks.Role> INTEGRATED_SOURCE_CONSUMERS =
            SkillTreeActivation.integratedRoles();

    enum Status {
        CATALOG_MISMATCH,
        CONSUMER_COVERAGE_INCOMPLETE,
        PURCHASE_GATES_CLOSED,
        READY
    }

    private CharacterTreeReleaseReadiness() {
    }

    /**
     * Evaluates the live catalog nodes and integrated consumer roles against the expected catalog
     * id and version.
     */
    static Status current() {
        return evaluate(
                EXPECTED_CATALOG,
                EXPECTED_VERSION,
                SkillTreeCatalog.nodes(),
                INTEGRATED_SOURCE_CONSUMERS);
    }

    static Status evaluate(
            String catalogId,
            int version,
            List<SkillTreeNode> catalog,
            Set<CharacterSkillRanks.Role> consumers) {
        CharacterSkillRanks.Role[] sourceRoles = CharacterSkillRanks.Role.values();
        if (!EXPECTED_CATALOG.equals(catalogId)
                || version != EXPECTED_VERSION
                || !EXPECTED_CATALOG.equals(SkillTreeCatalog.CATALOG_ID)
                || sourceRoles.length != EXPECTED_COUNT
                || catalog == null
                || catalog.size() != EXPECTED_COUNT
                || consumers == null) {
            return Status.CATALOG_MISMATCH;
        }

        Set<CharacterSkillRanks.Role> ids = new HashSet<>();
        // Nodes must follow Role.values() in the same order. For example, if the node at index 3
        // resolves to the role at index 4, the result is CATALOG_MISMATCH. Each node must also
        // repeat its role's baseline and maximum rank, and it is an ATTRIBUTE exactly when the
        // baseline rank is 1.
        for (int index = 0; index < catalog.size(); index++) {
            SkillTreeNode node = catalog.get(index);
            if (node == null) {
                return Status.CATALOG_MISMATCH;
            }
            CharacterSkillRanks.Role role = CharacterSkillRanks.Role.fromId(node.id()).orElse(null);
            if (role == null
                    || role != sourceRoles[index]
                    || !ids.add(role)
                    || node.baselineRank() != role.baselineRank()
                    || node.maxRank() != role.maxRank()
                    || (node.kind() == SkillTreeNode.Kind.ATTRIBUTE) != (role.baselineRank() == 1)) {
                return Status.CATALOG_MISMATCH;
            }
        }
        // After the loop, ids holds every source role, so this check requires the consumer set to
        // be exactly the full role set, with nothing missing and nothing extra.
        if (!consumers.equals(ids)) {
            return Status.CONSUMER_COVERAGE_INCOMPLETE;
        }

        // Purchase gates are checked only after identity and coverage have passed.
        for (SkillTreeNode node : catalog) {
            if (!node.purchasable()) {
                return Status.PURCHASE_GATES_CLOSED;
            }
        }
        return Status.READY;
    }
}
