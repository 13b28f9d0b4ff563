/*
 * Holds one character's progression ledger (lifetime XP, spent level points and a revision
 * counter) as an immutable value that is checked on every construction. Level, earned points and
 * progress are recomputed from lifetimeXp through LevelProgressionRules on each call and are never
 * stored. award and spend are compare-and-set style: the caller passes the revision it last saw,
 * and a successful call returns a new instance with revision + 1 inside a Transition. The same
 * validationError rules guard the constructor, the map codec and the network decoder.
 */
package de.ixvenia.pathweaver.progression;

import com.ixnovik.survival.xp.WorldXpAwards;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Immutable character ledger. Level and available points are deterministic
 * projections of lifetime XP and spent points; they are never authoritative state.
 */
public record CharacterProgressionData(int schemaVersion, long lifetimeXp, int spentLevelPoints, long revision) {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Plain field holder so that map decoding can report invalid values as a DataResult error
     * instead of letting the record constructor throw.
     */
    private static final MapCodec<Fields> FIELDS_CODEC =
            RecordCodecBuilder.<Fields>mapCodec(instance -> instance.group(
                            Codec.INT.fieldOf("schema_version").forGetter(Fields::schemaVersion),
                            Codec.LONG.fieldOf("lifetime_xp").forGetter(Fields::lifetimeXp),
                            Codec.INT.fieldOf("spent_level_points").forGetter(Fields::spentLevelPoints),
                            Codec.LONG.fieldOf("revision").forGetter(Fields::revision))
                    .apply(instance, Fields::new));

    /**
     * Decoding goes through Fields.decode and may fail; encoding always succeeds because an
     * existing instance already passed validation in its constructor.
     */
    public static final MapCodec<CharacterProgressionData> CODEC = FIELDS_CODEC.flatXmap(
            Fields::decode,
            data -> DataResult.success(new Fields(
                    data.schemaVersion(), data.lifetimeXp(), data.spentLevelPoints(), data.revision())));

    /**
     * Writes and reads the four fields as var-length numbers in declaration order; encode and
     * decode must stay in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CharacterProgressionData> STREAM_CODEC =
            StreamCodec.ofMember(CharacterProgressionData::encode, CharacterProgressionData::decode);

    /**
     * Empty ledger for a new character: no XP, nothing spent, revision 0.
     */
    public CharacterProgressionData() {
        this(SCHEMA_VERSION, 0L, 0, 0L);
    }

    /**
     * Every instance, including the results of award and spend, passes validationError, so an
     * out-of-range state can never exist as an object.
     */
    public CharacterProgressionData {
        var error = validationError(schemaVersion, lifetimeXp, spentLevelPoints, revision);
        if (error != null) throw new IllegalArgumentException(error);
    }

    public int level() {
        return LevelProgressionRules.levelForXp(lifetimeXp);
    }

    public int earnedLevelPoints() {
        return LevelProgressionRules.totalLevelPoints(lifetimeXp);
    }

    /**
     * Never negative, because validation caps spent points at the earned total; for example, 5
     * earned and 3 spent gives 2.
     */
    public int availableLevelPoints() {
        return earnedLevelPoints() - spentLevelPoints;
    }

    public LevelProgressionRules.Progress progress() {
        return LevelProgressionRules.progress(lifetimeXp);
    }

    /**
     * Checks run in a fixed order: a stale revision wins over a bad amount, and revision
     * exhaustion is reported only for awards that would otherwise change state. Every rejection
     * returns this same instance with zero counts. Only acceptedXp from WorldXpAwards is used for
     * the no-change decision, so a positive request can still end as NO_CHANGE.
     */
    public Transition award(long additionalXp, long expectedRevision) {
        if (expectedRevision != revision) return unchanged(Outcome.STALE_REVISION);
        if (additionalXp < 0L) return unchanged(Outcome.INVALID_AMOUNT);
        if (additionalXp == 0L) return unchanged(Outcome.NO_CHANGE);

        LevelProgressionRules.Award award = WorldXpAwards.award(lifetimeXp, additionalXp);
        if (award.acceptedXp() == 0L) return unchanged(Outcome.NO_CHANGE);

        // revision + 1 would overflow past Long.MAX_VALUE, so the ledger stops accepting changes
        // at that point.
        if (revision == Long.MAX_VALUE) return unchanged(Outcome.REVISION_EXHAUSTED);
        var next = new CharacterProgressionData(
                SCHEMA_VERSION, award.lifetimeXp(), spentLevelPoints, revision + 1L);
        return new Transition(
                next, Outcome.ACCEPTED, award.acceptedXp(), award.skillPointsEarned(), 0);
    }

    /**
     * Example: with 5 earned and 3 spent, spend(3, revision) returns INSUFFICIENT_POINTS and
     * spend(2, revision) returns ACCEPTED. The sum spentLevelPoints + pointCount is bounded by the
     * earned int total, so it cannot overflow.
     */
    public Transition spend(int pointCount, long expectedRevision) {
        if (expectedRevision != revision) return unchanged(Outcome.STALE_REVISION);
        if (pointCount <= 0) return unchanged(Outcome.INVALID_AMOUNT);
        if (pointCount > availableLevelPoints()) return unchanged(Outcome.INSUFFICIENT_POINTS);

        if (revision == Long.MAX_VALUE) return unchanged(Outcome.REVISION_EXHAUSTED);
        var next = new CharacterProgressionData(
                SCHEMA_VERSION, lifetimeXp, spentLevelPoints + pointCount, revision + 1L);
        return new Transition(next, Outcome.ACCEPTED, 0L, 0, pointCount);
    }

    /**
     * Shared shape for every rejected call: the unchanged state, the given outcome and zero XP and
     * points.
     */
    private Transition unchanged(Outcome outcome) {
        return new Transition(this, outcome, 0L, 0, 0);
    }

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(schemaVersion);
        buffer.writeVarLong(lifetimeXp);
        buffer.writeVarInt(spentLevelPoints);
        buffer.writeVarLong(revision);
    }

    /**
     * The schema is checked before the other fields are read, so an unknown layout is rejected
     * without parsing the rest. A validation failure is raised as a DecoderException rather than
     * the constructor's IllegalArgumentException.
     */
    private static CharacterProgressionData decode(RegistryFriendlyByteBuf buffer) {
        int schemaVersion = buffer.readVarInt();
        if (schemaVersion != SCHEMA_VERSION) {
            throw new DecoderException("Unsupported character progression schema: " + schemaVersion);
        }
        long lifetimeXp = buffer.readVarLong();
        int spentPoints = buffer.readVarInt();
        long revision = buffer.readVarLong();
        var error = validationError(schemaVersion, lifetimeXp, spentPoints, revision);
        if (error != null) throw new DecoderException(error);
        return new CharacterProgressionData(schemaVersion, lifetimeXp, spentPoints, revision);
    }

    private record Fields(int schemaVersion, long lifetimeXp, int spentLevelPoints, long revision) {
        private DataResult<CharacterProgressionData> decode() {
            var error = validationError(schemaVersion, lifetimeXp, spentLevelPoints, revision);
            return error == null
                    ? DataResult.success(new CharacterProgressionData(
                            schemaVersion, lifetimeXp, spentLevelPoints, revision))
                    : DataResult.error(() -> error);
        }
    }

    /**
     * Returns null when the values are acceptable, otherwise the first failing rule in the order
     * schema, XP range, spent range, revision. The spent limit depends on lifetimeXp, so the XP
     * range must be checked first.
     */
    private static String validationError(
            int schemaVersion, long lifetimeXp, int spentLevelPoints, long revision) {
        if (schemaVersion != SCHEMA_VERSION) {
            return "Unsupported character progression schema: " + schemaVersion;
        }
        if (lifetimeXp < 0L || lifetimeXp > LevelProgressionRules.MAX_LIFETIME_XP) {
            return "Lifetime XP outside supported range";
        }
        if (spentLevelPoints < 0
                || spentLevelPoints > LevelProgressionRules.totalLevelPoints(lifetimeXp)) {
            return "Spent points exceed earned balance";
        }
        return revision < 0L ? "Negative character progression revision" : null;
    }

    public enum Outcome {
        ACCEPTED,
        NO_CHANGE,
        INVALID_AMOUNT,
        STALE_REVISION,
        INSUFFICIENT_POINTS,
        REVISION_EXHAUSTED
    }

    /**
     * Result of award or spend. state is the new ledger when accepted and the unchanged receiver
     * otherwise; the counts are non-zero only for accepted calls.
     */
    public record Transition(
            CharacterProgressionData state,
            Outcome outcome,
            long acceptedXp,
            int earnedPoints,
            int spentPoints) {
        public boolean accepted() {
            return outcome == Outcome.ACCEPTED;
        }
    }
}
