/*
 * Turns character progression storage into what the skill screen shows. read picks one of three
 * modes, and View's constructor ties each mode to exactly one present data source. category
 * selects a tab's catalog nodes, row derives a node's next cost, attribute requirement and first
 * blocking reason, and the key methods build translation keys. Layout sizes the paged skill list.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.CharacterTreeView;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;

import java.util.List;
import java.util.Optional;

public final class SkillTreeScreenModel {
    /**
     * Index 0 ("attributes") selects attribute nodes. Every other entry matches a perk's branch.
     */
    public static final List<String> CATEGORIES = List.of("attributes", "awareness", "power",
            "resilience", "coordination", "ingenuity", "field_basics");

    public enum Mode { UNAVAILABLE, LEGACY, TREE }
    public enum Block { NONE, CONSUMER_UNAVAILABLE, MAXIMUM_RANK, PREREQUISITE_UNMET,
        INSUFFICIENT_POINTS }

    public record View(Mode mode, Optional<CharacterOwnerData> legacy, Optional<CharacterTreeView> tree) {
        /**
         * Legacy data must be present exactly in LEGACY mode, and tree data exactly in TREE mode.
         */
        public View {
            if (mode == null || legacy == null || tree == null
                    || (mode == Mode.LEGACY) != legacy.isPresent()
                    || (mode == Mode.TREE) != tree.isPresent()) {
                throw new IllegalArgumentException("Inconsistent screen projection");
            }
        }
    }

    public record Row(SkillTreeNode node, int rank, int nextCost, int requiredAttributeRank, Block block) {}

    private SkillTreeScreenModel() {}

    /**
     * Tree data wins over legacy data. Legacy data is used only when the storage does not block
     * legacy ranks. Null or invalid storage gives UNAVAILABLE.
     */
    public static View read(CharacterProgressionStorage storage) {
        if (storage == null || storage.status() != CharacterProgressionStorage.Status.VALID) {
            return new View(Mode.UNAVAILABLE, Optional.empty(), Optional.empty());
        }
        Optional<CharacterTreeView> tree = storage.clientTreeViewData();
        if (tree.isPresent()) return new View(Mode.TREE, Optional.empty(), tree);
        if (!storage.blocksLegacyRanks() && storage.legacyOwnerData().isPresent()) {
            return new View(Mode.LEGACY, storage.legacyOwnerData(), Optional.empty());
        }
        return new View(Mode.UNAVAILABLE, Optional.empty(), Optional.empty());
    }

    /**
     * Downgrades LEGACY to UNAVAILABLE, so callers see either tree data or nothing.
     */
    public static View newTreeOnly(CharacterProgressionStorage storage) {
        View view = read(storage);
        return view.mode() == Mode.TREE
                ? view : new View(Mode.UNAVAILABLE, Optional.empty(), Optional.empty());
    }

    public static List<SkillTreeNode> category(int index) {
        // floorMod wraps any index, so -1 selects field_basics and 7 selects attributes.
        String category = CATEGORIES.get(Math.floorMod(index, CATEGORIES.size()));
        return SkillTreeCatalog.nodes().stream().filter(node -> category.equals("attributes")
                ? node.kind() == SkillTreeNode.Kind.ATTRIBUTE
                : node.kind() == SkillTreeNode.Kind.PERK && node.branch().equals(category)).toList();
    }

    public static Row row(CharacterTreeView tree, SkillTreeNode node) {
        int rank = tree.ranks().rank(node.id());
        boolean maximum = rank == node.maxRank();
        // At maximum rank both the cost and the requirement are 0.
        int nextCost = maximum ? 0 : node.costToReach(rank + 1);
        int required = maximum ? 0 : node.minimumAttributeRank(rank + 1);
        // Checks run in a fixed order and the first match wins: maximum rank, node or tree not
        // purchasable, attribute prerequisite, then points. For example, a node that needs
        // attribute rank 3 while the attribute is at 2 reports PREREQUISITE_UNMET even when points
        // are also short.
        Block block = maximum ? Block.MAXIMUM_RANK : !node.purchasable() || !tree.purchasable(node.id())
                ? Block.CONSUMER_UNAVAILABLE
                : required > 0 && tree.ranks().rank(node.requiredAttributeId()) < required
                ? Block.PREREQUISITE_UNMET : tree.ledger().availableLevelPoints() < nextCost
                ? Block.INSUFFICIENT_POINTS : Block.NONE;
        return new Row(node, rank, nextCost, required, block);
    }

    public static String nameKey(SkillTreeNode node) {
        // Drops everything up to the first colon. An id with no colon is kept whole, because
        // indexOf returns -1 and the substring starts at 0.
        return "skill_tree.b7_skills." + node.id().substring(node.id().indexOf(':') + 1) + ".name";
    }

    public static String descriptionKey(SkillTreeNode node) {
        return "skill_tree.b7_skills." + node.id().substring(node.id().indexOf(':') + 1) + ".description";
    }

    /** Geometry of the skill screen. */
    public record Layout(int width, int height, int rows, boolean usable) {
        /**
         * Uses the same panel size rules as the overview layout but reserves 158 pixels, so at
         * height 360 the list holds (360-158)/24 = 8 rows.
         */
        public static Layout fit(int screenWidth, int screenHeight) {
            int width = Math.max(1, Math.min(600, screenWidth - 12));
            int height = Math.max(1, Math.min(360, screenHeight - 12));
            boolean usable = width >= 288 && height >= 208;
            return new Layout(width, height, usable ? Math.max(1, (height - 158) / 24) : 0, usable);
        }

        public int pages(int rowCount) {
            // Uses ceiling division. An empty list or an unusable layout gives one page, so page
            // always has a valid index 0.
            return usable && rowCount > 0 ? (rowCount + rows - 1) / rows : 1;
        }

        public int page(int requested, int rowCount) {
            return Math.max(0, Math.min(pages(rowCount) - 1, requested));
        }
    }
}
