/*
 * Tracks per-player survival activity on the server thread and commits it into the stored
 * character record. Ticks accumulate in memory as `pending` and are checkpointed at 1200, at
 * logout, or folded into a death record. Every write goes through `install`, which asks
 * `CharacterProgressionOwner` to swap the expected `base` for the next record. Death, clone and
 * respawn hooks must run in that order: a death clone is flagged until `afterRespawn` commits the
 * respawn. Any inconsistency or unexpected exception marks the session `held`, which stops further
 * commits and makes `snapshotAllowed` return false until `clearSession` runs.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Server-thread owner of pending activity convergence. */
public final class CharacterActivityService {
    /**
     * Keyed by player UUID. A player's session outlives player-object replacement, and its `held`
     * flag persists until `clearSession`.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Decides whether a call is the first for a given server, player and tick count, so each game
     * tick is counted at most once per player.
     */
    private static final ActivityTickGate TICKS = new ActivityTickGate();

    private CharacterActivityService() {
    }

    /**
     * Counts one tick only for a current, living player in survival mode, and only on the first
     * call for that server tick.
     */
    public static void observedTick(ServerPlayer player) {
        if (!current(player)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        if (!TICKS.first(server, player.getUUID(), server.getTickCount())
                || !player.isAlive()
                || !player.gameMode.isSurvival()) {
            return;
        }
        try {
            CharacterTreeOwnerData data = CharacterProgressionOwner.activityState(player).orElse(null);
            if (data == null) {
                return;
            }
            Session session = session(player, data.activity());
            if (session.held || session.deathClone) {
                return;
            }
            // The first counted tick of an untracked character starts a new epoch with a fresh
            // random UUID. A failed or busy commit skips counting for this tick.
            if (data.activity().mode() == CharacterActivityData.Mode.UNTRACKED) {
                if (!install(
                        player,
                        session,
                        CharacterActivityData.beginEpoch(UUID.randomUUID()))) {
                    return;
                }
            }
            // If the base is not ACTIVE after a possible install (for example DEAD before
            // respawn), no ticks are counted.
            if (session.base.mode() != CharacterActivityData.Mode.ACTIVE) {
                return;
            }
            // Pending ticks are checkpointed once 1200 have accumulated.
            if (session.pending == CharacterActivityData.CHECKPOINT_TICKS && !flush(player, session)) {
                return;
            }
            session.pending++;
            if (session.pending == CharacterActivityData.CHECKPOINT_TICKS) {
                flush(player, session);
            }
        } catch (RuntimeException exception) {
            hold(player, exception);
        }
    }

    /**
     * Records a death only while the player is actually dead or dying. Any commit failure here
     * holds the session, even a busy one, since the death cannot be replayed later.
     */
    public static void nativeDeathStatConfirmed(ServerPlayer player) {
        if (!current(player) || !player.isDeadOrDying()) {
            return;
        }
        try {
            CharacterTreeOwnerData data = CharacterProgressionOwner.activityState(player).orElse(null);
            // Unreadable activity state is treated as inconsistent only when this player is
            // already tracked or has owner data stored.
            if (data == null) {
                CharacterProgressionStorage storage =
                        player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
                if (SESSIONS.containsKey(player.getUUID())
                        || (storage != null && storage.treeOwnerData().isPresent())) {
                    hold(player, null);
                }
                return;
            }
            Session session = session(player, data.activity());
            if (session.held || session.deathClone) {
                return;
            }
            if (session.base.mode() == CharacterActivityData.Mode.UNTRACKED) {
                // Ticks counted for a character whose base is still UNTRACKED cannot be attributed
                // to any epoch, so they hold the session. Otherwise a new epoch is opened and its
                // death is recorded with zero pending ticks.
                if (session.pending != 0
                        || !install(
                        player,
                        session,
                        CharacterActivityData.beginEpoch(UUID.randomUUID()).death(0))) {
                    session.held = true;
                }
                return;
            }
            // A record already in DEAD mode is left alone, so a repeated confirmation does not
            // record a second death. Otherwise the pending ticks are folded into the death record.
            if (session.base.mode() != CharacterActivityData.Mode.DEAD
                    && !install(player, session, session.base.death(session.pending))) {
                session.held = true;
            }
        } catch (RuntimeException exception) {
            hold(player, exception);
        }
    }

    /**
     * Only the session owned by this exact player object is flushed. A flush that is busy or fails
     * at logout holds the session, since there is no later chance to retry.
     */
    public static void beforeLogout(ServerPlayer player) {
        if (!current(player)) {
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.player.get() != player || session.held) {
            return;
        }
        try {
            if (!flush(player, session)) {
                session.held = true;
            }
        } catch (RuntimeException exception) {
            hold(player, exception);
        }
    }

    /**
     * Moves a session from the old player object to its clone. Every mismatch between the two
     * players, their storage payloads or the existing session holds the new player instead of
     * copying state.
     */
    public static void afterNativeClone(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive) {
        if (!newPlayer.level().getServer().isSameThread()) {
            return;
        }
        try {
            if (oldPlayer == newPlayer
                    || oldPlayer.level().getServer() != newPlayer.level().getServer()
                    || !oldPlayer.getUUID().equals(newPlayer.getUUID())
                    || newPlayer.isRemoved()) {
                hold(newPlayer, null);
                return;
            }
            CharacterProgressionStorage oldStorage =
                    oldPlayer.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
            CharacterProgressionStorage newStorage =
                    newPlayer.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
            // Without stored owner data on the old player there is nothing to move, so this
            // returns without creating or holding a session.
            if (oldStorage == null || newStorage == null || oldStorage.treeOwnerData().isEmpty()) {
                return;
            }
            if (!(newPlayer instanceof CharacterLoadProvenance.Access access)
                    || !access.dtc$characterReleaseObservation()
                    .authorizes(
                            newStorage,
                            newPlayer.getExistingDataOrNull(ModAttachments.PROGRESSION.get()))
                    || !oldStorage.payloadForSave().equals(newStorage.payloadForSave())) {
                hold(newPlayer, null);
                return;
            }
            CharacterActivityData activity = oldStorage.treeOwnerData().orElseThrow().activity();
            Session existing = SESSIONS.get(oldPlayer.getUUID());
            // An existing session may be carried over only if it is unheld, is not mid death,
            // matches the stored activity and server, and has no pending ticks tied to some third
            // player object.
            if (existing != null
                    && (existing.held
                    || existing.deathClone
                    || !existing.base.equals(activity)
                    || existing.server != newPlayer.level().getServer()
                    || (existing.player.get() != oldPlayer && existing.pending != 0))) {
                hold(newPlayer, null);
                return;
            }
            Session next = new Session(newPlayer, activity);
            if (activity.mode() == CharacterActivityData.Mode.UNTRACKED) {
                SESSIONS.put(newPlayer.getUUID(), next);
            } else if (alive) {
                if (activity.mode() != CharacterActivityData.Mode.ACTIVE) {
                    hold(newPlayer, null);
                    return;
                }
                next.pending = existing == null ? 0 : existing.pending;
                SESSIONS.put(newPlayer.getUUID(), next);
            } else {
                // A death clone must already hold a committed DEAD record with nothing pending.
                // `deathClone` then blocks ticks, deaths and snapshots until `afterRespawn`.
                if (activity.mode() != CharacterActivityData.Mode.DEAD
                        || (existing != null && existing.pending != 0)) {
                    hold(newPlayer, null);
                    return;
                }
                next.deathClone = true;
                SESSIONS.put(newPlayer.getUUID(), next);
            }
        } catch (RuntimeException exception) {
            hold(newPlayer, exception);
        }
    }

    /**
     * Finishes a death clone by committing a respawn for the current life sequence; a failure
     * holds the session.
     */
    public static void afterRespawn(ServerPlayer player) {
        if (!current(player)) {
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.player.get() != player || session.held || !session.deathClone) {
            return;
        }
        try {
            if (install(player, session, session.base.respawn(session.base.lifeSequence()))) {
                session.deathClone = false;
            } else {
                session.held = true;
            }
        } catch (RuntimeException exception) {
            hold(player, exception);
        }
    }

    /**
     * With no session, snapshots are allowed. Otherwise the session must be live, owned by this
     * player object and server, and its `base` must equal the stored activity, so snapshots never
     * capture a record that disagrees with in-memory state.
     */
    static boolean snapshotAllowed(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return true;
        }
        CharacterProgressionStorage storage =
                player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
        return !session.held
                && !session.deathClone
                && session.player.get() == player
                && session.server == player.level().getServer()
                && storage != null
                && storage.treeOwnerData()
                .map(owner -> owner.activity().equals(session.base))
                .orElse(false);
    }

    /**
     * Returns the session for this player, creating one on first use. A session that disagrees
     * with the stored activity or server is held rather than replaced. A new player object
     * replaces the session only when nothing is pending and no death clone is in progress, so
     * uncommitted state is never lost silently.
     */
    private static Session session(ServerPlayer player, CharacterActivityData activity) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            session = new Session(player, activity);
            SESSIONS.put(player.getUUID(), session);
            return session;
        }
        if (session.held) {
            return session;
        }
        if (session.server != player.level().getServer()
                || !session.base.equals(activity)
                || (session.player.get() != player && (session.pending != 0 || session.deathClone))) {
            session.held = true;
            return session;
        }
        if (session.player.get() != player) {
            session = new Session(player, activity);
            SESSIONS.put(player.getUUID(), session);
        }
        return session;
    }

    /**
     * Returns true with nothing to do when `pending` is 0; otherwise it commits a checkpoint of
     * the pending ticks.
     */
    private static boolean flush(ServerPlayer player, Session session) {
        return session.pending == 0 || install(player, session, session.base.checkpoint(session.pending));
    }

    /**
     * Commits only if the owner still holds `session.base`. COMMITTED adopts `next` and zeroes
     * `pending`, but still returns false if the session became held. BUSY returns false without
     * holding so callers may retry; any other result holds.
     */
    private static boolean install(ServerPlayer player, Session session, CharacterActivityData next) {
        CharacterProgressionOwner.ActivityCommit commit =
                CharacterProgressionOwner.commitActivity(player, session.base, next);
        if (commit == CharacterProgressionOwner.ActivityCommit.COMMITTED) {
            session.base = next;
            session.pending = 0;
            return !session.held;
        }
        if (commit != CharacterProgressionOwner.ActivityCommit.BUSY) {
            session.held = true;
        }
        return false;
    }

    /**
     * Requires the server thread, a player that is not removed, and that the player list maps this
     * UUID to this very object rather than a stale copy.
     */
    private static boolean current(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return server.isSameThread()
                && !player.isRemoved()
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Off the server thread nothing is touched. Otherwise a held untracked session is created if
     * none exists, so later hooks for this UUID see `held`; only real exceptions are logged.
     */
    private static void hold(ServerPlayer player, RuntimeException exception) {
        if (!player.level().getServer().isSameThread()) {
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            session = new Session(player, CharacterActivityData.untracked());
            SESSIONS.put(player.getUUID(), session);
        }
        session.held = true;
        if (exception != null) {
            LoggerFactory.getLogger(CharacterActivityService.class)
                    .error("Character activity remains held for {}", player.getUUID(), exception);
        }
    }

    /** Drops the session of a replaced character, so its new record is tracked from the next tick. */
    static void newCharacter(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    /**
     * Drops all sessions and tick-gate state, which also lifts every hold.
     */
    static void clearSession() {
        SESSIONS.clear();
        TICKS.clear();
    }

    /**
     * Per-UUID in-memory state: `base` is the last record known to be committed, and `pending`
     * holds ticks not yet in it.
     */
    private static final class Session {
        /**
         * Held weakly so the map does not keep replaced player objects alive; callers compare it
         * by identity with the live player.
         */
        final WeakReference<ServerPlayer> player;
        /**
         * Captured at creation so that a player seen on a different server instance is detected
         * and held.
         */
        final MinecraftServer server;
        CharacterActivityData base;
        int pending;
        boolean held;
        boolean deathClone;

        Session(ServerPlayer player, CharacterActivityData base) {
            this.player = new WeakReference<>(player);
            this.server = player.level().getServer();
            this.base = base;
        }
    }
}
