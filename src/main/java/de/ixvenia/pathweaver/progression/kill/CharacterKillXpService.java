/*
 * Awards character experience when a living entity's death is confirmed, and exposes a per-thread
 * witness for direct player kills while that award runs. confirmedDeath stores a NativeKillWitness
 * in a ThreadLocal, runs awardConfirmedDeath, then invalidates the witness and restores whatever
 * the thread held before. Electrical-trap kills go to ElectricalTrapXpService. Other mob kills
 * credited to a ServerPlayer claim a one-time attempt in the victim's persistent data and complete
 * it through an Owner. That Owner re-checks the kill frame, animal claim, night quote and mission
 * admission before reading the snapshot or awarding. Failures are logged and never retried.
 */
package de.ixvenia.pathweaver.progression.kill;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ElectricalTrapKillApi;
import de.ixvenia.dtccore.api.NightKillExperienceApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.ElectricalTrapXpService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CharacterKillXpService {
	private static final Logger LOGGER = LoggerFactory.getLogger(CharacterKillXpService.class);
	/**
	 * Holds the witness for the death currently being processed on this thread. It is null outside
	 * confirmedDeath and also null when that death is not a qualifying direct player kill.
	 */
	private static final ThreadLocal<NativeKillWitness> NATIVE_KILL = new ThreadLocal<>();

	private CharacterKillXpService() {
	}

	public static void confirmedDeath(final LivingEntity entity) {
		// Without a damage source no witness is built, so nativeKillWitness returns null
		// throughout this call.
		confirmedDeath(entity, null);
	}

	/** Opens one exact same-thread close window around the confirmed native death event. */
	public static void confirmedDeath(final LivingEntity entity, final DamageSource source) {
		final NativeKillWitness old = NATIVE_KILL.get();
		// An enclosing witness from an outer call on this thread is marked invalid and never
		// reset. It is restored below but can no longer pass current().
		if (old != null) {
			old.invalid = true;
		}
		// A witness is built only when the same ServerPlayer is both the causing and the direct
		// entity, the victim is already dead, and the kill credit points to that player.
		final NativeKillWitness witness = source != null && source.getEntity() instanceof ServerPlayer player
			&& source.getDirectEntity() == player && !entity.isAlive() && entity.getKillCredit() == player
			? new NativeKillWitness(player, entity, source) : null;
		if (witness == null) {
			// The slot is cleared rather than left holding the outer witness, so a nested
			// non-qualifying death exposes nothing.
			NATIVE_KILL.remove();
		} else {
			NATIVE_KILL.set(witness);
		}
		try {
			awardConfirmedDeath(entity, source);
		} finally {
			// Invalidating before restoring means a reference kept past this call never validates
			// again.
			if (witness != null) {
				witness.invalid = true;
			}
			if (old == null) {
				NATIVE_KILL.remove();
			} else {
				NATIVE_KILL.set(old);
			}
		}
	}

	public static NativeKillWitness nativeKillWitness(final ServerPlayer player, final LivingEntity entity,
			final DamageSource source) {
		final NativeKillWitness witness = NATIVE_KILL.get();
		// Returns the witness only for the exact player, victim and source instances it was
		// created with, and only while every live check still holds.
		return witness != null && witness.current(player, entity, source) ? witness : null;
	}

	private static void awardConfirmedDeath(final LivingEntity victim, final DamageSource source) {
		try {
			final ElectricalTrapKillApi.Kill trapKill = ElectricalTrapKillApi.read(victim, source);
			if (trapKill != null) {
				// Trap kills are handled entirely by the trap service and get no regular kill
				// experience.
				ElectricalTrapXpService.confirmed(victim, source, trapKill);
				return;
			}
			if (!(victim instanceof Mob)) {
				return;
			}
			if (!(victim.level() instanceof ServerLevel level) || !level.getServer().isSameThread() || victim.isRemoved()) {
				return;
			}
			final int mobXp = CharacterKillXpPolicy.baseExperience(
				BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString());
			// Policy experience takes precedence; animal experience is consulted only when the
			// policy gives zero or less for this entity type.
			final int baseXp = mobXp > 0 ? mobXp : animalExperience(victim);
			if (baseXp == 0 || !(victim.getKillCredit() instanceof ServerPlayer player) || !eligible(player, level, victim)) {
				return;
			}
			// The animal claim exists only on the animal path. It records spawn type, tick and
			// base experience so later checks can detect any change.
			final AnimalClaim animal = mobXp == 0 ? new AnimalClaim(victim, level, player, player.connection, victim.getUUID(),
				((Mob) victim).getSpawnType(), level.getGameTime(), baseXp) : null;
			if (!currentAnimal(animal)) {
				return;
			}
			// The claim lives in the victim's persistent data; an empty result ends the award
			// without granting anything.
			final var attempt = CharacterKillXpAttempt.claim(victim.getPersistentData());
			if (attempt.isEmpty()) {
				return;
			}
			final KillFrame frame = new KillFrame(victim, level, player, player.connection,
				victim.getUUID(), level.getGameTime());
			final NightKillExperienceApi.Quote quote = NightKillExperienceApi.read(player);
			// The frame and animal are re-checked after the night quote is read, because that read
			// happens between capture and use.
			if (!frame.current() || !currentAnimal(animal)) {
				return;
			}
			// Only a quote of exactly 5 percent is honoured; any other quote is treated as absent.
			// For example, base 40 with such a quote yields 42.
			final NightKillExperienceApi.Quote presentedQuote = quote != null && quote.percent() == 5 ? quote : null;
			final int grant = NightKillExperienceRules.amount(baseXp, presentedQuote == null ? 0 : presentedQuote.percent());
			final CharacterKillXpAttempt.Owner owner = new CharacterKillXpAttempt.Owner() {
				@Override
				public Optional<CharacterProgressionApi.Snapshot> snapshot() {
					// The same checks run before and after reading the snapshot, so a change
					// during the read yields an empty snapshot.
					if (eligible(player, level, victim) && admitted(player) && currentAnimal(animal)
						&& currentQuote(frame, presentedQuote)) {
						final var snapshot = CharacterProgressionApi.snapshot(player.getUUID());
						return eligible(player, level, victim) && currentAnimal(animal)
							&& currentQuote(frame, presentedQuote) ? snapshot
							: Optional.empty();
					}
					return Optional.empty();
				}

				@Override
				public CharacterProgressionApi.AwardResult award(final CharacterProgressionApi.AwardRequest request) {
					// Awards only if everything still holds at the moment of the award; otherwise
					// the result is unavailable.
					return eligible(player, level, victim) && admitted(player) && currentAnimal(animal)
						&& currentQuote(frame, presentedQuote)
							? CharacterProgressionApi.award(player.getUUID(), request)
							: CharacterProgressionApi.AwardResult.unavailable();
				}
			};
			final CharacterProgressionApi.AwardResult result = attempt.orElseThrow()
				.complete(owner, victim.getUUID(), grant);
			// Only the awarded, at_cap and already_applied results are silent; any other code is
			// logged once.
			if (!"awarded".equals(result.code()) && !"at_cap".equals(result.code())
					&& !"already_applied".equals(result.code())) {
				LOGGER.warn("Confirmed kill XP was held/rejected for player {} victim {}: {}; no retry",
					player.getUUID(), victim.getUUID(), result.code());
			}
		} catch (final RuntimeException exception) {
			LOGGER.error("Confirmed kill XP outcome uncertain for victim {}; no retry", victim.getUUID(), exception);
		}
	}

	private static boolean currentQuote(final KillFrame frame, final NightKillExperienceApi.Quote quote) {
		// The frame is checked on both sides of the quote's supplier, so a change caused while it
		// runs is still caught.
		return frame.current()
			&& (quote == null || quote.current().getAsBoolean())
			&& frame.current();
	}

	private static int animalExperience(final LivingEntity entity) {
		// Non-animals give zero. The tame flag is true only for a tamed TamableAnimal.
		return entity instanceof Animal animal ? CharacterAnimalKillXpPolicy.baseExperience(
			BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).toString(),
			animal.getClass(),
			animal.getSpawnType(),
			animal.isBaby(),
			animal instanceof TamableAnimal tame && tame.isTame()) : 0;
	}

	private static boolean currentAnimal(final AnimalClaim animal) {
		// A null claim, meaning the policy path, always passes.
		return animal == null || animal.current();
	}

	private static boolean eligible(final ServerPlayer player, final ServerLevel level, final LivingEntity victim) {
		final MinecraftServer server = level.getServer();
		// The first argument bundles server-thread, presence, same-level and registered-instance
		// checks into one flag for the policy.
		return CharacterKillXpPolicy.eligiblePlayer(
			server.isSameThread() && !player.isRemoved() && player.level() == level
				&& server.getPlayerList().getPlayer(player.getUUID()) == player,
			player.hasInfiniteMaterials(), player.isSpectator(),
			BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString());
	}

	/** Mission admission is fail-closed. */
	private static boolean admitted(final ServerPlayer player) {
		// Players with an empty tree view skip the mission check entirely.
		return CharacterProgressionOwner.treeView(player).isEmpty()
			|| missionAdmitted(CharacterProgressionApi.missionSnapshot(player.getUUID()));
	}

	public static boolean missionAdmitted(final CharacterProgressionApi.MissionSnapshot snapshot) {
		return switch (snapshot.status()) {
			case UNAVAILABLE, RECOVERY_REQUIRED -> false;
			case UNENROLLED -> true;
			// READY admits only when no slot is physically APPLYING. A READY snapshot without a
			// book throws here.
			case READY -> snapshot.book().orElseThrow().slots().stream()
				.noneMatch(slot -> slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING);
		};
	}

	/** Exact same-thread frame that turns false after entity or level recycling. */
	private record AnimalClaim(LivingEntity victim, ServerLevel level, ServerPlayer player,
			ServerGamePacketListenerImpl connection, UUID victimId, EntitySpawnReason spawnType,
			long tick, int baseXp) {
		/**
		 * Fails on any tick change, entity replacement, credit or connection change, spawn-type
		 * change, or a recomputed animal experience that differs from the captured value.
		 */
		private boolean current() {
			return level.getServer().isSameThread() && level.getGameTime() == tick
				&& victim.level() == level && !victim.isRemoved()
				&& victim.getUUID().equals(victimId) && level.getEntity(victimId) == victim
				&& victim.getKillCredit() == player
				&& eligible(player, level, victim)
				&& connection != null
				&& player.connection == connection && !player.hasDisconnected()
				&& ((Mob) victim).getSpawnType() == spawnType
				&& animalExperience(victim) == baseXp;
		}
	}

	/** Exact kill frame for one tick, invalidated once the victim, player or connection changes. */
	private record KillFrame(LivingEntity victim, ServerLevel level, ServerPlayer player,
			ServerGamePacketListenerImpl connection, UUID victimId, long tick) {
		/**
		 * Unlike AnimalClaim, this also requires the victim to still be dead and the connection to
		 * point back to the same player.
		 */
		private boolean current() {
			return eligible(player, level, victim)
				&& level.getGameTime() == tick
				&& connection != null && player.connection == connection
				&& !player.hasDisconnected() && connection.player == player
				&& victim.level() == level && !victim.isRemoved() && !victim.isAlive()
				&& victim.getUUID().equals(victimId) && level.getEntity(victimId) == victim
				&& victim.getKillCredit() == player;
		}
	}

	/** Thread-owned permit for one confirmed native player kill. */
	public static final class NativeKillWitness {
		private final ServerPlayer player;
		private final LivingEntity victim;
		private final DamageSource source;
		private final Thread thread;
		private final Object connection;
		private final ServerLevel level;
		private final long tick;
		/**
		 * Set only by confirmedDeath and never cleared.
		 */
		private boolean invalid;

		private NativeKillWitness(final ServerPlayer player, final LivingEntity victim,
				final DamageSource source) {
			// Thread, connection, level and tick are captured once at creation and compared on
			// every check.
			thread = Thread.currentThread();
			this.player = player;
			this.victim = victim;
			this.source = source;
			connection = player.connection;
			level = player.level();
			tick = level.getGameTime();
		}

		private boolean current(final ServerPlayer expectedPlayer, final LivingEntity expectedVictim,
				final DamageSource expectedSource) {
			// The NATIVE_KILL.get() == this test makes a nested witness shadow this one until it
			// is restored.
			return !invalid && Thread.currentThread() == thread && NATIVE_KILL.get() == this
				&& player == expectedPlayer && victim == expectedVictim && source == expectedSource
				&& level.getServer().isSameThread()
				&& player.level() == level && victim.level() == level && level.getGameTime() == tick
				&& player.connection != null
				&& player.connection == connection && player.connection.player == player
				&& !player.hasDisconnected()
				&& !player.isRemoved() && player.isAlive()
				&& level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
				&& level.getEntity(victim.getUUID()) == victim && !victim.isRemoved()
				&& !victim.isAlive() && victim.getKillCredit() == player;
		}
	}
}
