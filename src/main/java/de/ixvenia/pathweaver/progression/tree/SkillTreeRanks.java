/*
 * Holds one immutable rank per catalog node, with entry i belonging to SkillTreeCatalog.at(i). It
 * rejects any vector whose ranks fall outside their node's range, or whose perks go beyond what
 * their prerequisite attribute allows. Every instance, including baseline() and each withRank
 * result, passes this check.
 */
package de.ixvenia.pathweaver.progression.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record SkillTreeRanks(List<Integer> values) {
    public SkillTreeRanks {
        List<Integer> copy = List.copyOf(values);
        if (copy.size() != SkillTreeCatalog.NODE_COUNT) {
            throw new IllegalArgumentException("Wrong skill-tree vector length");
        }
        // All ranges are checked first so that the second pass only calls minimumAttributeRank
        // with a paid rank; a non-baseline rank that passed this loop is above the baseline.
        for (int index = 0; index < copy.size(); index++) {
            SkillTreeCatalog.at(index).requireValidRank(copy.get(index));
        }
        for (int index = 0; index < copy.size(); index++) {
            SkillTreeNode node = SkillTreeCatalog.at(index);
            int rank = copy.get(index);
            if (rank != node.baselineRank() && !node.requiredAttributeId().isEmpty()) {
                int required = copy.get(SkillTreeCatalog.ordinal(node.requiredAttributeId()));
                if (required < node.minimumAttributeRank(rank)) {
                    throw new IllegalArgumentException("Unmet attribute prerequisite for " + node.id());
                }
            }
        }
        values = copy;
    }

    public static SkillTreeRanks baseline() {
        return new SkillTreeRanks(SkillTreeCatalog.nodes().stream().map(SkillTreeNode::baselineRank).toList());
    }

    public int rank(String id) {
        return values.get(SkillTreeCatalog.ordinal(Objects.requireNonNull(id)));
    }
    /**
     * Builds a fresh instance, so lowering an attribute below a raised perk's requirement throws
     * instead of being stored.
     */
    SkillTreeRanks withRank(String id, int rank) {
        var next = new ArrayList<>(values);
        next.set(SkillTreeCatalog.ordinal(id), rank);
        return new SkillTreeRanks(next);
    }
}
