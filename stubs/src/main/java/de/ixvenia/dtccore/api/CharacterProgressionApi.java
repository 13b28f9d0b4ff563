// Stand-in for the sibling mod b7_core's CharacterProgressionApi: one character-owner provider slot and the static facade over it.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionPreEnrollment;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * Exactly one mod owns the character (level, XP, skill ranks, mission and craft rights). It
 * registers a Provider here; every static call is answered by that provider, or with the empty /
 * unavailable value while none is registered.
 */
public final class CharacterProgressionApi {
    private static Registration current;

    private CharacterProgressionApi() {
    }

    /** Takes the single provider slot; empty when another provider holds it. */
    public static synchronized Optional<Registration> registerProvider(Identifier id, Provider provider) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(provider, "provider");
        if (current != null) {
            return Optional.empty();
        }
        current = new Registration(id, provider);
        return Optional.of(current);
    }

    /** The registration holding the slot right now, if any. */
    public static synchronized Optional<Registration> registration() {
        return Optional.ofNullable(current);
    }

    public static synchronized ProviderWitness providerWitness() {
        return new ProviderWitness(current);
    }

    private static synchronized Provider provider() {
        return current == null ? null : current.provider;
    }

    public static Optional<Snapshot> snapshot(UUID playerId) {
        Provider provider = provider();
        return provider == null ? Optional.empty() : orEmpty(provider.snapshot(playerId));
    }

    public static Optional<VitalsSnapshot> vitalsSnapshot(MinecraftServer server, UUID playerId) {
        Provider provider = provider();
        return provider == null ? Optional.empty() : orEmpty(provider.vitalsSnapshot(server, playerId));
    }

    public static Optional<ActivitySnapshot> activitySnapshot(MinecraftServer server, UUID playerId) {
        Provider provider = provider();
        return provider == null ? Optional.empty() : orEmpty(provider.activitySnapshot(server, playerId));
    }

    public static Optional<BrawlingSnapshot> brawlingSnapshot(MinecraftServer server, UUID playerId) {
        Provider provider = provider();
        return provider == null ? Optional.empty() : orEmpty(provider.brawlingSnapshot(server, playerId));
    }

    public static Optional<ArmorCareSnapshot> armorCareSnapshot(MinecraftServer server, UUID playerId) {
        Provider provider = provider();
        return provider == null ? Optional.empty() : orEmpty(provider.armorCareSnapshot(server, playerId));
    }

    public static Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer server, UUID playerId) {
        Provider provider = provider();
        return provider == null ? Optional.empty() : orEmpty(provider.skillRanksSnapshot(server, playerId));
    }

    public static Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(
            MinecraftServer server, List<UUID> playerIds) {
        Provider provider = provider();
        return provider == null ? Optional.empty()
                : orEmpty(provider.skillRanksBatchSnapshot(server, List.copyOf(playerIds)));
    }

    public static Optional<RepairOwnerView> repairObservation(MinecraftServer server, UUID playerId) {
        Provider provider = provider();
        return provider == null ? Optional.empty() : orEmpty(provider.repairObservation(server, playerId));
    }

    public static AwardResult repair(MinecraftServer server, UUID playerId, BlockRepairCompletion.Receipt receipt) {
        Provider provider = provider();
        return provider == null ? AwardResult.unavailable()
                : orUnavailable(provider.repair(server, playerId, Objects.requireNonNull(receipt)));
    }

    public static AwardResult award(UUID playerId, AwardRequest request) {
        Provider provider = provider();
        return provider == null ? AwardResult.unavailable()
                : orUnavailable(provider.award(playerId, Objects.requireNonNull(request)));
    }

    public static CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer server, UUID playerId) {
        Provider provider = provider();
        CharacterCraftContract.Snapshot result = provider == null ? null : provider.craftSnapshot(server, playerId);
        return result == null ? CharacterCraftContract.Snapshot.unavailable() : result;
    }

    public static CharacterCraftContract.Result craft(MinecraftServer server, UUID playerId,
            CharacterCraftContract.Command command) {
        Provider provider = provider();
        CharacterCraftContract.Result result = provider == null ? null
                : provider.craft(server, playerId, Objects.requireNonNull(command));
        return result == null ? CharacterCraftContract.Result.unavailable() : result;
    }

    public static MissionSnapshot missionSnapshot(UUID playerId) {
        Provider provider = provider();
        MissionSnapshot result = provider == null ? null : provider.missionSnapshot(playerId);
        return result == null ? MissionSnapshot.unavailable() : result;
    }

    public static MissionResult mission(UUID playerId, MissionCommand command) {
        Provider provider = provider();
        MissionResult result = provider == null ? null : provider.mission(playerId, Objects.requireNonNull(command));
        return result == null ? MissionResult.unavailable() : result;
    }

    private static <T> Optional<T> orEmpty(Optional<T> value) {
        return value == null ? Optional.empty() : value;
    }

    private static AwardResult orUnavailable(AwardResult value) {
        return value == null ? AwardResult.unavailable() : value;
    }

    /** What the character owner answers. */
    public interface Provider {
        Optional<Snapshot> snapshot(UUID playerId);

        Optional<VitalsSnapshot> vitalsSnapshot(MinecraftServer server, UUID playerId);

        Optional<ActivitySnapshot> activitySnapshot(MinecraftServer server, UUID playerId);

        Optional<BrawlingSnapshot> brawlingSnapshot(MinecraftServer server, UUID playerId);

        Optional<ArmorCareSnapshot> armorCareSnapshot(MinecraftServer server, UUID playerId);

        Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer server, UUID playerId);

        Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(MinecraftServer server,
                List<UUID> playerIds);

        Optional<RepairOwnerView> repairObservation(MinecraftServer server, UUID playerId);

        AwardResult repair(MinecraftServer server, UUID playerId, BlockRepairCompletion.Receipt receipt);

        AwardResult award(UUID playerId, AwardRequest request);

        CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer server, UUID playerId);

        CharacterCraftContract.Result craft(MinecraftServer server, UUID playerId, CharacterCraftContract.Command command);

        MissionSnapshot missionSnapshot(UUID playerId);

        MissionResult mission(UUID playerId, MissionCommand command);
    }

    /** Handle on the provider slot; stale once closed or once the slot is held by another registration. */
    public static final class Registration {
        private final Identifier id;
        private final Provider provider;
        private boolean closed;

        private Registration(Identifier id, Provider provider) {
            this.id = id;
            this.provider = provider;
        }

        public Identifier id() {
            return id;
        }

        public boolean isCurrent() {
            synchronized (CharacterProgressionApi.class) {
                return !closed && current == this;
            }
        }

        /** Frees the slot if this registration holds it; idempotent. */
        public void close() {
            synchronized (CharacterProgressionApi.class) {
                closed = true;
                if (current == this) {
                    current = null;
                }
            }
        }
    }

    /** Remembers which registration (if any) held the slot when it was taken. */
    public static final class ProviderWitness {
        private final Registration registration;

        private ProviderWitness(Registration registration) {
            this.registration = registration;
        }

        /** A provider was registered when the witness was taken. */
        public boolean bound() {
            return registration != null;
        }

        /** That same registration still holds the slot. */
        public boolean current() {
            return registration != null && registration.isCurrent();
        }
    }

    public record Snapshot(int schema, long revision, long lifetimeXp, int level, long xpInLevel, long xpForNextLevel,
            int earnedLevelPoints, int availableLevelPoints) {
        public static final int SCHEMA = 1;

        public Snapshot {
            if (schema != SCHEMA || revision < 0 || lifetimeXp < 0 || level < 1 || xpInLevel < 0
                    || xpForNextLevel < 0 || earnedLevelPoints < 0 || availableLevelPoints < 0) {
                throw new IllegalArgumentException("Invalid character snapshot");
            }
        }
    }

    public record VitalsSnapshot(long revision, int characterLevel, int baseHealthDtc, int healthPerkBonusDtc,
            int baseStamina, int staminaPerkBonus) {
        public VitalsSnapshot {
            if (revision < 0 || characterLevel < 1 || baseHealthDtc < 1 || healthPerkBonusDtc < 0 || baseStamina < 1
                    || staminaPerkBonus < 0) {
                throw new IllegalArgumentException("Invalid vitals snapshot");
            }
        }

        public int maxHealthDtc() {
            return Math.addExact(baseHealthDtc, healthPerkBonusDtc);
        }
    }

    public record ActivitySnapshot(UUID epoch, long ownerRevision, long activityRevision, long lifeSequence,
            long observedTicks, long adjustedTicks, int level, int survivedDays, int threatStage) {
        public ActivitySnapshot {
            Objects.requireNonNull(epoch, "epoch");
            if (ownerRevision < 0 || activityRevision < 0 || level < 1) {
                throw new IllegalArgumentException("Invalid activity snapshot");
            }
        }
    }

    public record BrawlingSnapshot(long revision, int bareHandsRank) {
        public BrawlingSnapshot {
            if (revision < 0 || bareHandsRank < 0 || bareHandsRank > CharacterSkillRanks.Role.BARE_HANDS.maxRank()) {
                throw new IllegalArgumentException("Invalid brawling snapshot");
            }
        }
    }

    public record ArmorCareSnapshot(long revision, int lightGearCare, int mediumGearCare, int heavyGearCare) {
        public ArmorCareSnapshot {
            if (revision < 0 || lightGearCare < 0 || lightGearCare > CharacterSkillRanks.Role.LIGHT_GEAR_CARE.maxRank()
                    || mediumGearCare < 0 || mediumGearCare > CharacterSkillRanks.Role.MEDIUM_GEAR_CARE.maxRank()
                    || heavyGearCare < 0 || heavyGearCare > CharacterSkillRanks.Role.HEAVY_GEAR_CARE.maxRank()) {
                throw new IllegalArgumentException("Invalid armor care snapshot");
            }
        }
    }

    /** The owner's state a block repair is judged against: the ledger revision it was observed at. */
    public record RepairOwnerView(long revision) {
        public RepairOwnerView {
            if (revision < 0) {
                throw new IllegalArgumentException("Negative revision");
            }
        }
    }

    public enum AwardSource {
        MISSION_CLAIMED, BOOK_CONSUMED, CHALLENGE_CLAIMED, KILL_CONFIRMED, MEDICINE_CONSUMED, HARVEST_CONFIRMED
    }

    /** One XP grant, idempotent by completionId, applied only at expectedRevision. */
    public record AwardRequest(AwardSource source, UUID completionId, long baseXp, long expectedRevision) {
        public AwardRequest {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(completionId, "completionId");
        }
    }

    public record AwardResult(String code, long acceptedXp, long revision) {
        public static final String UNAVAILABLE = "unavailable";

        public AwardResult {
            if (code == null || code.isBlank()) {
                throw new IllegalArgumentException("Missing award code");
            }
        }

        public static AwardResult unavailable() {
            return new AwardResult(UNAVAILABLE, 0L, -1L);
        }
    }

    public enum MissionReadStatus { UNENROLLED, READY, UNAVAILABLE, RECOVERY_REQUIRED }

    public record MissionSnapshot(MissionReadStatus status, long ownerRevision,
            Optional<PlayerMissionRewardBook.Snapshot> book, Optional<MissionEnrollmentProof> enrollment) {
        public MissionSnapshot {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(book, "book");
            Objects.requireNonNull(enrollment, "enrollment");
            boolean enrolled = status == MissionReadStatus.READY || status == MissionReadStatus.RECOVERY_REQUIRED;
            if (book.isPresent() != enrolled || enrollment.isPresent() != enrolled) {
                throw new IllegalArgumentException("Mission snapshot status disagrees with its book");
            }
        }

        public static MissionSnapshot unavailable() {
            return new MissionSnapshot(MissionReadStatus.UNAVAILABLE, -1L, Optional.empty(), Optional.empty());
        }
    }

    /** Evidence gathered when a player enrolls into mission rewards. */
    public record MissionEnrollmentProof(LegacyRewardCutover.Origin missionOrigin,
            MissionRewardLimits.Bytes missionDigest, boolean noUnresolvedMission, LegacyRewardCutover.View legacy,
            Optional<MissionPreEnrollment> preEnrollment) {
        public MissionEnrollmentProof {
            Objects.requireNonNull(missionOrigin, "missionOrigin");
            MissionRewardLimits.digest(missionDigest);
            Objects.requireNonNull(legacy, "legacy");
            Objects.requireNonNull(preEnrollment, "preEnrollment");
        }

        /** The same proof with its pre-enrollment marked confirmed; throws without one. */
        public MissionEnrollmentProof confirmedPreEnrollment() {
            MissionPreEnrollment pre = preEnrollment.orElseThrow(
                    () -> new IllegalStateException("No pre-enrollment to confirm"));
            return new MissionEnrollmentProof(missionOrigin, missionDigest, noUnresolvedMission, legacy,
                    Optional.of(pre.confirmed()));
        }
    }

    public enum MissionResultCode {
        STALE_REVISION, CONFLICT, ENROLLMENT_REQUIRED, RECOVERY_REQUIRED, UNCHANGED, COMMITTED, UNAVAILABLE
    }

    public record MissionRevisions(long ownerRevision, long bookRevision, long receiptRevision) {
    }

    /** The result of one mission command and the state afterwards. */
    public record MissionResult(MissionResultCode code, MissionSnapshot snapshot) {
        public MissionResult {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(snapshot, "snapshot");
        }

        public static MissionResult unavailable() {
            return new MissionResult(MissionResultCode.UNAVAILABLE, MissionSnapshot.unavailable());
        }
    }

    public sealed interface MissionCommand permits EnrollMission, ConfirmPreEnrollment, AcceptMission, ReadyMission,
            SelectMission, CompleteMissionXp, BeginMissionPhysical, RecordMissionPhysical, ProjectMission,
            AbortMission, LockMissionUncertain {
        MissionRevisions revisions();
    }

    public record EnrollMission(MissionRevisions revisions, MissionEnrollmentProof proof) implements MissionCommand {
        public EnrollMission {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(proof, "proof");
        }
    }

    public record ConfirmPreEnrollment(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardLimits.Bytes observationDigest) implements MissionCommand {
        public ConfirmPreEnrollment {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(observationDigest, "observationDigest");
        }
    }

    public record AcceptMission(MissionRevisions revisions, UUID mission, MissionRewardReceipt.Binding binding)
            implements MissionCommand {
        public AcceptMission {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(mission, "mission");
            Objects.requireNonNull(binding, "binding");
        }
    }

    public record ReadyMission(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardReceipt.Offer offer) implements MissionCommand {
        public ReadyMission {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(offer, "offer");
        }
    }

    public record SelectMission(MissionRevisions revisions, MissionRewardReceipt.Key key, int choice,
            MissionRewardReceipt.FrozenStack item, MissionRewardReceipt.FrozenStack currency, int extraChoice,
            MissionRewardReceipt.FrozenStack extraItem) implements MissionCommand {
        public SelectMission {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
        }
    }

    public record CompleteMissionXp(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardLimits.Bytes payloadDigest) implements MissionCommand {
        public CompleteMissionXp {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(payloadDigest, "payloadDigest");
        }
    }

    public record BeginMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardLimits.Bytes payloadDigest, MissionPhysicalProgress.Channel channel)
            implements MissionCommand {
        public BeginMissionPhysical {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(payloadDigest, "payloadDigest");
            Objects.requireNonNull(channel, "channel");
        }
    }

    public record RecordMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionPhysicalProgress.Completion completion) implements MissionCommand {
        public RecordMissionPhysical {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(completion, "completion");
        }
    }

    public record ProjectMission(MissionRevisions revisions, MissionRewardReceipt.Key key,
            MissionRewardReceipt.ProjectionCompletion completion) implements MissionCommand {
        public ProjectMission {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(completion, "completion");
        }
    }

    public record AbortMission(MissionRevisions revisions, MissionRewardReceipt.Key key) implements MissionCommand {
        public AbortMission {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
        }
    }

    public record LockMissionUncertain(MissionRevisions revisions, MissionRewardReceipt.Key key)
            implements MissionCommand {
        public LockMissionUncertain {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
        }
    }
}
