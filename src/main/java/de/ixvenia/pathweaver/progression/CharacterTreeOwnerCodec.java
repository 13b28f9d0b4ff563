/*
 * Converts the skill-tree owner record to and from an NBT compound, and on decode rejects anything
 * that does not match the exact shape that encode writes. encode always emits schema 3, the fixed
 * catalog ID, an empty tree_undo, and the mission_xp, activity and craft_xp sections. decode also
 * accepts tags that lack activity, or lack both activity and craft_xp, and fills those sections
 * with untracked values. Every read goes through the checkers compound, text, uuid, integer and
 * keys, which throw IllegalArgumentException on a wrong type, an out-of-range value or an
 * unexpected key set. An embedded schema-2 owner is bounded by boundArchive before
 * CharacterOwnerCodec decodes it.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeInvestment;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;
import de.ixvenia.pathweaver.progression.tree.SkillTreeRanks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

final class CharacterTreeOwnerCodec {
    /**
     * Top-level keys that every schema-3 owner must have; decode accepts exactly this set, this
     * set plus activity, or this set plus activity and craft_xp, and nothing else.
     */
    private static final Set<String> KEYS = Set.of(
        "owner_schema",
        "catalog_id",
        "catalog_version",
        "ledger",
        "ranks",
        "rank_payments",
        "origin",
        "legacy_archive",
        "last_award",
        "tree_undo",
        "mission_xp"
    );
    /**
     * Exact key set of a ledger compound, used both for the schema-3 owner and for the archived
     * schema-2 owner.
     */
    private static final Set<String> LEDGER_KEYS = Set.of(
        "schema_version",
        "lifetime_xp",
        "spent_level_points",
        "revision"
    );
    /**
     * Exact key set of each entry in the rank_payments list.
     */
    private static final Set<String> PAYMENT_KEYS = Set.of(
        "catalog_version",
        "node_id",
        "target_rank",
        "paid_points",
        "purchase_revision",
        "receipt_id"
    );
    /**
     * Key set of an archived schema-2 owner; boundArchive also accepts this set with mission_xp
     * added.
     */
    private static final Set<String> ARCHIVE_OWNER_KEYS = Set.of(
        "owner_schema",
        "ledger",
        "ranks",
        "paid_ranks",
        "legacy_active",
        "legacy_receipt",
        "point_receipt",
        "last_award"
    );

    private CharacterTreeOwnerCodec() {
    }

    static CompoundTag encode(CharacterTreeOwnerData state) {
        CompoundTag owner = new CompoundTag();
        // decode demands exactly these schema and catalog values, so changing them here without
        // changing decode makes every written tag unreadable.
        owner.putInt("owner_schema", CharacterTreeOwnerData.SCHEMA_VERSION);
        owner.putString("catalog_id", SkillTreeCatalog.CATALOG_ID);
        owner.putInt("catalog_version", state.investment().catalogVersion());
        owner.put("ledger", ledgerTag(state.ledger()));
        CompoundTag ranks = new CompoundTag();
        // A rank is written for every catalog node, including nodes still at baseline, because
        // decode reads one entry per catalog node and requires exactly 62 entries.
        for (SkillTreeNode node : SkillTreeCatalog.nodes()) {
            ranks.putInt(node.id(), state.investment().ranks().rank(node.id()));
        }
        owner.put("ranks", ranks);
        ListTag payments = new ListTag();
        for (SkillTreeInvestment.RankPayment payment : state.investment().payments()) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("catalog_version", payment.catalogVersion());
            tag.putString("node_id", payment.nodeId());
            tag.putInt("target_rank", payment.targetRank());
            tag.putInt("paid_points", payment.paidPoints());
            tag.putLong("purchase_revision", payment.purchaseRevision());
            tag.putString("receipt_id", payment.receiptId().toString());
            // Inserting at the current size appends, so the list keeps purchase order. decode
            // rebuilds payments in that same order, and aggregate in the purchase policy compares
            // the older payments as an ordered prefix.
            payments.add(payments.size(), tag);
        }
        owner.put("rank_payments", payments);

        CharacterTreeOwnerData.Origin origin = state.origin();
        CompoundTag originTag = new CompoundTag();
        originTag.putString("kind", origin.kind().name());
        originTag.putInt("target_schema", CharacterTreeOwnerData.SCHEMA_VERSION);
        originTag.putLong("installed_revision", origin.installedRevision());
        // Only a SCHEMA2_RELEASE origin carries source fields. A NEW_CHARACTER origin gets just
        // kind, target_schema and installed_revision, which matches the two key sets that origin()
        // accepts.
        if (origin.kind() == CharacterTreeOwnerData.OriginKind.SCHEMA2_RELEASE) {
            originTag.putInt("source_schema", CharacterOwnerData.SCHEMA_VERSION);
            originTag.putLong("source_revision", origin.sourceRevision());
            originTag.putInt("released_level_points", origin.releasedLevelPoints());
            originTag.putString("source_digest", origin.sourceDigest());
        }
        owner.put("origin", originTag);

        // The archive compound is always written, left empty when there is no legacy owner; decode
        // treats an empty compound as no archive.
        CompoundTag archiveRoot = new CompoundTag();
        state.legacyArchive()
            .ifPresent(archive -> archiveRoot.put("owner_schema2", CharacterOwnerCodec.encode(archive.owner())));
        owner.put("legacy_archive", archiveRoot);
        owner.put("last_award", awardTag(state.lastAward()));
        // tree_undo is always written empty, and decode rejects a non-empty one.
        owner.put("tree_undo", new CompoundTag());
        owner.put("mission_xp", CharacterMissionBookCodec.encode(state.missionXp()));
        owner.put("activity", CharacterActivityCodec.encode(state.activity()));
        owner.put("craft_xp", CharacterCraftCodec.encode(state.craftXp()));
        return owner;
    }

    static CharacterTreeOwnerData decode(CompoundTag owner) {
        // Builds the two extended key sets. Because whole sets are compared, one missing or extra
        // key, such as a stray "notes" entry, fails the entire decode.
        Set<String> mission = new HashSet<>(KEYS);
        mission.add("activity");
        Set<String> activityAndCraft = new HashSet<>(mission);
        activityAndCraft.add("craft_xp");
        if (!owner.keySet().equals(KEYS) && !owner.keySet().equals(mission)
                && !owner.keySet().equals(activityAndCraft)) {
            throw new IllegalArgumentException("Missing or unknown schema-3 fields");
        }
        integer(owner, "owner_schema", CharacterTreeOwnerData.SCHEMA_VERSION, CharacterTreeOwnerData.SCHEMA_VERSION);
        if (!SkillTreeCatalog.CATALOG_ID.equals(text(owner, "catalog_id", 64))) {
            throw new IllegalArgumentException("Unsupported catalog ID");
        }
        // Only catalog version 1 is accepted, even though encode writes whatever version the state
        // holds.
        int catalogVersion = (int) integer(owner, "catalog_version", SkillTreeCatalog.VERSION, SkillTreeCatalog.VERSION);
        CharacterProgressionData ledger = ledger(compound(owner, "ledger"));
        CompoundTag rankTag = compound(owner, "ranks");
        // The size check catches an extra rank key for a node the catalog does not list. The loop
        // then requires each catalog node's key to be present, with a value between that node's
        // baseline rank and maximum rank.
        if (rankTag.size() != SkillTreeCatalog.NODE_COUNT) {
            throw new IllegalArgumentException("Wrong rank count");
        }
        List<Integer> ranks = new ArrayList<>(SkillTreeCatalog.NODE_COUNT);
        for (SkillTreeNode node : SkillTreeCatalog.nodes()) {
            ranks.add((int) integer(rankTag, node.id(), node.baselineRank(), node.maxRank()));
        }
        SkillTreeRanks investedRanks = new SkillTreeRanks(ranks);

        // The pattern check also rejects a missing entry, because get then returns null and null
        // is not a ListTag. The list is capped at 321 entries before any element is read.
        if (!(owner.get("rank_payments") instanceof ListTag paymentsTag) || paymentsTag.size() > SkillTreeInvestment.MAX_ACTIVE_PAYMENTS) {
            throw new IllegalArgumentException("Invalid payment list");
        }
        List<SkillTreeInvestment.RankPayment> payments = new ArrayList<>(paymentsTag.size());
        for (int index = 0; index < paymentsTag.size(); index++) {
            if (!(paymentsTag.get(index) instanceof CompoundTag tag)) {
                throw new IllegalArgumentException("Payment must be a compound");
            }
            keys(tag, PAYMENT_KEYS);
            int paymentCatalog = (int) integer(tag, "catalog_version", SkillTreeCatalog.VERSION, SkillTreeCatalog.VERSION);
            String nodeId = text(tag, "node_id", 64);
            // The payment's node must resolve in the catalog, and its bounds then limit
            // target_rank: a node with baseline 0 and maximum 3 accepts target ranks 1 to 3.
            SkillTreeNode node = SkillTreeCatalog.require(nodeId);
            payments.add(new SkillTreeInvestment.RankPayment(
                paymentCatalog,
                nodeId,
                (int) integer(tag, "target_rank", node.baselineRank() + 1, node.maxRank()),
                (int) integer(tag, "paid_points", 1, 3),
                integer(tag, "purchase_revision", 1, Long.MAX_VALUE),
                uuid(tag, "receipt_id")
            ));
        }
        // Ranks and payments are checked only field by field above; nothing in this method
        // compares the payments against the ranks or the ledger.
        SkillTreeInvestment investment = new SkillTreeInvestment(catalogVersion, ledger, investedRanks, payments);
        CharacterTreeOwnerData.Origin origin = origin(compound(owner, "origin"));
        CompoundTag archive = compound(owner, "legacy_archive");
        Optional<CharacterTreeOwnerData.LegacyArchive> legacyArchive = Optional.empty();
        // An empty compound means no archive. Otherwise it must hold only owner_schema2, which
        // boundArchive bounds before the full schema-2 decode runs.
        if (!archive.isEmpty()) {
            keys(archive, Set.of("owner_schema2"));
            CompoundTag legacy = compound(archive, "owner_schema2");
            boundArchive(legacy);
            legacyArchive = Optional.of(new CharacterTreeOwnerData.LegacyArchive(CharacterOwnerCodec.decode(legacy)));
        }
        Optional<CharacterOwnerData.AwardReceipt> award = award(compound(owner, "last_award"));
        if (!compound(owner, "tree_undo").isEmpty()) {
            throw new IllegalArgumentException("Tree undo is not prepared");
        }
        CharacterTreeOwnerData.MissionXpState missionXp = CharacterMissionBookCodec.decode(
            compound(owner, "mission_xp")
        );
        // Older tags without activity or craft_xp decode to untracked values. The top-level key
        // check has already ensured that craft_xp never appears without activity.
        CharacterActivityData activity = owner.contains("activity")
            ? CharacterActivityCodec.decode(compound(owner, "activity"))
            : CharacterActivityData.untracked();
        CharacterCraftData craftXp = owner.contains("craft_xp")
            ? CharacterCraftCodec.decode(compound(owner, "craft_xp"))
            : CharacterCraftData.untracked();
        return new CharacterTreeOwnerData(
            investment,
            origin,
            legacyArchive,
            award,
            missionXp,
            activity,
            craftXp
        );
    }

    /**
     * Reads the origin compound and chooses the accepted key set by kind. NEW_CHARACTER must have
     * installed_revision exactly 0. SCHEMA2_RELEASE needs installed_revision of at least 1,
     * source_revision at most Long.MAX_VALUE - 1, released_level_points from 0 to 299 and a
     * printable digest of up to 64 characters. Any other kind, such as a misspelt "NEW_CHARCTER",
     * is rejected.
     */
    private static CharacterTreeOwnerData.Origin origin(CompoundTag tag) {
        String kind = text(tag, "kind", 32);
        if (kind.equals("NEW_CHARACTER")) {
            keys(tag, Set.of("kind", "target_schema", "installed_revision"));
            integer(tag, "target_schema", CharacterTreeOwnerData.SCHEMA_VERSION, CharacterTreeOwnerData.SCHEMA_VERSION);
            integer(tag, "installed_revision", 0, 0);
            return CharacterTreeOwnerData.Origin.newCharacter();
        }
        if (!kind.equals("SCHEMA2_RELEASE")) {
            throw new IllegalArgumentException("Unsupported origin");
        }
        keys(
            tag,
            Set.of(
                "kind",
                "source_schema",
                "target_schema",
                "source_revision",
                "installed_revision",
                "released_level_points",
                "source_digest"
            )
        );
        integer(tag, "source_schema", CharacterOwnerData.SCHEMA_VERSION, CharacterOwnerData.SCHEMA_VERSION);
        integer(tag, "target_schema", CharacterTreeOwnerData.SCHEMA_VERSION, CharacterTreeOwnerData.SCHEMA_VERSION);
        return new CharacterTreeOwnerData.Origin(
            CharacterTreeOwnerData.OriginKind.SCHEMA2_RELEASE,
            integer(tag, "source_revision", 0, Long.MAX_VALUE - 1L),
            integer(tag, "installed_revision", 1, Long.MAX_VALUE),
            (int) integer(tag, "released_level_points", 0, 299),
            text(tag, "source_digest", 64)
        );
    }

    /**
     * Checks the shape and bounds of an archived schema-2 owner without keeping any result, so
     * that CharacterOwnerCodec.decode only sees input within these limits. The optional mission_xp
     * section is decoded only to validate it, and the result is dropped.
     */
    private static void boundArchive(CompoundTag owner) {
        Set<String> withMission = new HashSet<>(ARCHIVE_OWNER_KEYS);
        withMission.add("mission_xp");
        if (!owner.keySet().equals(ARCHIVE_OWNER_KEYS) && !owner.keySet().equals(withMission)) {
            throw new IllegalArgumentException("Unknown or missing archived owner fields");
        }
        if (owner.contains("mission_xp")) {
            CharacterMissionBookCodec.decode(compound(owner, "mission_xp"));
        }
        integer(owner, "owner_schema", CharacterOwnerData.SCHEMA_VERSION, CharacterOwnerData.SCHEMA_VERSION);
        ledger(compound(owner, "ledger"));
        for (String field : new String[] {"ranks", "paid_ranks"}) {
            CompoundTag ranks = compound(owner, field);
            if (ranks.size() > 15) {
                throw new IllegalArgumentException("Too many legacy ranks");
            }
            // Each rank key must be at most 64 characters and must equal the canonical id of the
            // Skill it resolves to. An id that Skill.byId cannot resolve ends in
            // NoSuchElementException from orElseThrow, not IllegalArgumentException. Each value
            // must lie between 1 and that skill's maximum level.
            for (String key : ranks.keySet()) {
                if (key.length() > 64) {
                    throw new IllegalArgumentException("Legacy ID too long");
                }
                Skill skill = Skill.byId(key).orElseThrow();
                if (!skill.id().equals(key)) {
                    throw new IllegalArgumentException("Noncanonical legacy ID");
                }
                integer(ranks, key, 1, skill.maxLevel());
            }
        }
        integer(owner, "legacy_active", 0, 1);
        // Both receipt compounds are optional: an empty one means no receipt, and otherwise every
        // listed key must be present and within range.
        CompoundTag receipt = compound(owner, "legacy_receipt");
        if (!receipt.isEmpty()) {
            keys(receipt, Set.of("id", "skill", "previous", "paid", "refundable"));
            uuid(receipt, "id");
            text(receipt, "skill", 64);
            integer(receipt, "previous", 0, 100);
            integer(receipt, "paid", 0, Integer.MAX_VALUE);
            integer(receipt, "refundable", 0, 1);
        }
        CompoundTag pointReceipt = compound(owner, "point_receipt");
        if (!pointReceipt.isEmpty()) {
            keys(pointReceipt, Set.of("id", "skill", "previous", "refundable"));
            uuid(pointReceipt, "id");
            text(pointReceipt, "skill", 64);
            integer(pointReceipt, "previous", 0, 100);
            integer(pointReceipt, "refundable", 0, 1);
        }
        award(compound(owner, "last_award"));
    }

    /**
     * Decodes a ledger with exact keys: schema version 1, lifetime XP up to
     * LevelProgressionRules.MAX_LIFETIME_XP, spent level points from 0 to 299 and a non-negative
     * revision.
     */
    private static CharacterProgressionData ledger(CompoundTag tag) {
        keys(tag, LEDGER_KEYS);
        return new CharacterProgressionData(
            (int) integer(tag, "schema_version", CharacterProgressionData.SCHEMA_VERSION, CharacterProgressionData.SCHEMA_VERSION),
            integer(tag, "lifetime_xp", 0, LevelProgressionRules.MAX_LIFETIME_XP),
            (int) integer(tag, "spent_level_points", 0, 299),
            integer(tag, "revision", 0, Long.MAX_VALUE)
        );
    }

    private static CompoundTag ledgerTag(CharacterProgressionData ledger) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema_version", ledger.schemaVersion());
        tag.putLong("lifetime_xp", ledger.lifetimeXp());
        tag.putInt("spent_level_points", ledger.spentLevelPoints());
        tag.putLong("revision", ledger.revision());
        return tag;
    }

    /**
     * An empty compound stands for no receipt, matching awardTag, which leaves the tag empty when
     * the Optional is empty. The kind is resolved with Enum.valueOf, which throws
     * IllegalArgumentException for a name the enum lacks.
     */
    private static Optional<CharacterOwnerData.AwardReceipt> award(CompoundTag tag) {
        if (tag.isEmpty()) {
            return Optional.empty();
        }
        keys(tag, Set.of("kind", "id", "base", "revision"));
        return Optional.of(
            new CharacterOwnerData.AwardReceipt(
                CharacterOwnerData.AwardKind.valueOf(text(tag, "kind", 32)),
                uuid(tag, "id"),
                integer(tag, "base", 1, CharacterOwnerData.MAX_BASE_AWARD),
                integer(tag, "revision", 0, Long.MAX_VALUE)
            )
        );
    }

    private static CompoundTag awardTag(Optional<CharacterOwnerData.AwardReceipt> receipt) {
        CompoundTag tag = new CompoundTag();
        receipt.ifPresent(
            presentReceipt -> {
                tag.putString("kind", presentReceipt.kind().name());
                tag.putString("id", presentReceipt.id().toString());
                tag.putLong("base", presentReceipt.base());
                // The receipt's beforeRevision is stored under "revision", and award passes that
                // value back as the fourth constructor argument.
                tag.putLong("revision", presentReceipt.beforeRevision());
            }
        );
        return tag;
    }

    /**
     * Returns the child only when it is a compound; a missing key fails as well, because get then
     * returns null.
     */
    private static CompoundTag compound(CompoundTag parent, String key) {
        if (parent.get(key) instanceof CompoundTag child) {
            return child;
        }
        throw new IllegalArgumentException("Expected compound " + key);
    }

    /**
     * Accepts only non-empty strings of printable ASCII from '!' (33) to '~' (126), so spaces and
     * non-ASCII characters are rejected. For example, "a b" fails, while "field_paths" passes
     * under any limit of 11 or more.
     */
    private static String text(CompoundTag tag, String key, int maximumLength) {
        if (!(tag.get(key) instanceof StringTag stringTag)) {
            throw new IllegalArgumentException("Invalid bounded text " + key);
        }
        String value = stringTag.value();
        if (
            value.isEmpty()
                || value.length() > maximumLength
                || value.chars().anyMatch(c -> c < 33 || c > 126)
        ) {
            throw new IllegalArgumentException("Invalid bounded text " + key);
        }
        return value;
    }

    /**
     * Requires the canonical text of the UUID: parsing it and printing it again must give the same
     * string. An uppercase form is therefore rejected, because Java prints UUIDs back in
     * lowercase. A malformed string fails earlier, inside UUID.fromString, with
     * IllegalArgumentException.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        String text = text(tag, key, 36);
        UUID identifier = UUID.fromString(text);
        if (!identifier.toString().equals(text)) {
            throw new IllegalArgumentException("Noncanonical UUID");
        }
        return identifier;
    }

    /**
     * Bounds are inclusive, and a null from exactInteger is rejected like an out-of-range value.
     * Every caller that casts the result to int passes bounds that lie within int range, so the
     * cast cannot truncate.
     */
    private static long integer(CompoundTag tag, String key, long minimum, long maximum) {
        Long value = CharacterProgressionStorage.exactInteger(tag.get(key));
        if (value == null || value < minimum || value > maximum) {
            throw new IllegalArgumentException("Integer outside range " + key);
        }
        return value;
    }

    /**
     * Requires the tag's keys to equal the expected set exactly. The message mentions schema 3
     * even when this is used on archived schema-2 receipts.
     */
    private static void keys(CompoundTag tag, Set<String> expected) {
        if (tag.size() != expected.size() || !tag.keySet().equals(expected)) {
            throw new IllegalArgumentException("Missing or unknown schema-3 fields");
        }
    }
}
