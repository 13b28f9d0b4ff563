/*
 * Validates and holds the immutable catalog entry for one skill-tree node, either an attribute or
 * a perk, and rejects in the constructor any combination that breaks its rank, cost or
 * prerequisite rules, so every instance keeps them. The per-rank lists are indexed by paid rank,
 * where entry 0 is the cost or attribute requirement for baselineRank + 1. costToReach and
 * minimumAttributeRank turn a target rank into that index only after requirePaidTarget has checked
 * it. requireValidRank, by contrast, also accepts the baseline rank.
 */
package de.ixvenia.pathweaver.progression.tree;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Fixed metadata for attributes and role-bounded perk ranks. Mutable live ranks are external. */
public final class SkillTreeNode {
    /**
     * Every node ID, including a prerequisite's, must start with this prefix followed by a
     * lowercase suffix of 1 to 64 characters.
     */
    private static final String PREFIX = "b7_skills:";
    /**
     * The allowed branch names; attributes may use all of them except field_basics.
     */
    private static final Set<String> BRANCHES = Set.of(
            "awareness",
            "power",
            "resilience",
            "coordination",
            "ingenuity",
            "field_basics"
    );

    private final String id;
    private final Kind kind;
    private final String branch;
    private final String nameDe;
    private final String nameEn;
    private final String descriptionDe;
    private final String descriptionEn;
    private final int baselineRank;
    private final int maxRank;
    private final List<Integer> purchaseCosts;
    private final String requiredAttributeId;
    /**
     * Empty exactly when requiredAttributeId is empty; otherwise it holds one non-decreasing value
     * per paid rank.
     */
    private final List<Integer> requiredAttributeRanks;

    SkillTreeNode(
            String id,
            Kind kind,
            String branch,
            String nameDe,
            String nameEn,
            String descriptionDe,
            String descriptionEn,
            int baselineRank,
            int maxRank,
            List<Integer> purchaseCosts,
            String requiredAttributeId,
            List<Integer> requiredAttributeRanks
    ) {
        this.id = requireId(id);
        this.kind = Objects.requireNonNull(kind, "kind");
        if (!BRANCHES.contains(branch)) {
            throw new IllegalArgumentException("Unknown branch");
        }
        this.branch = branch;
        this.nameDe = requireText(nameDe, 96);
        this.nameEn = requireText(nameEn, 96);
        this.descriptionDe = requireText(descriptionDe, 512);
        this.descriptionEn = requireText(descriptionEn, 512);
        // Attributes always run from rank 1 to 10, which gives nine paid ranks, while perks start
        // at 0 and end at some rank from 1 to 5.
        if (kind == Kind.ATTRIBUTE) {
            if (baselineRank != 1 || maxRank != 10 || branch.equals("field_basics")) {
                throw new IllegalArgumentException("Invalid attribute rank bounds");
            }
        } else if (baselineRank != 0 || maxRank < 1 || maxRank > 5) {
            throw new IllegalArgumentException("Invalid perk rank bounds");
        }
        this.baselineRank = baselineRank;
        this.maxRank = maxRank;
        Objects.requireNonNull(purchaseCosts, "purchaseCosts");
        // For example, an attribute needs 10 - 1 = 9 costs, and a perk with maxRank 3 needs 3.
        if (purchaseCosts.size() != maxRank - baselineRank) {
            throw new IllegalArgumentException("One cost is required per paid rank");
        }
        // List.copyOf makes the list unmodifiable, and it throws on a null element before the loop
        // below unboxes it.
        this.purchaseCosts = List.copyOf(purchaseCosts);
        for (int cost : this.purchaseCosts) {
            if (cost < 1 || cost > 3) {
                throw new IllegalArgumentException("Unbounded rank cost");
            }
        }
        this.requiredAttributeId = Objects.requireNonNull(requiredAttributeId, "requiredAttributeId");
        Objects.requireNonNull(requiredAttributeRanks, "requiredAttributeRanks");
        if (requiredAttributeId.isEmpty()) {
            // Because && binds tighter than ||, this rejects stray ranks and any perk outside
            // field_basics that lacks a prerequisite, so attributes and field_basics perks stay
            // unconditioned.
            if (!requiredAttributeRanks.isEmpty() || kind == Kind.PERK && !branch.equals("field_basics")) {
                throw new IllegalArgumentException("Missing or inconsistent attribute prerequisite");
            }
        } else {
            requireId(requiredAttributeId);
            // Only perks outside field_basics may carry a prerequisite, and it needs exactly one
            // entry per paid rank.
            if (kind != Kind.PERK || branch.equals("field_basics") || requiredAttributeRanks.size() != this.purchaseCosts.size()) {
                throw new IllegalArgumentException("Invalid prerequisite vector");
            }
            // Required attribute ranks must lie in 1..10 and never decrease from one paid rank to the next.
            int max = 0;
            for (Integer required : requiredAttributeRanks) {
                if (required == null || required < 1 || required > 10 || required < max) {
                    throw new IllegalArgumentException("Invalid attribute rank prerequisite");
                }
                max = required;
            }
        }
        // Stores an unmodifiable copy, which is empty for nodes without a prerequisite.
        this.requiredAttributeRanks = List.copyOf(requiredAttributeRanks);
    }

    private static String requireId(String value) {
        if (value == null || !value.startsWith(PREFIX)
                || !value.substring(PREFIX.length()).matches("[a-z][a-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("Invalid DTC tree node ID");
        }
        return value;
    }

    private static String requireText(String value, int maximum) {
        // Rejects blank text, text longer than the given limit, and text with ISO control
        // characters such as newlines or tabs.
        if (value == null || value.isBlank() || value.length() > maximum
                || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Missing or unbounded catalog text");
        }
        return value;
    }

    public String id() { return id; }
    public Kind kind() { return kind; }
    public String branch() { return branch; }
    public String nameDe() { return nameDe; }
    public String nameEn() { return nameEn; }
    public String descriptionDe() { return descriptionDe; }
    public String descriptionEn() { return descriptionEn; }
    public int baselineRank() { return baselineRank; }
    public int maxRank() { return maxRank; }
    public List<Integer> purchaseCosts() { return purchaseCosts; }
    public String requiredAttributeId() { return requiredAttributeId; }
    public List<Integer> requiredAttributeRanks() { return requiredAttributeRanks; }

    public int costToReach(int targetRank) {
        requirePaidTarget(targetRank);
        // Maps the target to its list slot: a perk with baseline 0 that reaches rank 3 reads index
        // 2, and an attribute going from 1 to 2 reads index 0.
        return purchaseCosts.get(targetRank - baselineRank - 1);
    }

    public int minimumAttributeRank(int targetRank) {
        requirePaidTarget(targetRank);
        // Nodes without a prerequisite report 0, which any valid attribute rank meets.
        return requiredAttributeId.isEmpty()
                ? 0
                : requiredAttributeRanks.get(targetRank - baselineRank - 1);
    }

    public void requireValidRank(int rank) {
        if (rank < baselineRank || rank > maxRank) {
            throw new IllegalArgumentException("Tree rank is outside its declared range");
        }
    }

    private void requirePaidTarget(int targetRank) {
        // The baseline itself is excluded because it is never bought.
        if (targetRank <= baselineRank || targetRank > maxRank) {
            throw new IllegalArgumentException("Target is not a paid rank of this role");
        }
    }

    public boolean purchasable() {
        // The answer comes from SkillTreeActivation, not from any field of this node.
        return SkillTreeActivation.integrated(this);
    }

    public enum Kind {
        ATTRIBUTE,
        PERK
    }
}
