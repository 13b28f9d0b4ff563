/*
 * Holds a character's crafting ledger, either UNTRACKED or ACTIVE with an Active window of open
 * jobs. Active records owner revisions, its own revision, the issued and closed job sequence
 * bounds, one unit counter per Family and the ordered open jobs, and its constructor checks that
 * these numbers could arise from recorded transitions. Each Job pairs fixed Terms with a Phase and
 * an optional Attempt whose agreement its constructor enforces. validateLedger compares the window
 * with a CharacterProgressionData revision, and RecipeProfile resolves versioned recipe ids to a
 * family, base XP and output count.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.pathweaver.progression.CharacterProgressionData;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Ordered, unit-bounded craft job ledger. */
public record CharacterCraftData(int schema, Mode mode, Optional<Active> active) {
    public static final int SCHEMA = 2;
    public static final long MAX_COUNT = Integer.MAX_VALUE;
    public static final int MAX_JOBS = 64, MAX_UNITS = 64;

    public CharacterCraftData {
        Objects.requireNonNull(mode); Objects.requireNonNull(active);
        // ACTIVE and a present Active window imply each other.
        if (schema != SCHEMA || (mode == Mode.ACTIVE) != active.isPresent()) throw new IllegalArgumentException("Invalid craft domain");
    }

    public static CharacterCraftData untracked() { return new CharacterCraftData(SCHEMA, Mode.UNTRACKED, Optional.empty()); }
    public static CharacterCraftData tracked(Active value) { return new CharacterCraftData(SCHEMA, Mode.ACTIVE, Optional.of(value)); }

    public void validateLedger(CharacterProgressionData progression) {
        active.ifPresent(value -> {
            // The window cannot refer to an owner revision the progression has not reached, and a
            // job that can still progress is rejected once the progression revision is already
            // Long.MAX_VALUE.
            if (value.lastOwnerRevision() > progression.revision() || progression.revision() == Long.MAX_VALUE && value.hasProgressableJob())
                throw new IllegalArgumentException("Craft evidence disagrees with owner revision");
        });
    }

    public enum Mode { UNTRACKED, ACTIVE }
    /**
     * Counters are indexed by ordinal, so the declaration order fixes which counter each family
     * owns.
     */
    public enum Family { GLUE("minecraft:slime_ball"), GUNPOWDER("minecraft:gunpowder"), ACID("b7_butcher:sulfuric_acid"),
        STEEL("b7_survival:forged_steel"), LOCKPICK("b7_survival:lockpick");
        private final String id; Family(String id) { this.id = id; } public String id() { return id; }
        /**
         * Linear search over the output item ids; an unknown id throws.
         */
        public static Family require(String id) { for (Family v : values()) if (v.id.equals(id)) return v; throw new IllegalArgumentException("Unsupported craft output"); }
    }

    public enum RecipeProfile {
        GLUE_BONES("chemistry/glue_from_bones", Family.GLUE, 12, 1),
        GLUE_FAT("chemistry/glue_from_fat", Family.GLUE, 12, 1),
        POWDER_BASIC("chemistry/gunpowder_basic", Family.GUNPOWDER, 18, 1),
        POWDER_DUST("chemistry/gunpowder_sulfur_dust", Family.GUNPOWDER, 12, 2),
        POWDER_SALT("chemistry/gunpowder_sulfur_salt", Family.GUNPOWDER, 9, 3),
        ACID("chemistry/sulfuric_acid", Family.ACID, 9, 1),
        STEEL_IRON("forge/forged_steel_from_iron", Family.STEEL, 9, 1),
        STEEL_NUGGETS("forge/forged_steel_from_nuggets", Family.STEEL, 12, 1),
        STEEL_STEELLIUM("forge/forged_steel_from_steellium", Family.STEEL, 6, 2),
        LOCKPICK("lockpick", Family.LOCKPICK, 6, 1);
        public static final int VERSION = 1;
        private final String recipeId; private final Family family; private final int baseXp, outputCount;
        RecipeProfile(String path, Family family, int baseXp, int outputCount) {
            // Every recipe id is the given path under the b7_survival namespace.
            this.recipeId = "b7_survival:" + path; this.family = family; this.baseXp = baseXp; this.outputCount = outputCount;
        }
        public String recipeId() { return recipeId; } public Family family() { return family; }
        public int baseXp() { return baseXp; } public int outputCount() { return outputCount; }
        /**
         * Lookup requires both the current VERSION and an exact recipe id; either mismatch throws
         * the same error.
         */
        public static RecipeProfile require(int version, String id) {
            if (version != VERSION) throw new IllegalArgumentException("Unsupported craft recipe profile");
            for (RecipeProfile value : values()) if (value.recipeId.equals(id)) return value;
            throw new IllegalArgumentException("Unsupported craft recipe profile");
        }
    }
    public enum Phase { PAYMENT_PENDING, READY, APPLYING, CANCELLING, HOLD, COMPLETED, CANCELLED, ABORTED }
    public enum AttemptKind { UNIT, CANCEL }
    public record Attempt(UUID id, long startedRevision, int unit, AttemptKind kind) { public Attempt {
        Objects.requireNonNull(id); Objects.requireNonNull(kind); if (startedRevision < 1 || unit < 0 || unit >= MAX_UNITS) throw new IllegalArgumentException("Invalid craft attempt"); } }
    public record Terms(UUID jobId, UUID stationId, String dimension, long position, RecipeProfile profile,
            int units, String inputsDigest, String outputDigest) {
        public Terms {
            Objects.requireNonNull(jobId); Objects.requireNonNull(stationId); Objects.requireNonNull(profile);
            // Dimension must be a namespaced identifier, and both digests must be 64 lowercase hex
            // characters.
            identifier(dimension); digest(inputsDigest); digest(outputDigest);
            if (units < 1 || units > MAX_UNITS) throw new IllegalArgumentException("Invalid job unit count");
        }
    }
    public record Job(long sequence, Terms terms, int completedUnits, Phase phase, Optional<Attempt> attempt) {
        public Job {
            Objects.requireNonNull(terms); Objects.requireNonNull(phase); Objects.requireNonNull(attempt);
            if (sequence < 1 || completedUnits < 0 || completedUnits > terms.units())
                throw new IllegalArgumentException("Invalid job progress");
            // COMPLETED holds exactly when every unit is done.
            if ((phase == Phase.COMPLETED) != (completedUnits == terms.units()))
                throw new IllegalArgumentException("Completion disagrees with unit count");
            if ((phase == Phase.PAYMENT_PENDING || phase == Phase.ABORTED) && completedUnits != 0)
                throw new IllegalArgumentException("Unpaid job has completed units");
            // APPLYING must carry a UNIT attempt and CANCELLING a CANCEL attempt, each aimed at
            // the next unit, which is numbered completedUnits.
            if (phase == Phase.APPLYING || phase == Phase.CANCELLING) {
                Attempt value = attempt.orElseThrow(() -> new IllegalArgumentException("Missing attempt"));
                if (value.unit() != completedUnits || value.kind() != (phase == Phase.APPLYING ? AttemptKind.UNIT : AttemptKind.CANCEL))
                    throw new IllegalArgumentException("Attempt does not match job phase");
            } else if (phase != Phase.HOLD && attempt.isPresent()) throw new IllegalArgumentException("Unexpected attempt outside guarded phase");
            // Any kept attempt, including one in HOLD, must still point at the current unit.
            attempt.ifPresent(value -> { if (value.unit() != completedUnits) throw new IllegalArgumentException("Held attempt changed unit"); });
        }
        public boolean terminal() { return phase == Phase.COMPLETED || phase == Phase.CANCELLED || phase == Phase.ABORTED; }
        /**
         * Changes only phase and attempt; the constructor rechecks the combination.
         */
        public Job state(Phase nextPhase, Optional<Attempt> nextAttempt) { return new Job(sequence, terms, completedUnits, nextPhase, nextAttempt); }
    }
    public record Active(UUID player, UUID epoch, long enrolledOwnerRevision, long lastOwnerRevision, long revision,
            long issuedThrough, long closedThrough, List<Long> counters, List<Job> jobs) {
        public Active {
            Objects.requireNonNull(player); Objects.requireNonNull(epoch); counters = List.copyOf(counters); jobs = List.copyOf(jobs);
            // Each craft revision after the first needs a distinct owner revision, so enrolled 5
            // and last 9 allow revision up to 5. The open window holds exactly issuedThrough -
            // closedThrough jobs, at most MAX_JOBS.
            if (enrolledOwnerRevision < 1 || lastOwnerRevision < enrolledOwnerRevision || revision < 1 || revision - 1 > lastOwnerRevision - enrolledOwnerRevision
                    || closedThrough < 0 || issuedThrough < closedThrough || issuedThrough - closedThrough > MAX_JOBS || jobs.size() != issuedThrough - closedThrough
                    || counters.size() != Family.values().length) throw new IllegalArgumentException("Invalid craft window or revision");
            for (long count : counters) if (count < 0 || count > MAX_COUNT) throw new IllegalArgumentException("Invalid craft counter");
            // Each counter is at most Integer.MAX_VALUE, so summing the five cannot overflow a
            // long.
            long counted = 0; for (long count : counters) counted += count;
            // Every issued job and every counted unit took a revision, and one job covers at most
            // 64 units, so 65 counted units need at least (65 + 63) / 64 = 2 issued jobs.
            if (issuedThrough > revision - 1 || counted > revision - 1 || (counted + MAX_JOBS - 1) / MAX_JOBS > issuedThrough)
                throw new IllegalArgumentException("Counters or jobs exceed recorded transitions");
            // expected starts at closedThrough, so open jobs must be numbered closedThrough + 1, +
            // 2 and so on without gaps, and ids rejects a repeated job id.
            long[] completed = new long[Family.values().length]; var ids = new HashSet<UUID>(); long expected = closedThrough;
            for (Job job : jobs) {
                completed[job.terms().profile().family().ordinal()] += job.completedUnits();
                if (job.sequence() != ++expected || !ids.add(job.terms().jobId())) throw new IllegalArgumentException("Duplicate, missing or unordered job");
                job.attempt().ifPresent(value -> { if (value.startedRevision() > revision) throw new IllegalArgumentException("Attempt from future revision"); });
                // Once revision is Long.MAX_VALUE no job may remain able to progress; only
                // terminal or HOLD jobs are allowed.
                if (revision == Long.MAX_VALUE && !job.terminal() && job.phase() != Phase.HOLD)
                    throw new IllegalArgumentException("Unfinishable craft at exhausted revision");
            }
            for (Family family : Family.values()) if (completed[family.ordinal()] > counters.get(family.ordinal()))
                throw new IllegalArgumentException("Open window exceeds family counter");
            // Units not explained by open jobs must fit in the closed jobs at 64 each: 130
            // remaining units need closedThrough of at least 3.
            long remaining = 0; for (Family family : Family.values()) remaining += counters.get(family.ordinal()) - completed[family.ordinal()];
            if ((remaining + MAX_JOBS - 1) / MAX_JOBS > closedThrough)
                throw new IllegalArgumentException("Counters exceed completed open units and closed-job capacity");
            // At most one job may be mid-attempt at a time.
            if (jobs.stream().filter(job -> job.phase() == Phase.APPLYING || job.phase() == Phase.CANCELLING).count() > 1)
                throw new IllegalArgumentException("More than one physical craft attempt");
            // The oldest open job must not be terminal; a terminal head counts as an uncompacted
            // window.
            if (!jobs.isEmpty() && jobs.getFirst().terminal()) throw new IllegalArgumentException("Uncompacted craft frontier");
            // The first revision is enrollment itself, so it must start with no jobs and zero
            // counters.
            if (revision == 1 && (issuedThrough != 0 || closedThrough != 0 || counters.stream().anyMatch(count -> count != 0)))
                throw new IllegalArgumentException("Enrollment cannot invent past production");
        }
        public long count(Family family) { return counters.get(Objects.requireNonNull(family).ordinal()); }
        public boolean hasProgressableJob() { return jobs.stream().anyMatch(job -> !job.terminal() && job.phase() != Phase.HOLD); }
        /**
         * Sequences outside (closedThrough, issuedThrough] give empty. Otherwise the list index is
         * sequence - closedThrough - 1, so closedThrough 10 and sequence 12 give index 1.
         */
        public Optional<Job> job(long sequence) { return sequence <= closedThrough || sequence > issuedThrough ? Optional.empty() : Optional.of(jobs.get((int) (sequence - closedThrough - 1))); }
    }
    /**
     * Rejects null, anything over 128 characters, and anything not shaped namespace:path in
     * lowercase letters, digits and _ . - (the path also allows /).
     */
    static void identifier(String value) { if (value == null || value.length() > 128 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid canonical identifier"); }
    /**
     * Accepts exactly 64 lowercase hexadecimal characters; null throws IllegalArgumentException
     * rather than a NullPointerException.
     */
    static void digest(String value) { if (value == null || !value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid digest"); }
}
