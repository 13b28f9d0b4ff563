/*
 * Drives the shared character progression API as another mod would, through
 * CharacterProgressionApi and the related contract types, in server-only games that each test
 * opens and closes itself. Awards, tree purchases, crafting and missions are writes that carry the
 * revision the caller last read and answer with codes such as committed, already applied, stale or
 * unavailable; the tests trace those revisions step by step. The provider is only registered while
 * a server is running, reads must come from the server thread, and batch reads give nothing at all
 * when any one entry is invalid. rev and buy read the current revision right before writing, so
 * their writes are never stale.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.*;

import de.ixvenia.dtccore.api.BlockRepairCompletion;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi.*;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.pathweaver.TestGame;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.host.Host;

/** The shared character API, called through CharacterProgressionApi as another mod would. */
class CoreProviderJobsTest {
    private static long rev(ServerPlayer player) {
        return CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().revision();
    }

    /**
     * The revision is passed through unchanged, so tests can send stale ones on purpose.
     */
    private static AwardResult award(ServerPlayer player, AwardSource source, UUID id, long xp, long revision) {
        return CharacterProgressionApi.award(player.getUUID(), new AwardRequest(source, id, xp, revision));
    }

    static void buy(ServerPlayer player, String... nodes) {
        for (String node : nodes) {
            // The activity state is read again for each node because every purchase raises the
            // ledger revision.
            var tree = CharacterProgressionOwner.activityState(player).orElseThrow();
            long revision = tree.ledger().revision();
            // The request names the node's current rank and the current revision twice; the node
            // is passed as the assertion message so a failure shows which purchase was refused.
            assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                    new CharacterTreePurchasePolicy.Request("b7_skills:field_paths_v1", 1, node,
                            tree.investment().ranks().rank(node), revision, revision)).code(), node);
        }
    }

    @Test
    void providerBoundOnServerStartAndClosedOnStop() {
        // Declared outside the try so they can still be checked after the host has closed.
        Registration registration;
        UUID id;
        try (Host host = TestGame.start(false)) {
            registration = CharacterProgressionApi.registration().orElseThrow();
            assertEquals(Identifier.parse("b7_skills:character_owner"), registration.id());
            assertTrue(registration.isCurrent());
            // Mistake: a second owner is refused, the first one stays bound.
            assertThrows(IllegalStateException.class, () -> CharacterCoreBridge.bind(host.server()));
            assertTrue(registration.isCurrent());
            id = host.join("Bound").getUUID();
            assertTrue(CharacterProgressionApi.snapshot(id).isPresent());
        }
        // Once the server stops, the registration is closed and award answers "unavailable" even
        // for a player who was known.
        assertFalse(registration.isCurrent());
        assertTrue(CharacterProgressionApi.registration().isEmpty());
        assertEquals("unavailable", CharacterProgressionApi.award(id,
                new AwardRequest(AwardSource.KILL_CONFIRMED, UUID.randomUUID(), 500, 0)).code());
    }

    @Test
    void ledgerSnapshotForOnlinePlayersOnTheServerThread() throws Exception {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Ledger");
            assertEquals(new Snapshot(1, 0, 0, 1, 0, 10_500, 0, 0), CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow());
            award(player, AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 100_000, 0);
            assertEquals(new Snapshot(1, 1, 100_000, 8, 14_511, 14_774, 7, 7), CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow());
            // Mistakes: an offline player is empty; a call off the server thread throws.
            assertTrue(CharacterProgressionApi.snapshot(UUID.randomUUID()).isEmpty());
            var thrown = new AtomicReference<Throwable>();
            // The failure is captured on the other thread and read after join; if nothing were
            // thrown, thrown.get() would be null and the assertion below would fail.
            Thread other = new Thread(() -> {
                try {
                    CharacterProgressionApi.snapshot(player.getUUID());
                } catch (Throwable failure) {
                    thrown.set(failure);
                }
            });
            other.start();
            // The client ticks alone here, with no world connected; the queued press must be
            // drained without sending a request, so the server menu and the screen stay unchanged.
            other.join();
            assertInstanceOf(IllegalStateException.class, thrown.get());
        }
    }

    @Test
    void vitalsFollowTheCharacterLevel() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Vital");
            MinecraftServer server = host.server();
            assertEquals(new VitalsSnapshot(0, 1, 100, 0, 100, 0), CharacterProgressionApi.vitalsSnapshot(server, player.getUUID()).orElseThrow());
            award(player, AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 100_000, 0);
            assertEquals(new VitalsSnapshot(1, 8, 108, 0, 108, 0), CharacterProgressionApi.vitalsSnapshot(server, player.getUUID()).orElseThrow());
            // Mistake: another server instance gets nothing.
            assertTrue(CharacterProgressionApi.vitalsSnapshot(new MinecraftServer(Path.of("target", "other-world")), player.getUUID()).isEmpty());
        }
    }

    @Test
    void activitySnapshotOnceTracked() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Active");
            MinecraftServer server = host.server();
            // Mistake: an untracked character has no activity snapshot.
            assertTrue(CharacterProgressionApi.activitySnapshot(server, player.getUUID()).isEmpty());
            server.tick(1_201);
            ActivitySnapshot activity = CharacterProgressionApi.activitySnapshot(server, player.getUUID()).orElseThrow();
            // All seven fields are compared in one list so that a failure shows them side by side.
            assertEquals(List.of(0L, 1L, 1_200L, 1_200L, 1, 0, 1), List.of(activity.ownerRevision(), activity.lifeSequence(),
                    activity.observedTicks(), activity.adjustedTicks(), activity.level(), activity.survivedDays(), activity.threatStage()));
        }
    }

    @Test
    void brawlingAndArmourCareRanks() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Brawler");
            MinecraftServer server = host.server();
            assertEquals(new BrawlingSnapshot(0, 0), CharacterProgressionApi.brawlingSnapshot(server, player.getUUID()).orElseThrow());
            award(player, AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 100_000, 0);
            // The large book award first supplies the skill points these two purchases spend.
            buy(player, "b7_skills:bare_hands", "b7_skills:medium_gear_care");
            assertEquals(new BrawlingSnapshot(3, 1), CharacterProgressionApi.brawlingSnapshot(server, player.getUUID()).orElseThrow());
            assertEquals(new ArmorCareSnapshot(3, 0, 1, 0), CharacterProgressionApi.armorCareSnapshot(server, player.getUUID()).orElseThrow());
        }
    }

    @Test
    void skillRanksSingleAndBatch() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer first = host.join("First");
            ServerPlayer second = host.join("Second");
            MinecraftServer server = host.server();
            award(first, AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 100_000, 0);
            buy(first, "b7_skills:coordination");
            var ranks = CharacterProgressionApi.skillRanksSnapshot(server, first.getUUID()).orElseThrow();
            // Revision 2: the award raises it from 0 to 1 and the Coordination purchase to 2.
            assertEquals(List.of(2L, 2, 1, 0), List.of(ranks.ownerRevision(), ranks.rank(Role.COORDINATION), ranks.rank(Role.POWER), ranks.rank(Role.ROUTE_FINDING)));
            // The result is a map keyed by UUID, so the order of the request does not matter; each
            // value is the Optional the single-player read would return.
            Map<UUID, ?> batch = CharacterProgressionApi.skillRanksBatchSnapshot(server, List.of(second.getUUID(), first.getUUID())).orElseThrow();
            assertEquals(Optional.of(ranks), batch.get(first.getUUID()));
            assertEquals(CharacterProgressionApi.skillRanksSnapshot(server, second.getUUID()), batch.get(second.getUUID()));
            // Mistakes: an empty list, a duplicate or one offline player void the whole batch.
            assertTrue(CharacterProgressionApi.skillRanksBatchSnapshot(server, List.of()).isEmpty());
            assertTrue(CharacterProgressionApi.skillRanksBatchSnapshot(server, List.of(first.getUUID(), first.getUUID())).isEmpty());
            assertTrue(CharacterProgressionApi.skillRanksBatchSnapshot(server, List.of(first.getUUID(), UUID.randomUUID())).isEmpty());
        }
    }

    @Test
    void repairObservedAndAwardedOnce() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Mender");
            ServerPlayer other = host.join("Other");
            MinecraftServer server = host.server();
            assertEquals(new RepairOwnerView(0), CharacterProgressionApi.repairObservation(server, player.getUUID()).orElseThrow());
            UUID repair = UUID.randomUUID();
            assertEquals(new AwardResult("awarded", 50, 1), BlockRepairCompletion.complete(player, repair, 50));
            // Completing the same repair id again gives "already_applied" with 0 XP and leaves the
            // revision at 1, so lifetime XP stays 50.
            assertEquals(new AwardResult("already_applied", 0, 1), BlockRepairCompletion.complete(player, repair, 50));
            assertEquals(50, CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp());
            // Mistake: a receipt that names another player is unavailable.
            assertEquals("unavailable", CharacterProgressionApi.repair(server, player.getUUID(),
                    new BlockRepairCompletion.Receipt(other, UUID.randomUUID(), 50, 1)).code());
        }
    }

    @Test
    void awardCodes() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Earner");
            UUID kill = UUID.randomUUID();
            // Trace: the first award at revision 0 commits and moves the revision to 1; the same
            // kill id again is already applied; a new id sent with revision 0 is stale; 0 XP is
            // invalid; a mission source needs a receipt, so lifetime XP stays 500.
            assertEquals(new AwardResult("awarded", 500, 1), award(player, AwardSource.KILL_CONFIRMED, kill, 500, 0));
            assertEquals(new AwardResult("already_applied", 0, 1), award(player, AwardSource.KILL_CONFIRMED, kill, 500, 1));
            assertEquals(new AwardResult("stale_revision", 0, 1), award(player, AwardSource.KILL_CONFIRMED, UUID.randomUUID(), 500, 0));
            assertEquals(new AwardResult("invalid_request", 0, 1), award(player, AwardSource.KILL_CONFIRMED, UUID.randomUUID(), 0, 1));
            assertEquals(new AwardResult("mission_receipt_required", 0, 1), award(player, AwardSource.MISSION_CLAIMED, UUID.randomUUID(), 500, 1));
            assertEquals(500, CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp());
        }
    }

    @Test
    void craftLifecycle() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Crafter");
            MinecraftServer server = host.server();
            UUID id = player.getUUID();
            assertEquals(CharacterCraftContract.ReadStatus.UNTRACKED, CharacterProgressionApi.craftSnapshot(server, id).status());
            var enrolled = CharacterProgressionApi.craft(server, id, new CharacterCraftContract.Enroll(new CharacterCraftContract.Revisions(0, 0)));
            // Enrolling raises the owner revision from 0 to 1, so repeating it with revision 0 is
            // stale.
            assertEquals(CharacterCraftContract.Code.COMMITTED, enrolled.code());
            assertEquals(1, enrolled.snapshot().ownerRevision());
            // Mistake: a stale owner revision is refused.
            assertEquals(CharacterCraftContract.Code.STALE_REVISION, CharacterProgressionApi.craft(server, id,
                    new CharacterCraftContract.Enroll(new CharacterCraftContract.Revisions(0, 0))).code());
            var terms = new CharacterCraftContract.Terms(UUID.randomUUID(), "minecraft:overworld", 0L, 1,
                    "b7_survival:chemistry/glue_from_bones", 1, "a".repeat(64), "b".repeat(64));
            // Revisions(1, 1) matches the state after enrollment.
            var issued = CharacterProgressionApi.craft(server, id, new CharacterCraftContract.Issue(new CharacterCraftContract.Revisions(1, 1), terms));
            assertEquals(CharacterCraftContract.Code.COMMITTED, issued.code());
            var tracking = issued.snapshot().tracking().orElseThrow();
            var key = new CharacterCraftContract.Key(tracking.epoch(), 1);
            assertEquals(CharacterCraftContract.Phase.PAYMENT_PENDING, tracking.job(1).orElseThrow().phase());
            var paid = CharacterProgressionApi.craft(server, id, new CharacterCraftContract.ConfirmPayment(
                    new CharacterCraftContract.Revisions(2, tracking.revision()), key, "a".repeat(64)));
            assertEquals(CharacterCraftContract.Code.COMMITTED, paid.code());
            assertEquals(CharacterCraftContract.Phase.READY, paid.snapshot().tracking().orElseThrow().job(1).orElseThrow().phase());
            // The stored read equals what the payment step returned, so the write was kept.
            assertEquals(paid.snapshot(), CharacterProgressionApi.craftSnapshot(server, id));
        }
    }

    @Test
    void missionBookEnrollment() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Courier");
            UUID id = player.getUUID();
            assertEquals(MissionReadStatus.UNENROLLED, CharacterProgressionApi.missionSnapshot(id).status());
            var enroll = new EnrollMission(new MissionRevisions(0, 0, 0), proof(id));
            MissionResult result = CharacterProgressionApi.mission(id, enroll);
            assertEquals(MissionResultCode.COMMITTED, result.code());
            assertEquals(MissionReadStatus.READY, result.snapshot().status());
            assertEquals(id, result.snapshot().book().orElseThrow().player());
            assertEquals(result.snapshot(), CharacterProgressionApi.missionSnapshot(id));
            // Mistakes: the replay is stale, enrolling again conflicts.
            assertEquals(MissionResultCode.STALE_REVISION, CharacterProgressionApi.mission(id, enroll).code());
            assertEquals(MissionResultCode.CONFLICT, CharacterProgressionApi.mission(id,
                    new EnrollMission(new MissionRevisions(1, 0, 0), proof(id))).code());
            // Only the first enrollment changed the owner revision.
            assertEquals(1, rev(player));
        }
    }

    private static MissionEnrollmentProof proof(UUID player) {
        // Both descriptors name the given player and reuse this digest value; the money and item
        // channels are both reported as none observed.
        var digest = new MissionRewardLimits.Bytes(new byte[MissionRewardLimits.DIGEST_BYTES]);
        var view = new LegacyRewardCutover.View(
                new LegacyRewardCutover.Descriptor(player, LegacyRewardCutover.Channel.MONEY, LegacyRewardCutover.State.NONE_OBSERVED, "none", 0, 0, digest, digest),
                new LegacyRewardCutover.Descriptor(player, LegacyRewardCutover.Channel.ITEMS, LegacyRewardCutover.State.NONE_OBSERVED, "none", 0, 0, digest, digest));
        return new MissionEnrollmentProof(LegacyRewardCutover.Origin.VERIFIED_ABSENT, digest, true, view, Optional.empty());
    }
}
