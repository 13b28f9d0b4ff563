/*
 * Single writer of a player's character progression attachment. Every read is gated by the
 * release observation of the load provenance mixin, which must vouch for the exact storage object
 * and legacy attachment; every write builds a validated successor through the policies and
 * installs it with commit, which advances that observation (dtc$characterOwnerCommitted), then
 * reapplies the attribute effects and syncs the attachment to its holder. A per-UUID writer token
 * marks a tree purchase or a prepared tonic reset in flight; while it is held other tree writers
 * report BUSY or REENTRANT. At login the owner adopts legacy-only data, confirms a fresh player
 * and releases the character into the skill tree. It also wires the game events that the
 * progression services need, in game order: death, clone, respawn.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.BlockRepairCompletion;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;
import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeAwardPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "b7_skills")
public final class CharacterProgressionOwner {
    /**
     * Tree writer in flight per player: the purchase request or the tonic's NativeFinish. The
     * reset tonic compares the installed token by identity when it completes.
     */
    private static final Map<UUID, Object> WRITERS = new HashMap<>();
    /** Live craft boundary per player, created after a committed Issue, BeginUnit or BeginCancel. */
    private static final Map<UUID, CharacterCraftLiveSession> CRAFT_SESSIONS = new HashMap<>();
    /** The provider bound for the running server; null while no server runs. */
    private static CharacterCoreBridge bridge;

    private CharacterProgressionOwner() {}

    /** The live attachment object itself, or null; never creates the default. */
    public static CharacterProgressionStorage existing(ServerPlayer player) {
        return player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
    }

    /** The schema-2 legacy owner while the release observation vouches for the storage. */
    public static Optional<CharacterOwnerData> view(ServerPlayer player) {
        CharacterProgressionStorage storage = existing(player);
        return authorized(player, storage) ? storage.legacyOwnerData() : Optional.empty();
    }

    /** Legacy ranks of the authorized schema-2 owner; a tree owner or no owner has none. */
    public static ProgressionData ranks(ServerPlayer player) {
        return view(player).map(CharacterOwnerData::skills).orElseGet(ProgressionData::new);
    }

    /** The authorized tree owner, the very instance the storage holds. */
    static Optional<CharacterTreeOwnerData> activityState(ServerPlayer player) {
        return Optional.ofNullable(tree(player, existing(player)));
    }

    public static Optional<CharacterTreeView> treeView(ServerPlayer player) {
        return activityState(player).map(CharacterTreeView::fromOwner);
    }

    static boolean blockedByPurchase(UUID playerId) {
        return WRITERS.containsKey(playerId);
    }

    /** Re-sends the existing attachment to its holder without creating it. */
    public static void syncExisting(ServerPlayer player) {
        if (existing(player) != null) {
            player.syncData(ModAttachments.CHARACTER_PROGRESSION.get());
        }
    }

    /**
     * Legacy writer: applies the change to the authorized schema-2 owner and installs a changed
     * state. Empty while no such owner exists or a legacy mission slot is physically applying.
     */
    public static Optional<CharacterOwnerData.Change> mutate(ServerPlayer player,
            Function<CharacterOwnerData, CharacterOwnerData.Change> operation) {
        CharacterProgressionStorage storage = existing(player);
        CharacterOwnerData owner = view(player).orElse(null);
        if (owner == null || CharacterMissionPolicy.writerBlocked(owner)) {
            return Optional.empty();
        }
        CharacterOwnerData.Change change = operation.apply(owner);
        if (change.changed()) {
            commit(player, storage, TreeWriterPolicy.validatedLegacy(change.state()));
        }
        return Optional.of(change);
    }

    public static CharacterTreePurchasePolicy.Result purchaseTree(ServerPlayer player,
            CharacterTreePurchasePolicy.Request request) {
        CharacterProgressionStorage storage = existing(player);
        CharacterTreeOwnerData tree = tree(player, storage);
        if (tree == null) {
            return CharacterTreePurchasePolicy.Result.empty(CharacterTreePurchasePolicy.Code.UNAVAILABLE);
        }
        if (recovery(tree)) {
            return CharacterTreePurchasePolicy.Result.rejected(CharacterTreePurchasePolicy.Code.RECOVERY_REQUIRED, tree);
        }
        if (WRITERS.containsKey(player.getUUID())) {
            return CharacterTreePurchasePolicy.Result.rejected(CharacterTreePurchasePolicy.Code.REENTRANT, tree);
        }
        UUID receiptId = UUID.randomUUID();
        CharacterTreePurchasePolicy.Decision decision = CharacterTreePurchasePolicy.prepare(tree, request, receiptId);
        if (!decision.prepared()) {
            return CharacterTreePurchasePolicy.Result.rejected(decision.rejection().orElseThrow(), decision.state());
        }
        CharacterProgressionStorage prepared;
        try {
            prepared = TreeWriterPolicy.validatedTree(decision.state());
        } catch (RuntimeException invalid) {
            return CharacterTreePurchasePolicy.Result.rejected(CharacterTreePurchasePolicy.Code.FAILED_BEFORE_COMMIT, tree);
        }
        // The purchase holds the writer token while it installs, so nested writers see it busy.
        WRITERS.put(player.getUUID(), request);
        boolean installed = false;
        try {
            installed = commit(player, storage, prepared).isEmpty();
        } catch (RuntimeException failure) {
            // An installation that threw is reported below as UNKNOWN_AFTER_COMMIT.
        } finally {
            WRITERS.remove(player.getUUID());
        }
        return CharacterTreePurchasePolicy.installationCode(installed, prepared, existing(player))
                == CharacterTreePurchasePolicy.Code.COMMITTED
                ? CharacterTreePurchasePolicy.Result.committed(decision.state(), receiptId)
                : CharacterTreePurchasePolicy.Result.empty(CharacterTreePurchasePolicy.Code.UNKNOWN_AFTER_COMMIT);
    }

    /**
     * Ordinary tree award. The policy decides first, so a replayed, stale or invalid award leaves
     * the death-penalty debt alone; an award that would change the tree pays the debt first
     * (B7Todesmalus.tilge) and credits only what is left. An award swallowed whole by the debt is
     * recorded at zero, so its replay is recognized.
     */
    static Optional<CharacterTreeAwardPolicy.Result> awardTree(ServerPlayer player,
            CharacterOwnerData.AwardKind kind, UUID sourceId, long baseXp, long expectedRevision) {
        CharacterProgressionStorage before = existing(player);
        CharacterTreeOwnerData tree = tree(player, before);
        if (tree == null) {
            return Optional.empty();
        }
        CharacterTreeAwardPolicy.Result result = CharacterTreeAwardPolicy.award(tree, kind, sourceId, baseXp,
                expectedRevision, xp -> B7Todesmalus.tilge(player, xp));
        if (result.changed()) {
            commit(player, before, TreeWriterPolicy.validatedTree(result.state()));
            CharacterKillOwnerContinuation.committed(player, kind, sourceId, baseXp, before, existing(player));
        }
        return Optional.of(result);
    }

    static CharacterProgressionApi.AwardResult awardRepair(ServerPlayer player, BlockRepairCompletion.Receipt receipt) {
        return awardTree(player, CharacterOwnerData.AwardKind.REPAIR_CONFIRMED, receipt.completionId(),
                receipt.baseXp(), receipt.expectedRevision())
                .map(CharacterCoreBridge::treeResult)
                .orElseGet(CharacterProgressionApi.AwardResult::unavailable);
    }

    static Optional<CharacterProgressionApi.RepairOwnerView> repairOwnerView(ServerPlayer player) {
        return activityState(player).map(tree -> new CharacterProgressionApi.RepairOwnerView(tree.ledger().revision()));
    }

    static CharacterProgressionApi.MissionSnapshot missionSnapshot(ServerPlayer player) {
        CharacterProgressionStorage storage = existing(player);
        return authorized(player, storage)
                ? CharacterMissionPolicy.snapshot(CharacterMissionPolicy.owner(storage))
                : CharacterProgressionApi.MissionSnapshot.unavailable();
    }

    static CharacterProgressionApi.MissionResult mission(ServerPlayer player,
            CharacterProgressionApi.MissionCommand command) {
        CharacterProgressionStorage storage = existing(player);
        if (!authorized(player, storage) || WRITERS.containsKey(player.getUUID())) {
            return CharacterProgressionApi.MissionResult.unavailable();
        }
        CharacterMissionPolicy.OwnerDecision decision = CharacterMissionPolicy.prepare(
                player.getUUID(), CharacterMissionPolicy.owner(storage), command, UUID.randomUUID());
        if (decision.changed()) {
            commit(player, storage, decision.state().validatedStorage());
        }
        return new CharacterProgressionApi.MissionResult(decision.code(), CharacterMissionPolicy.snapshot(decision.state()));
    }

    static CharacterCraftContract.Snapshot craftSnapshot(ServerPlayer player) {
        CharacterTreeOwnerData tree = tree(player, existing(player));
        return tree == null ? CharacterCraftContract.Snapshot.unavailable() : craftSnapshot(tree);
    }

    /**
     * Follow-up commands of a live craft boundary are admitted only through the session that the
     * starting command left on this player and installed storage; they count as the critical
     * caller while their job is in a critical phase.
     */
    static CharacterCraftContract.Result craft(ServerPlayer player, CharacterCraftContract.Command command) {
        UUID id = player.getUUID();
        CharacterProgressionStorage storage = existing(player);
        CharacterTreeOwnerData tree = tree(player, storage);
        if (tree == null || WRITERS.containsKey(id)) {
            return CharacterCraftContract.Result.unavailable();
        }
        CharacterCraftLiveSession live = CRAFT_SESSIONS.get(id);
        if (live != null && !live.observes(player, storage, tree)) {
            CRAFT_SESSIONS.remove(id);
            live = null;
        }
        boolean boundary = live != null && live.authorizes(player, storage, command);
        if (!CharacterCraftOwnerPolicy.admitted(tree, command, true, boundary)
                || CharacterCraftOwnerPolicy.needsLive(command) && !boundary) {
            return new CharacterCraftContract.Result(CharacterCraftContract.Code.CONFLICT, craftSnapshot(tree));
        }
        UUID minted = command instanceof CharacterCraftContract.Enroll || CharacterCraftOwnerPolicy.startsLive(command)
                ? UUID.randomUUID() : null;
        CharacterCraftPolicy.Result result = CharacterCraftOwnerPolicy.prepare(id, tree, command, minted);
        if (!result.changed()) {
            return new CharacterCraftContract.Result(CharacterCraftOwnerPolicy.resultCode(result.code()),
                    craftSnapshot(tree));
        }
        CharacterProgressionStorage prepared = TreeWriterPolicy.validatedTree(result.state());
        CharacterCraftContract.Code code = CharacterCraftOwnerPolicy.installationCode(
                true, commit(player, storage, prepared).isEmpty(), prepared, existing(player));
        // The session binds the post-commit storage; Issue derives its key from issuedThrough.
        if (code == CharacterCraftContract.Code.COMMITTED && CharacterCraftOwnerPolicy.startsLive(command)) {
            CRAFT_SESSIONS.put(id, CharacterCraftLiveSession.confirmed(player, prepared, command));
        }
        return new CharacterCraftContract.Result(code, craftSnapshot(result.state()));
    }

    /** Swaps the expected activity record for the next one inside the authorized tree. */
    static ActivityCommit commitActivity(ServerPlayer player, CharacterActivityData expectedBase,
            CharacterActivityData next) {
        CharacterProgressionStorage storage = existing(player);
        CharacterTreeOwnerData tree = tree(player, storage);
        if (tree == null || !tree.activity().equals(expectedBase)) {
            return ActivityCommit.REFUSED;
        }
        if (WRITERS.containsKey(player.getUUID())) {
            return ActivityCommit.BUSY;
        }
        commit(player, storage, TreeWriterPolicy.validatedTree(tree.withActivity(next)));
        return ActivityCommit.COMMITTED;
    }

    /**
     * Runs inside the native finishUsingItem while the hand still holds the full stack. A
     * prepared reset holds the writer token until closeResetTonic.
     */
    static CharacterTreeResetPolicy.Code prepareResetTonic(ServerPlayer player, ItemStack stack,
            RenewalTonicItem.NativeFinish finish) {
        InteractionHand hand = player.getUsedItemHand();
        if (!RenewalTonicItem.exactFinish(player, stack, hand)) {
            return CharacterTreeResetPolicy.Code.INVALID_FINISH;
        }
        CharacterProgressionStorage storage = existing(player);
        CharacterTreeOwnerData tree = tree(player, storage);
        if (tree == null) {
            return CharacterTreeResetPolicy.Code.UNAVAILABLE;
        }
        if (recovery(tree)) {
            return CharacterTreeResetPolicy.Code.RECOVERY_REQUIRED;
        }
        if (WRITERS.containsKey(player.getUUID())) {
            return CharacterTreeResetPolicy.Code.REENTRANT;
        }
        CharacterTreeResetPolicy.Decision decision = CharacterTreeResetPolicy.prepare(tree, tree.ledger().revision());
        if (!decision.prepared()) {
            return decision.rejection();
        }
        finish.before = storage;
        finish.next = TreeWriterPolicy.validatedTree(decision.state());
        finish.stack = stack;
        finish.itemBefore = stack.copy();
        finish.hand = hand;
        WRITERS.put(player.getUUID(), finish);
        finish.ownsWriter = true;
        return CharacterTreeResetPolicy.Code.PREPARED;
    }

    /**
     * After the native completion: the unchanged hand is checked before the owner debits one
     * tonic; the reset is then installed and confirmed only while this frame still holds the
     * writer token and the installed storage is the prepared one.
     */
    static CharacterTreeResetPolicy.Code completeResetTonic(ServerPlayer player, RenewalTonicItem.NativeFinish finish) {
        if (!RenewalTonicItem.currentFrame(player, finish) || existing(player) != finish.before
                || !RenewalTonicItem.unchangedFinalHand(player, finish)) {
            return CharacterTreeResetPolicy.Code.FAILED_BEFORE_CONSUMPTION;
        }
        finish.debitStarted = true;
        finish.stack.shrink(1);
        boolean debited = RenewalTonicItem.exactDebit(player, finish);
        commit(player, finish.before, finish.next);
        CharacterTreeResetPolicy.Code code = CharacterTreeResetPolicy.installationCode(
                debited, existing(player) == finish.next, finish, WRITERS.get(player.getUUID()));
        finish.confirmed = code == CharacterTreeResetPolicy.Code.COMMITTED;
        return code;
    }

    static void closeResetTonic(RenewalTonicItem.NativeFinish finish) {
        if (finish.ownsWriter) {
            WRITERS.remove(finish.player.getUUID(), finish);
            finish.ownsWriter = false;
        }
    }

    /**
     * Installs next only while expected is still the live storage (TreeWriterPolicy.commit). Once
     * the install was attempted, the release observation decides its successor from the pair; the
     * effects and the holder's copy then follow the installed owner. B7Todesmalus calls this by
     * reflection.
     */
    private static Optional<RuntimeException> commit(ServerPlayer player, CharacterProgressionStorage expected,
            CharacterProgressionStorage next) {
        Optional<RuntimeException> failure = TreeWriterPolicy.commit(expected, next, () -> existing(player), storage -> {
            try {
                player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), storage);
            } finally {
                ((CharacterLoadProvenance.Access) player).dtc$characterOwnerCommitted(expected, next);
            }
        });
        ProgressionService.applyAllAttributeModifiers(player);
        syncExisting(player);
        return failure;
    }

    /**
     * Release at login: legacy-only data loaded from disk becomes a schema-2 owner, a player
     * without any saved data is confirmed fresh, and, once every consumer of the tree is
     * integrated, a fresh character gets a new tree and a schema-2 owner migrates into one.
     */
    private static void release(ServerPlayer player) {
        CharacterLoadProvenance.Access access = (CharacterLoadProvenance.Access) player;
        ProgressionData legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
        CharacterProgressionStorage restored = existing(player);
        access.dtc$characterReleaseObservation().prepareLegacyAdoption(player, restored, legacy)
                .ifPresent(adopted -> commit(player, restored, adopted));
        access.dtc$characterConfirmFresh();
        if (CharacterTreeReleaseReadiness.current() != CharacterTreeReleaseReadiness.Status.READY) {
            return;
        }
        CharacterProgressionStorage storage = existing(player);
        CharacterLoadProvenance.ReleaseObservation observation = access.dtc$characterReleaseObservation();
        CharacterTreeReleasePolicy.observedRequest(player.getUUID(), storage, legacy, observation)
                .map(request -> CharacterTreeReleasePolicy.prepare(player.getUUID(), storage, legacy, observation, request))
                .filter(decision -> decision.status() == CharacterTreeReleasePolicy.Status.READY_TO_COMMIT)
                .ifPresent(decision -> commit(player, storage, decision.next()));
    }

    /** An absent observation vouches for a null storage too, which has no owner to read. */
    private static boolean authorized(ServerPlayer player, CharacterProgressionStorage storage) {
        return storage != null && ((CharacterLoadProvenance.Access) player).dtc$characterReleaseObservation()
                .authorizes(storage, player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()));
    }

    private static CharacterTreeOwnerData tree(ServerPlayer player, CharacterProgressionStorage storage) {
        return authorized(player, storage) ? storage.treeOwnerData().orElse(null) : null;
    }

    private static CharacterCraftContract.Snapshot craftSnapshot(CharacterTreeOwnerData tree) {
        return CharacterCraftOwnerPolicy.snapshot(tree, CharacterCraftOwnerPolicy.held(tree));
    }

    /** Mission or craft state that needs recovery blocks tree writers. */
    private static boolean recovery(CharacterTreeOwnerData tree) {
        return tree.missionXp().recoveryRequired() || CharacterCraftOwnerPolicy.held(tree);
    }

    @SubscribeEvent
    public static void serverStarting(ServerStartingEvent event) {
        bridge = CharacterCoreBridge.bind(event.getServer());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        bridge.close();
        bridge = null;
        CharacterActivityService.clearSession();
        RenewalTonicItem.clearFinishSessions();
        WRITERS.clear();
        CRAFT_SESSIONS.clear();
    }

    /** Runs before the other login listeners so they see the released owner. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CharacterActivityService.beforeLogout(player);
        }
    }

    /** The sneak bonus follows crouching: it is refreshed on a tick where crouch and bonus disagree. */
    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CharacterActivityService.observedTick(player);
            AttributeInstance sneak = player.getAttribute(Attributes.SNEAKING_SPEED);
            if (sneak != null && player.isCrouching() != (sneak.getModifier(QuietPresenceEffects.SNEAK) != null)) {
                QuietPresenceEffects.refresh(player);
            }
        }
    }

    /** The observation moves to the clone first; the activity session and health check read it. */
    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer clone && event.getOriginal() instanceof ServerPlayer original) {
            ((CharacterLoadProvenance.Access) clone).dtc$characterCloneFrom(original);
            CharacterActivityService.afterNativeClone(original, clone, !event.isWasDeath());
            CharacterHealthEffects.prepareNativeDeathMaximum(original, clone, !event.isWasDeath());
        }
    }

    /** The respawn is committed before the death penalty may replace the character. */
    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CharacterActivityService.afterRespawn(player);
        }
        B7Todesmalus.nachRespawn(event);
    }

    /** Last, so a death that another listener cancelled gives no kill XP. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        CharacterKillXpService.confirmedDeath(event.getEntity(), event.getSource());
    }

    @SubscribeEvent
    public static void fell(LivingFallEvent event) {
        RouteFindingEffects.falling(event);
    }

    @SubscribeEvent
    public static void visibility(LivingEvent.LivingVisibilityEvent event) {
        QuietPresenceEffects.visibility(event);
    }

    /** Result of commitActivity: BUSY may be retried, REFUSED holds the activity session. */
    enum ActivityCommit {
        COMMITTED,
        BUSY,
        REFUSED
    }
}
