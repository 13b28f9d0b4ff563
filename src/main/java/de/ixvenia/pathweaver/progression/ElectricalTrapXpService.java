/*
 * Grants kill XP to a trap's owner once a trap kill is confirmed. It consumes the one-shot trap
 * token, claims the victim's kill attempt, and checks that the player's released tree, the
 * projected ranks, the live ranks and the ledger all agree. The amount is derived from the victim
 * type and the owner's WORKSHOP_METHOD rank. The award runs through an Owner callback that
 * re-checks, at each call, that every captured object is still current. Any failed check returns
 * silently.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ElectricalTrapKillApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpAttempt;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpPolicy;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;
import de.ixvenia.pathweaver.progression.kill.ElectricalTrapExperienceRules;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Awards kill XP to the owner of a confirmed electrical trap kill. */
public final class ElectricalTrapXpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElectricalTrapXpService.class);

    private ElectricalTrapXpService() {
    }

    public static void confirmed(
            LivingEntity victim, DamageSource source, ElectricalTrapKillApi.Kill trap) {
        // The try-with-resources closes the trap kill on every path, including each early return.
        try (trap) {
            // Consumption happens first, so a kill can be processed at most once; a second
            // confirmation gets false and stops here.
            if (!trap.consume()) {
                return;
            }
            CharacterKillXpAttempt attempt =
                    CharacterKillXpAttempt.claim(victim.getPersistentData()).orElse(null);
            ServerPlayer player = trap.owner();
            if (attempt == null
                    || player == null
                    || !trap.current(victim, source)
                    || !(player instanceof CharacterLoadProvenance.Access access)) {
                return;
            }
            CharacterProgressionApi.ProviderWitness provider =
                    CharacterProgressionApi.providerWitness();
            if (!provider.bound()) {
                return;
            }
            UUID playerId = player.getUUID();
            CharacterProgressionStorage storage =
                    CharacterProgressionOwner.existing(player);
            ProgressionData legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
            CharacterLoadProvenance.ReleaseObservation observation =
                    access.dtc$characterReleaseObservation();
            // Only players who already have a tree, and whose observation authorizes the exact
            // storage and legacy pair, can earn trap XP.
            if (storage == null
                    || storage.treeOwnerData().isEmpty()
                    || !observation.authorizes(storage, legacy)) {
                return;
            }
            CharacterSkillRanks.Snapshot projected =
                    CharacterSkillRankProjection.project(playerId, storage, legacy, observation)
                            .orElse(null);
            CharacterSkillRanks.Snapshot live =
                    CharacterProgressionApi.skillRanksSnapshot(player.level().getServer(), playerId)
                            .orElse(null);
            CharacterProgressionApi.Snapshot ledger =
                    CharacterProgressionApi.snapshot(playerId).orElse(null);
            // The rank projection computed here must equal the live snapshot, the ledger revision
            // must match the live ranks' owner revision, and the storage's bridged snapshot must
            // equal the ledger. Together these rule out awarding against out-of-sync state.
            if (projected == null
                    || live == null
                    || !projected.equals(live)
                    || ledger == null
                    || ledger.revision() != live.ownerRevision()
                    || CharacterCoreBridge.snapshotOf(storage)
                            .filter(ledger::equals)
                            .isEmpty()) {
                return;
            }
            int rank = live.rank(CharacterSkillRanks.Role.WORKSHOP_METHOD);
            String type =
                    BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
            // A zero amount, or a mission state that is not admitted, ends processing before the
            // attempt is completed.
            int amount = ElectricalTrapExperienceRules.amount(
                    CharacterKillXpPolicy.baseExperience(type), rank);
            if (amount == 0
                    || !CharacterKillXpService.missionAdmitted(
                            CharacterProgressionApi.missionSnapshot(playerId))) {
                return;
            }

            CharacterProgressionApi.AwardResult result = attempt.complete(
                    new CharacterKillXpAttempt.Owner() {
                        private boolean current() {
                            // State can change between the checks above and the moment the attempt
                            // calls back, so each call re-verifies the trap, the same storage,
                            // legacy and observation objects by reference, and the provider. If
                            // any differ, it reports no snapshot or an unavailable award.
                            return trap.current(victim, source)
                                    && CharacterProgressionOwner.existing(player) == storage
                                    && player.getExistingDataOrNull(
                                                    ModAttachments.PROGRESSION.get())
                                            == legacy
                                    && access.dtc$characterReleaseObservation() == observation
                                    && observation.authorizes(storage, legacy)
                                    && provider.current();
                        }

                        @Override
                        public Optional<CharacterProgressionApi.Snapshot> snapshot() {
                            return current() ? Optional.of(ledger) : Optional.empty();
                        }

                        @Override
                        public CharacterProgressionApi.AwardResult award(
                                CharacterProgressionApi.AwardRequest request) {
                            return current()
                                    ? CharacterProgressionApi.award(playerId, request)
                                    : CharacterProgressionApi.AwardResult.unavailable();
                        }
                    },
                    victim.getUUID(),
                    amount);
            // awarded, at_cap and already_applied count as settled; any other code is logged and
            // the XP is dropped without a retry.
            if (!"awarded".equals(result.code())
                    && !"at_cap".equals(result.code())
                    && !"already_applied".equals(result.code())) {
                LOGGER.warn("Electrical trap kill XP held for victim {}: {}; no retry",
                        victim.getUUID(), result.code());
            }
        }
    }
}
