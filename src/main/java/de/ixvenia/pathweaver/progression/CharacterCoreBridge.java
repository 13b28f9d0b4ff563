/*
 * Exposes this mod's per-player character progression to the shared character API as its single
 * registered provider, and also registers a heavy-kill observation source. Every call resolves an
 * online player on the owning server thread through player(); all API methods fail once the
 * registration is closed or replaced. Read methods build a snapshot from the player's progression
 * storage, legacy attachment and release observation. They then re-check that registration, player
 * instance, storage and observation are unchanged, and discard the snapshot if anything moved.
 * Award, repair, craft and mission calls delegate to CharacterProgressionOwner after the same
 * player resolution, and close releases both registrations.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.BlockRepairCompletion;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.HeavyKillOwnerObservationApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeAwardPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeVitalsPolicy;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CharacterCoreBridge implements CharacterProgressionApi.Provider, AutoCloseable {
	private final MinecraftServer server;
	/**
	 * Null before bind assigns it and after close; player() treats null or non-current as "no
	 * provider", which makes every API method return its unavailable or empty result.
	 */
	private CharacterProgressionApi.Registration registration;
	private HeavyKillOwnerObservationApi.Registration killObservationRegistration;

	private CharacterCoreBridge(MinecraftServer server) {
		this.server = server;
	}

	/**
	 * Registers the provider first and throws if another character owner already holds the slot.
	 * The kill observer only forwards to CharacterKillOwnerContinuation with a liveness check: the
	 * registration must still be current and the player id must still resolve to that exact player
	 * instance.
	 */
	public static CharacterCoreBridge bind(MinecraftServer server) {
		var bridge = new CharacterCoreBridge(server);
		bridge.registration = CharacterProgressionApi.registerProvider(
			PathweaverProgression.id("character_owner"), bridge).orElseThrow(() -> new IllegalStateException("A character owner is already registered"));
		try {
			bridge.killObservationRegistration = HeavyKillOwnerObservationApi.registerSource(server,
				(player, zombie, source, snapshot) -> CharacterKillOwnerContinuation.observe(player, zombie, source, snapshot,
					() -> bridge.registration != null && bridge.registration.isCurrent()
						&& bridge.player(player.getUUID()) == player));
			return bridge;
		} catch (LinkageError | RuntimeException failure) {
			bridge.registration.close();
			bridge.registration = null;
			throw failure;
		}
	}

	/**
	 * Throws rather than returning null when called off the server thread. Methods that take a
	 * target check the thread first and return empty, but snapshot, award, missionSnapshot and
	 * mission reach this throw directly. Returns null for a stale registration, an offline player,
	 * or a player whose level belongs to another server instance.
	 */
	private ServerPlayer player(UUID playerId) {
		if (!this.server.isSameThread()) throw new IllegalStateException("Character API requires owning server thread");
		if (this.registration == null || !this.registration.isCurrent()) return null;
		var current = this.server.getPlayerList().getPlayer(playerId);
		return current == null || current.level().getServer() != this.server ? null : current;
	}

	@Override
	public Optional<CharacterProgressionApi.Snapshot> snapshot(UUID playerId) {
		var player = player(playerId);
		return player == null ? Optional.empty() : snapshotOf(CharacterProgressionOwner.existing(player));
	}

	/**
	 * Empty when TreeWriterPolicy yields no ledger; otherwise copies ledger totals and the current
	 * level's progress split into the snapshot.
	 */
	static Optional<CharacterProgressionApi.Snapshot> snapshotOf(CharacterProgressionStorage storage) {
		return TreeWriterPolicy.ledger(storage).map(data -> {
			var progress = data.progress();
			return new CharacterProgressionApi.Snapshot(1, data.revision(),
				data.lifetimeXp(), data.level(), progress.xpInLevel(), progress.xpForNextLevel(),
				data.earnedLevelPoints(), data.availableLevelPoints());
		});
	}

	@Override
	public Optional<CharacterProgressionApi.VitalsSnapshot> vitalsSnapshot(MinecraftServer target, UUID playerId) {
		if (target != this.server || !this.server.isSameThread()) return Optional.empty();
		var player = player(playerId);
		// Only players that implement CharacterLoadProvenance.Access carry a release observation;
		// anything else yields empty.
		if (player == null || player.isRemoved() || !(player instanceof CharacterLoadProvenance.Access access)) return Optional.empty();
		var storage = CharacterProgressionOwner.existing(player);
		var legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
		var snapshot = vitalsOf(storage, legacy, access.dtc$characterReleaseObservation());
		// Evaluation may run arbitrary policy code, so the snapshot is kept only if the
		// registration, player instance, server, storage identity and observation authorization
		// all still hold afterwards.
		return registration != null && registration.isCurrent() && !player.isRemoved() && player.level().getServer() == this.server
			&& this.server.getPlayerList().getPlayer(playerId) == player
			&& CharacterProgressionOwner.existing(player) == storage
			&& access.dtc$characterReleaseObservation().authorizes(storage,
				player.getExistingDataOrNull(ModAttachments.PROGRESSION.get())) ? snapshot : Optional.empty();
	}

	/**
	 * Returns empty unless the observation authorizes this exact storage and legacy pair. It is
	 * also empty when storage has no tree owner data, even if legacy data exists; the revision
	 * comes from the same tree data as the vitals.
	 */
	static Optional<CharacterProgressionApi.VitalsSnapshot> vitalsOf(
		CharacterProgressionStorage storage, ProgressionData legacy,
		CharacterLoadProvenance.ReleaseObservation observation) {
		if (storage == null || observation == null || !observation.authorizes(storage, legacy)) return Optional.empty();
		return storage.treeOwnerData().map(data -> {
			var vitals = CharacterTreeVitalsPolicy.evaluate(data);
			return new CharacterProgressionApi.VitalsSnapshot(data.ledger().revision(), vitals.characterLevel(), vitals.baseHealthDtc(),
				vitals.healthPerkBonusDtc(), vitals.baseStamina(), vitals.staminaPerkBonus());
		});
	}

	@Override
	public Optional<CharacterProgressionApi.ActivitySnapshot> activitySnapshot(MinecraftServer target, UUID playerId) {
		if (target != this.server || !this.server.isSameThread()) return Optional.empty();
		var player = player(playerId);
		// snapshotAllowed is checked both here and in the final re-validation, so a permission
		// change during construction drops the result.
		if (player == null || player.isRemoved() || !CharacterActivityService.snapshotAllowed(player)) return Optional.empty();
		var data = CharacterProgressionOwner.activityState(player).orElse(null);
		// Only an ACTIVE activity mode is reported; the epoch is then read with orElseThrow, so an
		// ACTIVE state without an epoch would throw NoSuchElementException.
		if (data == null || data.activity().mode() != CharacterActivityData.Mode.ACTIVE) return Optional.empty();
		var storage = CharacterProgressionOwner.existing(player);
		var activity = data.activity();
		int level = data.ledger().level();
		var snapshot = new CharacterProgressionApi.ActivitySnapshot(activity.epoch().orElseThrow(), data.ledger().revision(),
			activity.revision(), activity.lifeSequence(), activity.observedTicks(), activity.adjustedTicks(), level,
			activity.survivedDays(level), activity.threatStage(level));
		// Besides the storage, the activity state object itself must be the identical instance
		// afterwards, so any replacement of activity data during construction discards the
		// snapshot.
		return this.registration != null && this.registration.isCurrent() && !player.isRemoved()
			&& this.server.getPlayerList().getPlayer(playerId) == player && player.level().getServer() == this.server
			&& CharacterProgressionOwner.existing(player) == storage
			&& CharacterProgressionOwner.activityState(player).orElse(null) == data
			&& CharacterActivityService.snapshotAllowed(player) ? Optional.of(snapshot) : Optional.empty();
	}

	@Override
	public Optional<CharacterProgressionApi.BrawlingSnapshot> brawlingSnapshot(MinecraftServer target, UUID playerId) {
		if (target != this.server || !this.server.isSameThread()) return Optional.empty();
		var player = player(playerId);
		if (player == null || player.isRemoved() || !(player instanceof CharacterLoadProvenance.Access access)) return Optional.empty();
		var storage = CharacterProgressionOwner.existing(player);
		var legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
		var snapshot = brawlingOf(storage, legacy, access.dtc$characterReleaseObservation());
		return registration != null && registration.isCurrent() && !player.isRemoved() && player.level().getServer() == this.server
			&& this.server.getPlayerList().getPlayer(playerId) == player && CharacterProgressionOwner.existing(player) == storage
			&& access.dtc$characterReleaseObservation().authorizes(storage,
				player.getExistingDataOrNull(ModAttachments.PROGRESSION.get())) ? snapshot : Optional.empty();
	}

	/**
	 * Same authorization gate as vitalsOf; reports the bare-hands skill rank together with the
	 * ledger revision it was read at.
	 */
	static Optional<CharacterProgressionApi.BrawlingSnapshot> brawlingOf(
		CharacterProgressionStorage storage, ProgressionData legacy,
		CharacterLoadProvenance.ReleaseObservation observation) {
		if (storage == null || observation == null || !observation.authorizes(storage, legacy)) return Optional.empty();
		return storage.treeOwnerData().map(data -> new CharacterProgressionApi.BrawlingSnapshot(
			data.ledger().revision(), data.investment().ranks().rank("b7_skills:bare_hands")));
	}

	@Override
	public Optional<CharacterProgressionApi.ArmorCareSnapshot> armorCareSnapshot(MinecraftServer target, UUID playerId) {
		if (target != this.server || !this.server.isSameThread()) return Optional.empty();
		var player = player(playerId);
		if (player == null || player.isRemoved() || !(player instanceof CharacterLoadProvenance.Access access)) return Optional.empty();
		var storage = CharacterProgressionOwner.existing(player);
		var legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
		var snapshot = armorCareOf(storage, legacy, access.dtc$characterReleaseObservation());
		// Same discard-if-changed re-validation as the other single-player snapshots.
		return registration != null && registration.isCurrent() && player.level().getServer() == this.server
			&& !player.isRemoved() && this.server.getPlayerList().getPlayer(playerId) == player
			&& CharacterProgressionOwner.existing(player) == storage
			&& access.dtc$characterReleaseObservation().authorizes(storage,
				player.getExistingDataOrNull(ModAttachments.PROGRESSION.get())) ? snapshot : Optional.empty();
	}

	/**
	 * Reads the three gear-care ranks from one tree owner data instance, so all three and the
	 * revision come from the same state.
	 */
	static Optional<CharacterProgressionApi.ArmorCareSnapshot> armorCareOf(
		CharacterProgressionStorage storage, ProgressionData legacy,
		CharacterLoadProvenance.ReleaseObservation observation) {
		if (storage == null || observation == null || !observation.authorizes(storage, legacy)) return Optional.empty();
		return storage.treeOwnerData().map(data -> new CharacterProgressionApi.ArmorCareSnapshot(
			data.ledger().revision(), data.investment().ranks().rank("b7_skills:light_gear_care"),
			data.investment().ranks().rank("b7_skills:medium_gear_care"),
			data.investment().ranks().rank("b7_skills:heavy_gear_care")));
	}

	@Override
	public Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer target, UUID playerId) {
		if (target != this.server || !this.server.isSameThread()) return Optional.empty();
		var player = player(playerId);
		if (player == null || player.isRemoved() || !(player instanceof CharacterLoadProvenance.Access access))
			return Optional.empty();
		var storage = CharacterProgressionOwner.existing(player);
		var legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
		var snapshot = CharacterSkillRankProjection.project(playerId, storage, legacy,
			access.dtc$characterReleaseObservation());
		/* Accept only when the player, owner and release observation are unchanged after projection. */
		return registration != null && registration.isCurrent() && !player.isRemoved()
			&& player.level().getServer() == this.server && this.server.getPlayerList().getPlayer(playerId) == player
			&& CharacterProgressionOwner.existing(player) == storage
			&& access.dtc$characterReleaseObservation().authorizes(storage,
				player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()))
			? snapshot : Optional.empty();
	}

	/**
	 * Captures everything read for one player before projection, so the validity check can later
	 * compare each value by identity.
	 */
	private record RankBatchEntry(ServerPlayer player, CharacterProgressionStorage storage, ProgressionData legacy,
		CharacterLoadProvenance.Access access, CharacterLoadProvenance.ReleaseObservation observation) {
	}

	@Override
	public Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(
		MinecraftServer target, List<UUID> playerIds) {
		// An empty list or duplicate ids reject the whole batch, e.g. [a, b, a] gives a set of
		// size 2 against a list of size 3.
		if (target != this.server || !this.server.isSameThread() || playerIds.isEmpty()
			|| new HashSet<>(playerIds).size() != playerIds.size()) {
			return Optional.empty();
		}
		var entries = new ArrayList<RankBatchEntry>();
		// All-or-nothing: one offline, removed, disconnected or non-Access player makes the whole
		// batch empty instead of omitting that entry.
		for (UUID playerId : playerIds) {
			var player = player(playerId);
			if (player == null || player.isRemoved() || player.hasDisconnected()
				|| !(player instanceof CharacterLoadProvenance.Access access)) {
				return Optional.empty();
			}
			entries.add(new RankBatchEntry(player, CharacterProgressionOwner.existing(player),
				player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()), access,
				access.dtc$characterReleaseObservation()));
		}
		// The first function projects one entry; the second re-validates it. Unlike
		// skillRanksSnapshot, this check demands the legacy attachment and release observation be
		// the identical objects captured earlier, not just still authorizing.
		var snapshots = CharacterSkillBatchRead.read(entries, entry -> CharacterSkillRankProjection.project(
				entry.player().getUUID(), entry.storage(), entry.legacy(), entry.observation()),
			entry -> registration != null && registration.isCurrent() && !entry.player().isRemoved()
				&& !entry.player().hasDisconnected() && entry.player().level().getServer() == this.server
				&& this.server.getPlayerList().getPlayer(entry.player().getUUID()) == entry.player()
				&& CharacterProgressionOwner.existing(entry.player()) == entry.storage()
				&& entry.player().getExistingDataOrNull(ModAttachments.PROGRESSION.get()) == entry.legacy()
				&& entry.access().dtc$characterReleaseObservation() == entry.observation());
		// An empty result from the batch read discards the whole batch; otherwise results are
		// matched back to entries by index, so that read must return one element per entry in
		// entry order.
		if (snapshots.isEmpty()) return Optional.empty();
		var result = new LinkedHashMap<UUID, Optional<CharacterSkillRanks.Snapshot>>();
		for (int index = 0; index < entries.size(); index++) {
			result.put(entries.get(index).player().getUUID(), snapshots.orElseThrow().get(index));
		}
		// Map.copyOf yields an unmodifiable map without a guaranteed iteration order, so callers
		// look results up by player id.
		return Optional.of(Map.copyOf(result));
	}

	@Override
	public Optional<CharacterProgressionApi.RepairOwnerView> repairObservation(MinecraftServer target, UUID playerId) {
		if (target != this.server || !this.server.isSameThread()) return Optional.empty();
		var player = player(playerId);
		// Calls player() a second time after building the view, confirming the registration is
		// still current and the id still maps to the same instance.
		var view = player == null ? Optional.<CharacterProgressionApi.RepairOwnerView>empty()
			: CharacterProgressionOwner.repairOwnerView(player);
		return registration != null && registration.isCurrent() && player != null
			&& player(playerId) == player ? view : Optional.empty();
	}

	@Override
	public CharacterProgressionApi.AwardResult repair(
		MinecraftServer target, UUID playerId, BlockRepairCompletion.Receipt receipt) {
		if (target != this.server || !this.server.isSameThread()) return CharacterProgressionApi.AwardResult.unavailable();
		var player = player(playerId);
		// The receipt must name the identical resolved player instance; a receipt for another
		// player, or a stale instance of this one, is unavailable.
		return player != null && receipt.player() == player
			? CharacterProgressionOwner.awardRepair(player, receipt)
			: CharacterProgressionApi.AwardResult.unavailable();
	}

	/**
	 * Outcome of route(): which storage an ordinary award is written to, or why it is refused.
	 */
	enum AwardRoute {
		TREE,
		LEGACY,
		MISSION_BLOCKED,
		UNAVAILABLE
	}

	/* Mission claims never allocate through this ordinary award path. */
	static AwardRoute route(CharacterProgressionStorage storage,
		CharacterProgressionApi.AwardSource source) {
		// Mission claims are blocked before storage is inspected, so even a player without storage
		// gets MISSION_BLOCKED.
		if (source == CharacterProgressionApi.AwardSource.MISSION_CLAIMED) return AwardRoute.MISSION_BLOCKED;
		if (source != CharacterProgressionApi.AwardSource.BOOK_CONSUMED
			&& source != CharacterProgressionApi.AwardSource.CHALLENGE_CLAIMED
			&& source != CharacterProgressionApi.AwardSource.KILL_CONFIRMED
			&& source != CharacterProgressionApi.AwardSource.MEDICINE_CONSUMED
			&& source != CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED) {
			return AwardRoute.UNAVAILABLE;
		}
		// Tree data wins when both tree and legacy data are present; legacy is only used when no
		// tree data exists.
		return storage == null ? AwardRoute.UNAVAILABLE
			: storage.treeOwnerData().isPresent() ? AwardRoute.TREE
			: storage.legacyOwnerData().isPresent() ? AwardRoute.LEGACY : AwardRoute.UNAVAILABLE;
	}

	@Override
	public CharacterProgressionApi.AwardResult award(UUID playerId, CharacterProgressionApi.AwardRequest request) {
		var player = player(playerId);
		if (player == null) return CharacterProgressionApi.AwardResult.unavailable();
		var storage = CharacterProgressionOwner.existing(player);
		// Medicine and harvest awards into tree storage additionally need a skill-rank snapshot to
		// be available, a mission state admitted by medicineMissionAdmitted, and unchanged storage
		// after both reads.
		if ((request.source() == CharacterProgressionApi.AwardSource.MEDICINE_CONSUMED
			|| request.source() == CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED)
			&& storage != null && storage.treeOwnerData().isPresent()) {
			var skills = skillRanksSnapshot(this.server, playerId);
			var mission = CharacterProgressionOwner.missionSnapshot(player);
			if (skills.isEmpty() || !medicineMissionAdmitted(mission)
				|| CharacterProgressionOwner.existing(player) != storage) {
				return CharacterProgressionApi.AwardResult.unavailable();
			}
		}
		return switch (route(storage, request.source())) {
			// Refused with zero XP; the revision is the current ledger revision, or -1 when no
			// ledger exists.
			case MISSION_BLOCKED -> new CharacterProgressionApi.AwardResult("mission_receipt_required", 0L,
				TreeWriterPolicy.ledger(storage).map(CharacterProgressionData::revision).orElse(-1L));
			// AwardKind is looked up by the source's constant name. route() only lets the five
			// listed sources reach here, and a name missing from AwardKind would throw
			// IllegalArgumentException.
			case TREE -> CharacterProgressionOwner.awardTree(player,
				CharacterOwnerData.AwardKind.valueOf(request.source().name()),
				request.completionId(), request.baseXp(), request.expectedRevision())
				.map(CharacterCoreBridge::treeResult)
				.orElseGet(CharacterProgressionApi.AwardResult::unavailable);
			case LEGACY -> CharacterProgressionOwner.mutate(player,
				data -> data.award(CharacterOwnerData.AwardKind.valueOf(request.source().name()),
					request.completionId(), request.baseXp(), request.expectedRevision()))
				.map(change -> new CharacterProgressionApi.AwardResult(change.code(), change.acceptedXp(),
					change.state().ledger().revision()))
				.orElseGet(CharacterProgressionApi.AwardResult::unavailable);
			case UNAVAILABLE -> CharacterProgressionApi.AwardResult.unavailable();
		};
	}

	/**
	 * UNENROLLED always admits. READY admits only while no reward slot is physically APPLYING, and
	 * reads the book with orElseThrow, so READY must carry a book. UNAVAILABLE and
	 * RECOVERY_REQUIRED always refuse.
	 */
	static boolean medicineMissionAdmitted(CharacterProgressionApi.MissionSnapshot mission) {
		return switch (mission.status()) {
			case UNENROLLED -> true;
			case READY -> mission.book().orElseThrow().slots().stream()
				.noneMatch(slot -> slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING);
			case UNAVAILABLE, RECOVERY_REQUIRED -> false;
		};
	}

	@Override
	public CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer target, UUID playerId) {
		if (target != this.server || !this.server.isSameThread()) return CharacterCraftContract.Snapshot.unavailable();
		var player = player(playerId);
		// A removed player is reported unavailable even while still listed on the server.
		return player == null || player.isRemoved() ? CharacterCraftContract.Snapshot.unavailable()
			: CharacterProgressionOwner.craftSnapshot(player);
	}

	@Override
	public CharacterCraftContract.Result craft(MinecraftServer target, UUID playerId,
		CharacterCraftContract.Command command) {
		if (target != this.server || !this.server.isSameThread()) return CharacterCraftContract.Result.unavailable();
		var player = player(playerId);
		return player == null || player.isRemoved() ? CharacterCraftContract.Result.unavailable()
			: CharacterProgressionOwner.craft(player, command);
	}

	/**
	 * Has no target check, so an off-thread call throws from player() instead of returning
	 * unavailable.
	 */
	@Override
	public CharacterProgressionApi.MissionSnapshot missionSnapshot(UUID playerId) {
		var player = player(playerId);
		return player == null ? CharacterProgressionApi.MissionSnapshot.unavailable()
			: CharacterProgressionOwner.missionSnapshot(player);
	}

	@Override
	public CharacterProgressionApi.MissionResult mission(
		UUID playerId, CharacterProgressionApi.MissionCommand command) {
		var player = player(playerId);
		return player == null ? CharacterProgressionApi.MissionResult.unavailable()
			: CharacterProgressionOwner.mission(player, command);
	}

	/**
	 * The switch has no default, so adding a new outcome constant breaks compilation until a code
	 * string is chosen for it. The returned revision is the one in the resulting state.
	 */
	static CharacterProgressionApi.AwardResult treeResult(CharacterTreeAwardPolicy.Result result) {
		String code = switch (result.outcome()) {
			case AWARDED -> "awarded";
			case AT_CAP_RECORDED -> "at_cap";
			case ALREADY_APPLIED -> "already_applied";
			case RECEIPT_CONFLICT -> "receipt_conflict";
			case STALE_REVISION -> "stale_revision";
			case REVISION_EXHAUSTED -> "revision_exhausted";
			case INVALID_REQUEST -> "invalid_request";
			case UNSUPPORTED_SOURCE -> "unsupported_source";
			case MISSION_RECEIPT_REQUIRED -> "mission_receipt_required";
		};
		return new CharacterProgressionApi.AwardResult(
			code, result.acceptedXp(), result.state().ledger().revision());
	}

	@Override
	public void close() {
		if (this.killObservationRegistration != null) {
			this.killObservationRegistration.close();
			this.killObservationRegistration = null;
		}
		if (this.registration != null) {
			this.registration.close();
			this.registration = null;
		}
	}
}
