/*
 * Grants a single-thread, single-tick permit while a heavy-tier native kill is handled, and serves
 * one immutable rank-and-ledger view through it. `observe` builds both snapshots, checks them
 * against the caller's ranks and stores the permit in the thread-local `ACTIVE`. Each `current()`
 * call then checks player, zombie, connection, tick, attachments and release proof again, and
 * rebuilds both snapshots for comparison. `committed` is called by the award path and may move
 * `expected`, `proof` and `view` forward once, but only for a matching kill-confirmed award that
 * changed nothing else. Any failed check sets `invalid` for good, and `close` must release
 * `ACTIVE` on the owning thread.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.HeavyKillOwnerObservationApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** Thread-confined permit for heavy-tier native-kill reads. Each read hands out a complete immutable
 * pair of rank and ledger snapshots.
 *
 * Instances are not a reusable cache: their constructor is private and only `observe(...)` creates
 * one after checking owner, provenance and the snapshot pair. A committed kill award can republish
 * the pair only when every other section is unchanged and the current proof authorizes the new
 * owner data. */
final class CharacterKillOwnerContinuation implements HeavyKillOwnerObservationApi.Authority {
    /**
     * Holds at most one permit per thread. `observe` refuses to stack a second one, and `close`
     * clears the slot.
     */
    private static final ThreadLocal<CharacterKillOwnerContinuation> ACTIVE = new ThreadLocal<>();
    private final ServerPlayer player;
    private final Zombie primary;
    private final DamageSource source;
    private final BooleanSupplier ownsBridge;
    private final Thread thread = Thread.currentThread();
    private final Object connection;
    private final ServerLevel level;
    /**
     * Captured at creation. `local()` requires the level's game time to still equal it, so the
     * permit ends at the next tick.
     */
    private final long tick;
    private final ProgressionData legacy;
    private final CharacterProgressionStorage before;
    /**
     * Starts equal to `before`; a successful `committed` call is the only thing that moves it to
     * the post-award storage.
     */
    private CharacterProgressionStorage expected;
    private CharacterLoadProvenance.ReleaseObservation proof;
    private HeavyKillOwnerObservationApi.View view;
    /** Irrevocable. Any rejected or disputed read makes every later read unauthorized too. */
    private boolean invalid;
    /**
     * Set only during `current()`. A re-entrant read, or a commit that arrives mid-read,
     * invalidates the permit.
     */
    private boolean reading;
    /**
     * Allows at most one republication. A second `committed` call invalidates the permit instead.
     */
    private boolean committed;

    private CharacterKillOwnerContinuation(ServerPlayer player, Zombie primary, DamageSource source,
            BooleanSupplier ownsBridge, CharacterProgressionStorage before, ProgressionData legacy,
            CharacterLoadProvenance.ReleaseObservation proof, HeavyKillOwnerObservationApi.View view) {
        this.player = player;
        this.primary = primary;
        this.source = source;
        this.ownsBridge = ownsBridge;
        this.before = before;
        this.expected = before;
        this.legacy = legacy;
        this.proof = proof;
        this.view = view;
        this.level = player.level();
        this.connection = player.connection;
        this.tick = level.getGameTime();
    }

    /**
     * Returns null on any failure. Success needs the bridge-ownership check to pass, rank and
     * ledger snapshots that both exist, ranks equal to `outerRanks`, and tree owner data present
     * in the current storage.
     */
    static HeavyKillOwnerObservationApi.Authority observe(ServerPlayer player, Zombie primary,
            DamageSource source, CharacterSkillRanks.Snapshot outerRanks, BooleanSupplier ownsBridge) {
        // A nested observation invalidates the outer permit and is refused itself.
        if (ACTIVE.get() != null) {
            // The outer permit becomes unusable as well as the inner request being refused, so
            // nested observation never yields a valid read.
            ACTIVE.get().invalid = true;
            return null;
        }
        if (!ownsBridge.getAsBoolean() || !(player instanceof CharacterLoadProvenance.Access access)) {
            return null;
        }
        CharacterProgressionStorage current = CharacterProgressionOwner.existing(player);
        ProgressionData legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
        CharacterLoadProvenance.ReleaseObservation releaseProof =
                access.dtc$characterReleaseObservation();
        CharacterSkillRanks.Snapshot ranks = CharacterSkillRankProjection.project(
                player.getUUID(), current, legacy, releaseProof).orElse(null);
        CharacterProgressionApi.Snapshot ledger = CharacterCoreBridge.snapshotOf(current).orElse(null);
        if (ranks == null || ledger == null
                || !outerRanks.equals(ranks) || current.treeOwnerData().isEmpty()) {
            return null;
        }
        CharacterKillOwnerContinuation continuation = new CharacterKillOwnerContinuation(player,
                primary, source, ownsBridge, current, legacy, releaseProof,
                new HeavyKillOwnerObservationApi.View(ranks, ledger));
        // Must be registered before the first `current()` call, because `local()` requires
        // `ACTIVE.get() == this`.
        ACTIVE.set(continuation);
        HeavyKillOwnerObservationApi.View inner = continuation.current();
        if (inner == null) {
            // The first verification already failed; release the permit again.
            continuation.close();
            return null;
        }
        return continuation;
    }

    /**
     * Checks identity rather than equality throughout: the same thread, level, connection object,
     * player-list entry and legacy attachment as at creation, the same game tick, and a
     * non-creative, non-spectator living player.
     */
    private boolean local() {
        return !invalid && Thread.currentThread() == thread && ACTIVE.get() == this
                && ownsBridge.getAsBoolean() && level.getServer().isSameThread()
                // Entity movement/removal, disconnect, connection replacement and any tick
                // boundary invalidate the permit. This also keeps `primary` live-current, not
                // merely present in its level.
                && player.level() == level && primary.level() == level
                && !player.isRemoved() && player.isAlive() && !player.hasDisconnected()
                && !player.isCreative() && !player.isSpectator() && !player.getAbilities().instabuild
                && player.connection != null && player.connection == connection
                && player.connection.player == player
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && level.getGameTime() == tick
                && level.getEntity(primary.getUUID()) == primary && !primary.isRemoved()
                && player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()) == legacy;
    }

    @Override
    public HeavyKillOwnerObservationApi.View current() {
        if (reading) {
            invalid = true;
            return null;
        }
        if (!local()) {
            invalid = true;
            return null;
        }
        reading = true;
        try {
            CharacterProgressionStorage current = CharacterProgressionOwner.existing(player);
            if (current != expected || !(player instanceof CharacterLoadProvenance.Access access)) {
                invalid = true;
                return null;
            }
            CharacterLoadProvenance.ReleaseObservation currentProof =
                    access.dtc$characterReleaseObservation();
            if (currentProof != proof || !currentProof.authorizes(expected, legacy)
                    || CharacterSkillRankProjection.project(player.getUUID(), expected, legacy, currentProof)
                            .filter(view.ranks()::equals).isEmpty()
                    || CharacterCoreBridge.snapshotOf(expected)
                            .filter(view.ledger()::equals).isEmpty() || !local()) {
                invalid = true;
                return null;
            }
            return view;
        } finally {
            // Runs even if a projection throws, so the re-entrance guard never sticks; `invalid`
            // is not reset here.
            reading = false;
        }
    }

    /**
     * Does nothing when no permit is active on this thread. Otherwise the award must exactly
     * follow the observed state (`before` still expected, same player and zombie, kill-confirmed,
     * native kill witness present, `after` now installed), or the permit is invalidated.
     */
    static void committed(ServerPlayer player, CharacterOwnerData.AwardKind kind, UUID primaryId,
            long base, CharacterProgressionStorage before, CharacterProgressionStorage after) {
        CharacterKillOwnerContinuation active = ACTIVE.get();
        if (active == null) {
            return;
        }
        if (active.reading || active.committed
                || active.player != player || active.before != before
                || active.expected != before
                || kind != CharacterOwnerData.AwardKind.KILL_CONFIRMED
                || !active.primary.getUUID().equals(primaryId)
                || CharacterKillXpService.nativeKillWitness(
                        player, active.primary, active.source) == null || !active.local()
                || CharacterProgressionOwner.existing(player) != after) {
            active.invalid = true;
            return;
        }
        // `before` is the storage `observe` required to have tree owner data, so that lookup
        // holds.
        CharacterTreeOwnerData beforeTree = before.treeOwnerData().orElseThrow();
        CharacterTreeOwnerData afterTree = after.treeOwnerData().orElseThrow();
        if (!unchangedKillSections(beforeTree, afterTree, primaryId, base)) {
            active.invalid = true;
            return;
        }
        CharacterLoadProvenance.ReleaseObservation currentProof =
                ((CharacterLoadProvenance.Access) player).dtc$characterReleaseObservation();
        CharacterSkillRanks.Snapshot ranks = CharacterSkillRankProjection.project(player.getUUID(),
                after, active.legacy, currentProof).orElse(null);
        CharacterProgressionApi.Snapshot ledger = CharacterCoreBridge.snapshotOf(after).orElse(null);
        // Ranks are compared by their map, catalog id and catalog version only, so other parts of
        // the rank snapshot may differ after the award. The ledger snapshot is taken fresh from
        // `after`.
        if (ranks == null || ledger == null
                || !ranks.ranks().equals(active.view.ranks().ranks())
                || !ranks.catalogId().equals(active.view.ranks().catalogId())
                || ranks.catalogVersion() != active.view.ranks().catalogVersion()
                || !currentProof.authorizes(after, active.legacy) || !active.local()
                || CharacterProgressionOwner.existing(player) != after) {
            active.invalid = true;
            return;
        }
        // From here on, `current()` checks against the post-award storage, proof and view.
        active.committed = true;
        active.expected = after;
        active.proof = currentProof;
        active.view = new HeavyKillOwnerObservationApi.View(ranks, ledger);
    }

    /** True when the only change between both trees is one kill award for {@code primary} and {@code base}. */
    static boolean unchangedKillSections(CharacterTreeOwnerData before, CharacterTreeOwnerData after,
                                         UUID primary, long base) {
        // Ruling out `Long.MAX_VALUE` keeps the `+ 1L` from overflowing. For example, a before
        // revision of 7 needs an after revision of 8 and a receipt whose `beforeRevision` is 7.
        return before.ledger().revision() != Long.MAX_VALUE
                // Exactly one ledger revision per award.
                && after.ledger().revision() == before.ledger().revision() + 1L
                // Lifetime XP may only grow; spend, investment and all other sections stay unchanged.
                && after.ledger().lifetimeXp() >= before.ledger().lifetimeXp()
                && after.ledger().spentLevelPoints() == before.ledger().spentLevelPoints()
                && after.investment().catalogVersion() == before.investment().catalogVersion()
                && after.investment().ranks().equals(before.investment().ranks())
                && after.investment().payments().equals(before.investment().payments())
                && after.origin().equals(before.origin())
                && after.legacyArchive().equals(before.legacyArchive())
                && after.missionXp().equals(before.missionXp())
                && after.activity().equals(before.activity())
                && after.craftXp().equals(before.craftXp())
                && after.lastAward()
                    .filter(receipt -> receipt.kind() == CharacterOwnerData.AwardKind.KILL_CONFIRMED
                            && receipt.id().equals(primary) && receipt.base() == base
                            && receipt.beforeRevision() == before.ledger().revision())
                    .isPresent();
    }

    /**
     * A call from any other thread is ignored, so only the owning thread can invalidate and
     * unregister the permit; any reference still held afterwards stays unusable.
     */
    public void close() {
        if (Thread.currentThread() == thread) {
            invalid = true;
            if (ACTIVE.get() == this) {
                ACTIVE.remove();
            }
        }
    }
}
