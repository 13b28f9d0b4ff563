// Stand-in for the sibling mod b7_core's CharacterSkillRanks: the shared role table and rank snapshots.
package de.ixvenia.dtccore.api.skill;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class CharacterSkillRanks {
    private CharacterSkillRanks() {
    }

    /** The shared skill roles in catalog order; attributes run 1..10, perks 0..max. */
    public enum Role {
        AWARENESS(1, 10), POWER(1, 10), RESILIENCE(1, 10), COORDINATION(1, 10), INGENUITY(1, 10),
        MEASURED_SHOT(0, 5), BLAST_HANDLING(0, 5), LONG_REACH(0, 5), PRECISE_RHYTHM(0, 5), TRAP_AWARENESS(0, 5),
        TRAIL_READING(0, 5), ARMOR_GAPS(0, 5), BURIED_CLUES(0, 5), CAREFUL_STRIPPING(0, 5), FIELD_FORESIGHT(0, 5),
        CLOSE_FORCE(0, 5), FIRM_SWING(0, 5), HEAVY_IMPACT(0, 5), SWEEPING_BLOW(0, 5), DRIVEN_RHYTHM(0, 5),
        LOAD_BALANCE(0, 5), POWER_RESERVE(0, 5), TOOL_DRIVE(0, 5), RESOURCE_RECOVERY(0, 5), SCRAP_PROSPECTING(0, 5),
        BARE_HANDS(0, 5), SUSTAINED_FIRE(0, 5), ENDURING_RHYTHM(0, 5), CLEAN_DRESSING(0, 5), PAIN_CONTROL(0, 5),
        HARDY_RESERVE(0, 5), COMBAT_RECOVERY(0, 5), STEADY_HEALING(0, 5), MEASURED_NEEDS(0, 5), ENDURANCE_PACE(0, 5),
        DRAW_CONTROL(0, 5), COMPACT_FIRE(0, 5), CUTTING_WORK(0, 5), NIMBLE_RHYTHM(0, 5), MOVING_AIM(0, 5),
        MOVING_COVER(0, 5), ROUTE_FINDING(0, 5), QUICK_RECOVERY(0, 5), UNSEEN_OPENING(0, 5), QUIET_PRESENCE(0, 5),
        SHOCK_HANDLING(0, 5), REMOTE_SUPPORT(0, 5), TECHNICAL_RHYTHM(0, 5), FAIR_TERMS(0, 5), CONTRACT_SENSE(0, 5),
        TEAM_BACKING(0, 5), FIELD_MEDICINE(0, 5), WORKSHOP_METHOD(0, 5), VEHICLE_SERVICE(0, 5), PRACTICAL_INSIGHT(0, 5),
        LIGHT_GEAR_CARE(0, 4), MEDIUM_GEAR_CARE(0, 4), HEAVY_GEAR_CARE(0, 4), MEAL_PREPARATION(0, 3),
        CROP_PRACTICE(0, 3), LOCK_HANDLING(0, 3), SEARCH_METHOD(0, 5);

        private static final Map<String, Role> BY_ID = new HashMap<>();

        static {
            for (Role role : values()) {
                BY_ID.put(role.id, role);
            }
        }

        private final String id;
        private final int baselineRank;
        private final int maxRank;

        Role(int baselineRank, int maxRank) {
            this.id = "b7_skills:" + name().toLowerCase(java.util.Locale.ROOT);
            this.baselineRank = baselineRank;
            this.maxRank = maxRank;
        }

        public String id() {
            return id;
        }

        public int baselineRank() {
            return baselineRank;
        }

        public int maxRank() {
            return maxRank;
        }

        public static Optional<Role> fromId(String id) {
            return id == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(id));
        }
    }

    /** Checks and freezes a complete rank map: every role present, each rank within its bounds. */
    static Map<Role, Integer> completeRanks(Map<Role, Integer> ranks) {
        Objects.requireNonNull(ranks, "ranks");
        EnumMap<Role, Integer> copy = new EnumMap<>(Role.class);
        for (Map.Entry<Role, Integer> entry : ranks.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new IllegalArgumentException("Null role or rank");
            }
            copy.put(entry.getKey(), entry.getValue());
        }
        if (copy.size() != Role.values().length) {
            throw new IllegalArgumentException("Rank map must cover every role");
        }
        for (Role role : Role.values()) {
            int rank = copy.get(role);
            if (rank < role.baselineRank() || rank > role.maxRank()) {
                throw new IllegalArgumentException("Rank out of range for " + role.id() + ": " + rank);
            }
        }
        return Collections.unmodifiableMap(copy);
    }

    static void requireCatalog(String catalogId, int catalogVersion) {
        if (catalogId == null || catalogId.isBlank() || catalogVersion < 1) {
            throw new IllegalArgumentException("Invalid skill catalog");
        }
    }

    /** One owner's complete rank table at an owner revision; compared by value. */
    public record Snapshot(String catalogId, int catalogVersion, long ownerRevision, Map<Role, Integer> ranks) {
        public Snapshot {
            requireCatalog(catalogId, catalogVersion);
            if (ownerRevision < 0) {
                throw new IllegalArgumentException("Negative owner revision");
            }
            ranks = completeRanks(ranks);
        }

        public int rank(Role role) {
            return ranks.get(Objects.requireNonNull(role));
        }
    }
}
