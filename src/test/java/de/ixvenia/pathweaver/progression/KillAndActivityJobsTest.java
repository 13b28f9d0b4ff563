/*
 * Checks how kills and play time feed a player's lifetime XP and activity record on a test server.
 * Most cases spawn an entity beside the player, deal 1,000 damage through a player attack or a
 * trap-marked source, and read the XP difference from the progression snapshot. Others repost
 * LivingDeathEvent on the NeoForge bus to show that a confirmed death pays once. The heavy-kill
 * case wraps the kill in an observation whose view must match the ledger afterward. The activity
 * case walks through creative mode, logout, death and respawn while reading the activity snapshot.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.*;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ElectricalTrapKillApi;
import de.ixvenia.dtccore.api.HeavyKillOwnerObservationApi;
import de.ixvenia.dtccore.api.NightKillExperienceApi;
import de.ixvenia.pathweaver.TestGame;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;
import standin.host.Host;

/** Kill XP, trap kill XP, the heavy-kill permit and activity tracking. */
class KillAndActivityJobsTest {
    /**
     * Lifetime XP from the progression snapshot; orElseThrow fails if the player has no ledger.
     */
    private static long xp(ServerPlayer player) {
        return CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().lifetimeXp();
    }

    /**
     * Creates the entity with the given spawn reason in the player's level and adds it, so kill
     * rules that depend on the reason can see it.
     */
    private static <T extends LivingEntity> T spawn(ServerPlayer near, EntityType<T> type, EntitySpawnReason reason) {
        T entity = type.create(near.level(), reason);
        near.level().addFreshEntity(entity);
        return entity;
    }

    /** The XP the killer gains when it kills a fresh entity of that type with its own attack. */
    private static long killGain(ServerPlayer killer, EntityType<? extends LivingEntity> type, EntitySpawnReason reason) {
        long before = xp(killer);
        LivingEntity victim = spawn(killer, type, reason);
        victim.hurtServer(killer.level(), killer.damageSources().playerAttack(killer), 1_000F);
        // Guards the measured gain: a victim left alive, for example by a cancelled death, fails
        // here instead of reading as a gain of zero.
        assertFalse(victim.isAlive());
        return xp(killer) - before;
    }

    /**
     * Awards 100,000 XP as a book at the current revision, then buys the listed nodes; the award
     * result is not checked.
     */
    private static void tree(ServerPlayer player, String... nodes) {
        CharacterProgressionApi.award(player.getUUID(), new CharacterProgressionApi.AwardRequest(
                CharacterProgressionApi.AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 100_000,
                CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().revision()));
        CoreProviderJobsTest.buy(player, nodes);
    }

    @Test
    void zombieKillGivesXpOncePerVictim() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Hunter");
            Zombie zombie = spawn(player, EntityType.ZOMBIE, EntitySpawnReason.NATURAL);
            DamageSource source = player.damageSources().playerAttack(player);
            zombie.hurtServer(player.level(), source, 1_000F);
            // One zombie killed by a player attack pays 500.
            assertEquals(500, xp(player));
            // Mistake: the same death confirmed again gives nothing.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(zombie, source));
            assertEquals(500, xp(player));
            // Mistake: a death that another listener cancels gives nothing.
            Zombie survivor = spawn(player, EntityType.ZOMBIE, EntitySpawnReason.NATURAL);
            // The listener cancels only the survivor's death and stays registered for the rest of
            // the test.
            NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> event.setCanceled(event.getEntity() == survivor));
            survivor.hurtServer(player.level(), source, 1_000F);
            assertTrue(survivor.isAlive());
            assertEquals(500, xp(player));
        }
    }

    @Test
    void killXpRulesForKindsAnimalsNightAndKillers() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Ranger");
            // Gains by kind and spawn reason: villager 0, natural cow 245, cow from a spawn item
            // 0, wolf from chunk generation 400.
            assertEquals(0, killGain(player, EntityType.VILLAGER, EntitySpawnReason.NATURAL));
            assertEquals(245, killGain(player, EntityType.COW, EntitySpawnReason.NATURAL));
            assertEquals(0, killGain(player, EntityType.COW, EntitySpawnReason.SPAWN_ITEM_USE));
            assertEquals(400, killGain(player, EntityType.WOLF, EntitySpawnReason.CHUNK_GENERATION));
            // With quote 5 a husk pays 525, with quote 10 a drowned pays 500; clearQuote removes
            // the quote before the creative checks.
            NightKillExperienceApi.setQuote(player, 5);
            assertEquals(525, killGain(player, EntityType.HUSK, EntitySpawnReason.NATURAL));
            NightKillExperienceApi.setQuote(player, 10);
            assertEquals(500, killGain(player, EntityType.DROWNED, EntitySpawnReason.NATURAL));
            NightKillExperienceApi.clearQuote(player);
            // A creative killer still earns from listed zombies, not from animals.
            player.setGameMode(GameType.CREATIVE);
            assertEquals(500, killGain(player, EntityType.ZOMBIE_VILLAGER, EntitySpawnReason.NATURAL));
            assertEquals(0, killGain(player, EntityType.PIG, EntitySpawnReason.NATURAL));
        }
    }

    @Test
    void trapKillPaysTheOwnerByWorkshopRank() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer owner = host.join("Tinker");
            ServerPlayer novice = host.join("Novice");
            // Only the owner buys workshop_method; the novice never does, and that rank difference
            // is what the test compares.
            tree(owner, "b7_skills:workshop_method");
            long before = xp(owner);
            Zombie zombie = spawn(owner, EntityType.ZOMBIE, EntitySpawnReason.NATURAL);
            DamageSource shock = owner.damageSources().generic();
            // The generic damage source carries no attacker, so any payout to the owner has to
            // come through this mark, set before the damage.
            ElectricalTrapKillApi.mark(zombie, shock, owner);
            zombie.hurtServer(owner.level(), shock, 1_000F);
            // The trap kill pays the ranked owner 75, measured from the XP left after the tree
            // purchase.
            assertEquals(75, xp(owner) - before);
            // A second confirmation of the same kill does nothing.
            ElectricalTrapKillApi.mark(zombie, shock, owner);
            // Marking and posting the death again for the same zombie leaves the gain at 75.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(zombie, shock));
            assertEquals(75, xp(owner) - before);
            // Mistake: an owner without the rank earns nothing.
            Zombie other = spawn(novice, EntityType.ZOMBIE, EntitySpawnReason.NATURAL);
            ElectricalTrapKillApi.mark(other, shock, novice);
            other.hurtServer(novice.level(), shock, 1_000F);
            // The novice started with no XP, so its total equals its gain.
            assertEquals(0, xp(novice));
        }
    }

    @Test
    void heavyKillPermitFollowsTheKillAward() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Heavy");
            Zombie zombie = spawn(player, EntityType.ZOMBIE, EntitySpawnReason.NATURAL);
            DamageSource source = player.damageSources().playerAttack(player);
            // The kill runs inside the observation callback, and the returned view carries the
            // ledger after the kill.
            var view = HeavyKillOwnerObservationApi.heavyKill(player, zombie, source,
                    () -> zombie.hurtServer(player.level(), source, 1_000F));
            // The view's ledger equals a fresh snapshot, including the zombie's 500.
            assertEquals(CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow(), view.ledger());
            assertEquals(500, view.ledger().lifetimeXp());
            // Mistakes: a nested observation is refused and voids the outer permit; a creative player gets none.
            Zombie second = spawn(player, EntityType.ZOMBIE, EntitySpawnReason.NATURAL);
            assertNull(HeavyKillOwnerObservationApi.heavyKill(player, second, source,
                    () -> assertNull(HeavyKillOwnerObservationApi.observe(player, second, source))));
            player.setGameMode(GameType.CREATIVE);
            assertNull(HeavyKillOwnerObservationApi.observe(player, second, source));
        }
    }

    @Test
    void activityTicksCheckpointsLogoutDeathAndRespawn() {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Walker");
            UUID id = player.getUUID();
            // After 1,250 ticks only 1,200 are observed; the other 50 have not been recorded yet.
            server.tick(1_250);
            assertEquals(1_200, CharacterProgressionApi.activitySnapshot(server, id).orElseThrow().observedTicks());
            // Creative ticks are not counted; logout checkpoints what is pending.
            player.setGameMode(GameType.CREATIVE);
            // These 100 creative ticks do not show up later: the total after logout is 1,250, not
            // 1,350.
            server.tick(100);
            player.setGameMode(GameType.SURVIVAL);
            server.leave(player);
            player = host.join("Walker");
            // The single tick after rejoining is not yet recorded, so 1,250 are observed; adjusted
            // ticks equal observed ones and the life sequence is 1.
            server.tick(1);
            var activity = CharacterProgressionApi.activitySnapshot(server, id).orElseThrow();
            assertEquals(List.of(1_250L, 1_250L, 1L), List.of(activity.observedTicks(), activity.adjustedTicks(), activity.lifeSequence()));
            server.tick(9);
            // Nine more ticks leave ten unrecorded; while dead the player has no activity snapshot
            // at all.
            server.killPlayer(player, player.damageSources().generic());
            assertTrue(CharacterProgressionApi.activitySnapshot(server, id).isEmpty());
            player = server.respawn(player);
            activity = CharacterProgressionApi.activitySnapshot(server, id).orElseThrow();
            // After respawn, observed ticks include the ten unrecorded ones (1,250 + 10 = 1,260),
            // adjusted ticks start again at 0, and the life sequence moves to 2.
            assertEquals(List.of(1_260L, 0L, 2L), List.of(activity.observedTicks(), activity.adjustedTicks(), activity.lifeSequence()));
        }
    }
}
