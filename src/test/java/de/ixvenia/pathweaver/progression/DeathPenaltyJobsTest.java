/*
 * Drives a test game server through deaths, respawns, XP awards and server ticks, and checks what
 * the world rules deathPenalty and dayMinutes change. Each test starts its own host and joins a
 * player. It sets a rule through WorldCreationSettings.create(server).setRegel, then asserts on
 * chat messages, survival values, the progression snapshot or the activity snapshot. dieAndRespawn
 * overwrites the survival state before each death, so refill can tell a refilled respawn from an
 * untouched one. book reads the ledger's revision right before awarding, so its request matches
 * the current revision.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.xp.WorldCreationSettings;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi.AwardRequest;
import de.ixvenia.dtccore.api.CharacterProgressionApi.AwardResult;
import de.ixvenia.dtccore.api.CharacterProgressionApi.AwardSource;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.pathweaver.TestGame;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;
import standin.host.Host;

/** The death penalty by world rule, paying off XP debt, and the world day length. */
class DeathPenaltyJobsTest {
    /**
     * Prefix of the translation keys the death rule sends; the tests append debt, reset or paid.
     */
    private static final String TEXT = "b7_survival.world_settings.death.";

    /**
     * Uses a fresh random transaction id on each call, so every award counts as a new request;
     * orElseThrow fails the test if the player has no ledger.
     */
    private static AwardResult book(ServerPlayer player, long xp) {
        return CharacterProgressionApi.award(player.getUUID(), new AwardRequest(AwardSource.BOOK_CONSUMED, UUID.randomUUID(), xp,
                CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().revision()));
    }

    /**
     * Returns the player object that respawn hands back; callers reassign their variable because
     * later checks must read the respawned player.
     */
    private static ServerPlayer dieAndRespawn(MinecraftServer server, ServerPlayer player) {
        // Sets known survival values before the death so refill can show whether death reset them:
        // without the rule they come back as 10, 5 and 20, under a penalty mode as 100 each.
        player.setData(ModAttachments.SURVIVAL_STATE.get(), new SurvivalState(1, 10f, 100f, 37f, 20f, 0f, 5f, 100f,
                20f, 100f, 0f, 0f, 0f, 0f, 0, List.of(), 0f));
        server.killPlayer(player, player.damageSources().generic());
        return server.respawn(player);
    }

    /**
     * Reads hydration, stamina and fullness in that order, the same order the expected lists use.
     */
    private static List<Float> refill(ServerPlayer player) {
        SurvivalState state = player.getData(ModAttachments.SURVIVAL_STATE.get());
        return List.of(state.hydration(), state.stamina(), state.fullness());
    }

    @Test
    void debtModeGrowsTheDebtOnRespawnUpToHalfALevel() throws Exception {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Mortal");
            // Mistake: without the rule (mode 2 by default) a death costs nothing and refills nothing.
            player = dieAndRespawn(server, player);
            assertEquals(List.of(), player.systemMessages());
            assertEquals(List.of(10f, 5f, 20f), refill(player));
            // From here each death sends the debt message carrying the running total.
            WorldCreationSettings.create(server).setRegel("deathPenalty", 1);
            // The debt grows by 2,625 per death and stops at 5,250: first death 0 to 2,625, second
            // 2,625 to 5,250, third stays at 5,250.
            for (long debt : new long[] {2_625, 5_250, 5_250}) {
                player = dieAndRespawn(server, player);
                assertEquals(List.of(Component.translatable(TEXT + "debt", debt)), player.systemMessages());
                // Every respawn under the rule refills all three values to 100.
                assertEquals(List.of(100f, 100f, 100f), refill(player));
            }
            // The debt is also written to a properties file in the world root, keyed by the
            // player's UUID and holding the capped 5,250.
            assertTrue(Files.readString(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("block7-xp-schuld.properties")).contains(player.getUUID() + "=5250"));
        }
    }

    @Test
    void newCharacterModeReplacesTheCharacter() {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Phoenix");
            UUID id = player.getUUID();
            // 100,000 XP gives enough points to buy coordination, so the reset is checked against
            // a character that has XP and a purchase to lose.
            book(player, 100_000);
            CoreProviderJobsTest.buy(player, "b7_skills:coordination");
            // Mode 3 replaces the character on death instead of adding debt.
            WorldCreationSettings.create(server).setRegel("deathPenalty", 3);
            player = dieAndRespawn(server, player);
            assertEquals(List.of(Component.translatable(TEXT + "reset")), player.systemMessages());
            assertEquals(List.of(100f, 100f, 100f), refill(player));
            // After the reset the ledger equals this fixed starting snapshot; the 100,000 XP are
            // gone.
            assertEquals(new CharacterProgressionApi.Snapshot(1, 0, 0, 1, 0, 10_500, 0, 0),
                    CharacterProgressionApi.snapshot(id).orElseThrow());
            assertEquals(1, CharacterProgressionApi.skillRanksSnapshot(server, id).orElseThrow().rank(Role.COORDINATION));
            assertEquals(20.0F, player.getMaxHealth());
            // With the ledger reset there are not enough points for this tree purchase, so the
            // policy answers INSUFFICIENT_POINTS.
            assertEquals(CharacterTreePurchasePolicy.Code.INSUFFICIENT_POINTS, CharacterProgressionOwner.purchaseTree(player,
                    new CharacterTreePurchasePolicy.Request("b7_skills:field_paths_v1", 1, "b7_skills:coordination", 1, 0L, 0L)).code());
            Zombie zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.NATURAL);
            player.level().addFreshEntity(zombie);
            zombie.hurtServer(player.level(), player.damageSources().playerAttack(player), 1_000F);
            // A zombie kill pays 500, and lifetime XP counts it from zero, so the replaced
            // character earns again.
            assertEquals(500, CharacterProgressionApi.snapshot(id).orElseThrow().lifetimeXp());
            // Activity tracking runs for the new character too: of 1,250 ticks only 1,200 show as
            // observed.
            server.tick(1_250);
            assertEquals(1_200, CharacterProgressionApi.activitySnapshot(server, id).orElseThrow().observedTicks());
        }
    }

    @Test
    void debtIsPaidOffByLaterAwards() {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Debtor");
            WorldCreationSettings.create(server).setRegel("deathPenalty", 1);
            // One death under mode 1 leaves a debt of 2,625.
            player = dieAndRespawn(server, player);
            UUID id = player.getUUID();
            // Mistake: a stale award is refused before it can touch the debt of 2625.
            assertEquals("stale_revision", CharacterProgressionApi.award(id, new AwardRequest(AwardSource.KILL_CONFIRMED,
                    UUID.randomUUID(), 5_000, 7)).code());
            // Revision 0 is current for the freshly joined player. The debt takes all 1,000, so
            // nothing is awarded, the revision still moves to 1, and 1,625 of debt remain.
            AwardRequest swallowed = new AwardRequest(AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 1_000, 0);
            assertEquals(new AwardResult("at_cap", 0, 1), CharacterProgressionApi.award(id, swallowed));
            // Mistake: the replay of an award that the debt took is recognized and pays nothing again.
            assertEquals(new AwardResult("already_applied", 0, 1), CharacterProgressionApi.award(id, swallowed));
            // Of 2,000, the remaining 1,625 clears the debt and 375 are awarded at revision 2; the
            // paid message follows.
            assertEquals(new AwardResult("awarded", 375, 2), book(player, 2_000));
            assertEquals(Component.translatable(TEXT + "paid"), player.systemMessages().getLast());
            // With no debt left the full 500 is awarded.
            assertEquals(new AwardResult("awarded", 500, 3), book(player, 500));
            // Lifetime XP counts only what was awarded: 375 + 500 = 875, not the 3,500 offered.
            assertEquals(875, CharacterProgressionApi.snapshot(id).orElseThrow().lifetimeXp());
        }
    }

    @Test
    void worldDayLengthDrivesSurvivedDays() {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Sleeper");
            // The default gives 72,000; with 10 minutes it gives 12,000, consistent with 1,200 per
            // minute.
            assertEquals(72_000, B7Tag.takte());
            WorldCreationSettings settings = WorldCreationSettings.create(server).setRegel("dayMinutes", 10);
            assertEquals(12_000, B7Tag.takte());
            // One tick past a 12,000-tick day the snapshot shows 12,000 adjusted ticks, one
            // survived day and threat stage 2.
            server.tick(12_001);
            var activity = CharacterProgressionApi.activitySnapshot(server, player.getUUID()).orElseThrow();
            assertEquals(List.of(12_000L, 1, 2), List.of(activity.adjustedTicks(), activity.survivedDays(), activity.threatStage()));
            // Mistake: a day length outside 10..120 minutes falls back to the 60-minute day.
            settings.setRegel("dayMinutes", 5);
            assertEquals(72_000, B7Tag.takte());
            // Survived days follow the current day length: against 72,000 the same ticks count as
            // zero days.
            assertEquals(0, CharacterProgressionApi.activitySnapshot(server, player.getUUID()).orElseThrow().survivedDays());
        }
    }
}
