/*
 * Converts CharacterCraftData to and from an NBT CompoundTag for storage. encode always writes
 * schema and mode and, only while tracking is active, the revision window, one counter per family
 * and one compound per open job. decode accepts schema 1 or 2 and is strict throughout: every
 * compound must hold exactly its expected key set, every integer must fall in a range, every
 * string must be nonempty visible ASCII, and UUIDs must be canonical. Any deviation throws
 * IllegalArgumentException instead of returning partial data. Schema 1 data is limited to four
 * counter families and a fixed set of recipe profiles.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterCraftData;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.Active;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.Attempt;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.AttemptKind;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.Family;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.Job;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.Phase;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.RecipeProfile;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData.Terms;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

final class CharacterCraftCodec {
    /**
     * Key sets that keys() must match exactly; an untracked tag may carry nothing beyond schema
     * and mode.
     */
    private static final Set<String> EMPTY_KEYS = Set.of("schema", "mode");
    private static final Set<String> ACTIVE_KEYS = Set.of(
        "schema", "mode", "player", "epoch", "enrolled_revision", "last_owner_revision",
        "revision", "issued_through", "closed_through", "counters", "jobs"
    );
    private static final Set<String> JOB_KEYS = Set.of(
        "sequence", "terms", "completed_units", "phase", "attempt"
    );
    private static final Set<String> TERMS_KEYS = Set.of(
        "job_id", "station_id", "dimension", "position", "profile_version", "recipe_id",
        "units", "inputs_digest", "output_digest"
    );
    /**
     * Counter families stored by schema 1, in the order decode reads them into the count list.
     */
    private static final List<Family> SCHEMA1_FAMILIES = List.of(
        Family.GLUE,
        Family.GUNPOWDER,
        Family.ACID,
        Family.STEEL
    );
    /**
     * The only recipe profiles a schema 1 job may reference; decode rejects any other profile in
     * schema 1 data.
     */
    private static final Set<RecipeProfile> SCHEMA1_PROFILES = Set.of(
        RecipeProfile.GLUE_BONES,
        RecipeProfile.GLUE_FAT,
        RecipeProfile.POWDER_BASIC,
        RecipeProfile.POWDER_DUST,
        RecipeProfile.POWDER_SALT,
        RecipeProfile.ACID,
        RecipeProfile.STEEL_IRON,
        RecipeProfile.STEEL_NUGGETS,
        RecipeProfile.STEEL_STEELLIUM
    );

    private CharacterCraftCodec() {}

    /**
     * For untracked data only schema and mode are written, which is exactly the EMPTY_KEYS set
     * decode expects for that mode.
     */
    static CompoundTag encode(CharacterCraftData data) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", data.schema());
        tag.putString("mode", data.mode().name());
        data.active().ifPresent(active -> {
            tag.putString("player", active.player().toString());
            tag.putString("epoch", active.epoch().toString());
            tag.putLong("enrolled_revision", active.enrolledOwnerRevision());
            tag.putLong("last_owner_revision", active.lastOwnerRevision());
            tag.putLong("revision", active.revision());
            tag.putLong("issued_through", active.issuedThrough());
            tag.putLong("closed_through", active.closedThrough());
            CompoundTag counters = new CompoundTag();
            // Writes a counter for every Family, keyed by its id, whatever value data.schema()
            // holds.
            for (Family family : Family.values()) counters.putLong(family.id(), active.count(family));
            tag.put("counters", counters);
            ListTag jobs = new ListTag();
            for (Job job : active.jobs()) {
                CompoundTag jobTag = new CompoundTag();
                jobTag.putLong("sequence", job.sequence());
                jobTag.putInt("completed_units", job.completedUnits());
                jobTag.putString("phase", job.phase().name());
                jobTag.put("terms", terms(job.terms()));
                CompoundTag attemptTag = new CompoundTag();
                // The attempt compound is always written and stays empty when there is no attempt,
                // so every job tag has all JOB_KEYS and decode reads an empty compound as no
                // attempt.
                job.attempt().ifPresent(attempt -> {
                    attemptTag.putString("id", attempt.id().toString());
                    attemptTag.putLong("revision", attempt.startedRevision());
                    attemptTag.putInt("unit", attempt.unit());
                    attemptTag.putString("kind", attempt.kind().name());
                });
                jobTag.put("attempt", attemptTag);
                // Appending at the current size keeps the jobs in the order active.jobs() returns
                // them.
                jobs.add(jobs.size(), jobTag);
            }
            tag.put("jobs", jobs);
        });
        return tag;
    }

    private static CompoundTag terms(Terms terms) {
        CompoundTag tag = new CompoundTag();
        tag.putString("job_id", terms.jobId().toString());
        tag.putString("station_id", terms.stationId().toString());
        tag.putString("dimension", terms.dimension());
        tag.putLong("position", terms.position());
        // Written as 1 for every job; decode accepts only the range 1 to 1 for this field.
        tag.putInt("profile_version", RecipeProfile.VERSION);
        tag.putString("recipe_id", terms.profile().recipeId());
        tag.putInt("units", terms.units());
        tag.putString("inputs_digest", terms.inputsDigest());
        tag.putString("output_digest", terms.outputDigest());
        return tag;
    }

    /**
     * Fields are read in dependency order because later bounds use earlier values:
     * last_owner_revision must be at least enrolled_revision, closed_through at most
     * issued_through, each job sequence at most issued_through, each attempt revision at most
     * revision, and completed_units at most that job's units.
     */
    static CharacterCraftData decode(CompoundTag tag) {
        int schema = (int) integer(tag, "schema", 1, CharacterCraftData.SCHEMA);
        // Mode.valueOf throws IllegalArgumentException for an unknown name, so a bad mode fails
        // the same way as the other checks.
        if (CharacterCraftData.Mode.valueOf(text(tag, "mode", 16)) == CharacterCraftData.Mode.UNTRACKED) {
            keys(tag, EMPTY_KEYS);
            return CharacterCraftData.untracked();
        }
        keys(tag, ACTIVE_KEYS);
        UUID player = uuid(tag, "player");
        UUID epoch = uuid(tag, "epoch");
        long enrolled = integer(tag, "enrolled_revision", 1, Long.MAX_VALUE);
        long lastOwner = integer(tag, "last_owner_revision", enrolled, Long.MAX_VALUE);
        long revision = integer(tag, "revision", 1, Long.MAX_VALUE);
        long issued = integer(tag, "issued_through", 0, Long.MAX_VALUE);
        long closed = integer(tag, "closed_through", 0, issued);
        // The open window is issued minus closed; with issued 70, closed 10 gives 60 and passes,
        // while closed 5 gives 65 and throws.
        if (issued - closed > CharacterCraftData.MAX_JOBS) {
            throw new IllegalArgumentException("Craft window too large");
        }
        CompoundTag counters = compound(tag, "counters");
        List<Family> families = schema == 1 ? SCHEMA1_FAMILIES : List.of(Family.values());
        // The counters compound must contain exactly the family ids of this schema, four for
        // schema 1 and every Family for schema 2.
        keys(counters, Set.copyOf(families.stream().map(Family::id).toList()));
        // Capacity covers every family even for schema 1, since one extra zero is appended there.
        ArrayList<Long> count = new ArrayList<>(Family.values().length);
        for (Family family : families) {
            // Counters are kept as long values but must lie between 0 and Integer.MAX_VALUE.
            count.add(integer(counters, family.id(), 0, Integer.MAX_VALUE));
        }
        // Schema 1 stored one family fewer; its missing counter starts at zero.
        if (schema == 1) count.add(0L);
        // The list must hold one compound per open job, so issued 12 and closed 9 require exactly
        // 3 job entries; a missing or non-list jobs value fails the same check.
        if (!(tag.get("jobs") instanceof ListTag jobTags)
                || jobTags.size() > CharacterCraftData.MAX_JOBS
                || jobTags.size() != issued - closed) {
            throw new IllegalArgumentException("Invalid bounded craft job list");
        }
        ArrayList<Job> jobs = new ArrayList<>(jobTags.size());
        for (int index = 0; index < jobTags.size(); index++) {
            if (!(jobTags.get(index) instanceof CompoundTag jobTag)) {
                throw new IllegalArgumentException("Invalid craft job");
            }
            keys(jobTag, JOB_KEYS);
            // A sequence is bounded only by 1 and issued_through here.
            long sequence = integer(jobTag, "sequence", 1, issued);
            CompoundTag termsTag = compound(jobTag, "terms");
            keys(termsTag, TERMS_KEYS);
            // The profile is found from the version, which must be exactly 1, and the recipe id.
            RecipeProfile profile = RecipeProfile.require(
                (int) integer(termsTag, "profile_version", RecipeProfile.VERSION, RecipeProfile.VERSION),
                text(termsTag, "recipe_id", 128)
            );
            if (schema == 1 && !SCHEMA1_PROFILES.contains(profile)) {
                throw new IllegalArgumentException("New craft profile inside historical schema");
            }
            // Arguments are read in the order of the Terms components; position may be any long
            // value.
            Terms terms = new Terms(
                uuid(termsTag, "job_id"),
                uuid(termsTag, "station_id"),
                text(termsTag, "dimension", 128),
                integer(termsTag, "position", Long.MIN_VALUE, Long.MAX_VALUE),
                profile,
                (int) integer(termsTag, "units", 1, CharacterCraftData.MAX_UNITS),
                text(termsTag, "inputs_digest", 64),
                text(termsTag, "output_digest", 64)
            );
            // Read after the terms, because the upper bound is this job's own unit count.
            int completed = (int) integer(jobTag, "completed_units", 0, terms.units());
            Phase phase = Phase.valueOf(text(jobTag, "phase", 24));
            CompoundTag attemptTag = compound(jobTag, "attempt");
            Optional<Attempt> attempt = Optional.empty();
            // An empty attempt compound means no attempt, matching what encode writes.
            if (!attemptTag.isEmpty()) {
                keys(attemptTag, Set.of("id", "revision", "unit", "kind"));
                attempt = Optional.of(new Attempt(
                    uuid(attemptTag, "id"),
                    integer(attemptTag, "revision", 1, revision),
                    (int) integer(attemptTag, "unit", 0, 63),
                    AttemptKind.valueOf(text(attemptTag, "kind", 12))
                ));
            }
            jobs.add(new Job(sequence, terms, completed, phase, attempt));
        }
        return CharacterCraftData.tracked(new Active(
            player,
            epoch,
            enrolled,
            lastOwner,
            revision,
            issued,
            closed,
            count,
            jobs
        ));
    }

    /**
     * A missing key or a value of any other tag type throws.
     */
    private static CompoundTag compound(CompoundTag tag, String key) {
        if (tag.get(key) instanceof CompoundTag value) return value;
        throw new IllegalArgumentException("Expected craft compound: " + key);
    }

    /**
     * Bounds are inclusive; a null from exactInteger is treated as invalid, like an out-of-range
     * value.
     */
    private static long integer(CompoundTag tag, String key, long minimum, long maximum) {
        Long value = CharacterProgressionStorage.exactInteger(tag.get(key));
        if (value == null || value < minimum || value > maximum) {
            throw new IllegalArgumentException("Invalid craft integer: " + key);
        }
        return value;
    }

    /**
     * Accepts only nonempty strings up to maximumLength whose characters are all in the range 33
     * to 126, which is visible ASCII with no spaces or control characters.
     */
    private static String text(CompoundTag tag, String key, int maximumLength) {
        if (tag.get(key) instanceof StringTag value) {
            String text = value.value();
            if (!text.isEmpty() && text.length() <= maximumLength
                    && text.chars().allMatch(character -> character >= 33 && character <= 126)) {
                return text;
            }
        }
        throw new IllegalArgumentException("Invalid craft text: " + key);
    }

    /**
     * The round trip through toString rejects forms that UUID.fromString still parses, such as
     * uppercase digits or unpadded groups like "1-2-3-4-5", so only the canonical lowercase
     * 36-character form passes.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        String text = text(tag, key, 36);
        UUID value = UUID.fromString(text);
        if (!value.toString().equals(text)) {
            throw new IllegalArgumentException("Noncanonical craft UUID");
        }
        return value;
    }

    /**
     * Both missing and extra keys fail; the size comparison is a cheap first test before full set
     * equality.
     */
    private static void keys(CompoundTag tag, Set<String> expected) {
        if (tag.size() != expected.size() || !tag.keySet().equals(expected)) {
            throw new IllegalArgumentException("Missing or unknown craft fields");
        }
    }
}
