/*
 * The ServerEvents handlers in the stand-in game, with a legacy character: its save holds a
 * schema-2 owner and the legacy attachment with the same ranks, as a legacy-only adoption leaves
 * them. At login the owner releases every schema-2 owner into the skill tree except one whose
 * ledger revision is exhausted (Long.MAX_VALUE), so that is the legacy character the joined
 * program keeps. Every handler reads the owner's legacy ranks; a character released into the tree
 * has none, and the handlers create no legacy attachment.
 */
package de.ixvenia.pathweaver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.ProgressionService;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.registry.ModAttachments;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import standin.host.Host;

class ServerEventsJobsTest {
    /** Writes a save with a schema-2 owner at the last ledger revision and these ranks, then logs in from it. */
    private static ServerPlayer legacy(Host host, String name, ProgressionData ranks) {
        // Joins first so there is a player to write the save data onto; the game then leaves and
        // rejoins by the same name so the login handlers run on that data.
        ServerPlayer player = host.join(name);
        // The owner is migrated from a progression record whose last argument is Long.MAX_VALUE,
        // together with the given ranks; the same ranks also go into the legacy PROGRESSION
        // attachment below.
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.owned(CharacterOwnerData.migrate(
                new CharacterProgressionData(1, 0L, 0, Long.MAX_VALUE), ranks)));
        player.setData(ModAttachments.PROGRESSION.get(), ranks);
        host.server().leave(player);
        player = host.join(name);
        // The view must be present after rejoining; otherwise the tests would be measuring a
        // player that has no legacy owner.
        assertTrue(CharacterProgressionOwner.view(player).isPresent());
        return player;
    }

    private static AttributeModifier modifier(ServerPlayer player, Holder<Attribute> attribute, Skill skill) {
        // Legacy modifier ids have the form skill/<skill id>, for example skill/roadstep as
        // removed below; the result is null when no such modifier exists.
        return player.getAttribute(attribute).getModifier(PathweaverProgression.legacyId("skill/" + skill.id()));
    }

    private static void tickUntilMultiple(Host host, ServerPlayer player, int period) {
        // do-while ticks at least once and then until tickCount is a multiple of period, so a
        // player already at 200 with period 200 is ticked on to 400.
        do {
            host.server().tick();
        } while (player.tickCount % period != 0);
    }

    @Test
    void modifiersFollowLoginDimensionChangeTickAndRespawn() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = legacy(host, "Ada",
                    new ProgressionData().withLevel(Skill.ROADSTEP, 3).withLevel(Skill.STEADFAST, 99));
            // The expected amount comes from BalanceCurves, so the test tracks the curve rather
            // than a fixed number.
            assertEquals(BalanceCurves.movementMultiplier(3), modifier(player, Attributes.MOVEMENT_SPEED, Skill.ROADSTEP).amount(), 1e-9);
            // Mistake: a rank above the skill's maximum counts as the maximum (20 armour).
            assertEquals(20.0, modifier(player, Attributes.ARMOR, Skill.STEADFAST).amount(), 1e-9);
            var movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
            // Removing the modifier before the teleport means a modifier found afterwards was
            // added by the dimension-change handler.
            movement.removeModifier(PathweaverProgression.legacyId("skill/roadstep"));
            player.teleportTo(host.server().getLevel(Level.NETHER), 0.5, 64, 0.5);
            assertNotNull(modifier(player, Attributes.MOVEMENT_SPEED, Skill.ROADSTEP));
            // Removed again so that the next check can only pass through the periodic tick handler
            // at a 200 boundary.
            movement.removeModifier(PathweaverProgression.legacyId("skill/roadstep"));
            tickUntilMultiple(host, player, 200);
            assertNotNull(modifier(player, Attributes.MOVEMENT_SPEED, Skill.ROADSTEP));
            host.server().killPlayer(player, player.damageSources().generic());
            // respawn returns a new player object; armour on it is still 20 from rank 99.
            ServerPlayer respawned = host.server().respawn(player);
            assertEquals(20.0, modifier(respawned, Attributes.ARMOR, Skill.STEADFAST).amount(), 1e-9);
        }
    }

    @Test
    void brightHarvestRaisesOnlyGains() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = legacy(host, "Bea", new ProgressionData().withLevel(Skill.BRIGHT_HARVEST, 10));
            player.giveExperiencePoints(10);
            // A gain of 10 arrives as 15 with Bright Harvest at rank 10.
            assertEquals(15, player.totalExperience);
            // Mistake: zero and negative changes pass through unchanged.
            player.giveExperiencePoints(0);
            player.giveExperiencePoints(-4);
            // 15 + 0 - 4 = 11: neither the zero nor the negative change is scaled.
            assertEquals(11, player.totalExperience);
        }
    }

    @Test
    void damageIsScaledForFireRangedAndMelee() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = legacy(host, "Cid", new ProgressionData()
                    .withLevel(Skill.OBSIDIAN_HIDE, 25).withLevel(Skill.IRON_HAND, 15));
            ServerPlayer archer = legacy(host, "Dee", new ProgressionData()
                    .withLevel(Skill.FAR_MARK, 15).withLevel(Skill.IRON_HAND, 15));
            player.hurtServer(player.level(), player.damageSources().inFire(), 10.0F);
            // A fire hit of 10 takes only 2 health (20 to 18), so Obsidian Hide 25 removes 8 of
            // it.
            assertEquals(18.0F, player.getHealth(), 1e-4);

            Villager target = EntityType.VILLAGER.create(player.level(), EntitySpawnReason.STRUCTURE);
            player.level().addFreshEntity(target);
            float before = target.getHealth();
            target.hurtServer(player.level(), player.damageSources().playerAttack(player), 4.0F);
            // A 4-point melee hit from the player with Iron Hand 15 takes 13 health from the
            // villager.
            assertEquals(13.0F, before - target.getHealth(), 1e-4);

            // Mistake: a projectile never gets the melee boost, only Far Mark's.
            var arrow = EntityType.ARROW.create(player.level(), EntitySpawnReason.STRUCTURE);
            before = target.getHealth();
            target.hurtServer(player.level(), player.damageSources().arrow(arrow, archer), 2.0F);
            // The archer also has Iron Hand 15, yet the expected damage is only 2 scaled by Far
            // Mark's rangedMultiplier(15) from BalanceCurves.
            assertEquals(2.0 * (1.0 + BalanceCurves.rangedMultiplier(15)), before - target.getHealth(), 1e-4);
        }
    }

    @Test
    void tickHealsFeedsAndSparesTheWeapon() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = legacy(host, "Eve", new ProgressionData()
                    .withLevel(Skill.MENDING_PULSE, 12).withLevel(Skill.LEAN_FLAME, 10).withLevel(Skill.TEMPERED_EDGE, 20));
            player.setHealth(10.0F);
            tickUntilMultiple(host, player, 200);
            // Exactly one 200-tick boundary raises health from 10 to 11.
            assertEquals(11.0F, player.getHealth());
            // Mistake: with an empty food bar Mending Pulse waits (regenerationRequiresFood).
            player.getFoodData().setFoodLevel(0);
            tickUntilMultiple(host, player, 200);
            assertEquals(11.0F, player.getHealth());

            player.getFoodData().setFoodLevel(6);
            player.getFoodData().setSaturation(0.0F);
            tickUntilMultiple(host, player, 1200);
            // With the food level at 6 and saturation 0, ticking to a 1200 boundary leaves
            // saturation at twice hungerSupport(10).
            assertEquals(2.0F * BalanceCurves.hungerSupport(10), player.getFoodData().getSaturationLevel(), 1e-6);

            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            player.setItemInHand(InteractionHand.MAIN_HAND, sword);
            // This first tick with the undamaged sword in hand sets its baseline before it is
            // worn.
            host.server().tick();
            sword.setDamageValue(100);
            host.server().tick();
            // After 100 points of wear and one tick, the sword keeps between 1 and 79 damage: part
            // of the wear is undone, not all of it.
            assertTrue(sword.getDamageValue() > 0 && sword.getDamageValue() < 80, "kept " + sword.getDamageValue());
            // Mistake: a swapped-in worn weapon sets a new baseline and is not repaired.
            ItemStack worn = new ItemStack(Items.IRON_SWORD);
            worn.setDamageValue(100);
            player.setItemInHand(InteractionHand.MAIN_HAND, worn);
            host.server().tick();
            assertEquals(100, worn.getDamageValue());
        }
    }

    @Test
    void releasedCharactersGetNoLegacyEffects() {
        try (Host host = TestGame.start(false)) {
            // Saved legacy-only ranks are adopted and released into the tree at login.
            ServerPlayer player = host.join("Gus");
            // Removing the owner attachment leaves only legacy ranks in the save, which are
            // adopted at the next login.
            player.removeData(ModAttachments.CHARACTER_PROGRESSION.get());
            player.setData(ModAttachments.PROGRESSION.get(), new ProgressionData()
                    .withLevel(Skill.ROADSTEP, 3).withLevel(Skill.IRON_HAND, 15).withLevel(Skill.BRIGHT_HARVEST, 10));
            host.server().leave(player);
            player = host.join("Gus");
            // A second player who never had legacy ranks serves as a control.
            ServerPlayer fresh = host.join("Hal");
            // A tree view after rejoining shows the adopted character was released into the tree.
            assertTrue(CharacterProgressionOwner.treeView(player).isPresent());
            Villager target = EntityType.VILLAGER.create(player.level(), EntitySpawnReason.STRUCTURE);
            player.level().addFreshEntity(target);
            for (ServerPlayer released : new ServerPlayer[] {player, fresh}) {
                float before = target.getHealth();
                target.hurtServer(player.level(), player.damageSources().playerAttack(released), 4.0F);
                // Both players deal the 4-point hit unchanged, so neither Iron Hand 15 nor any
                // other legacy boost applies.
                assertEquals(4.0F, before - target.getHealth(), 1e-4);
                released.giveExperiencePoints(10);
                // totalExperience starts at 0 for each joined player, so an unscaled gain of 10
                // reads as 10.
                assertEquals(10, released.totalExperience);
            }
            tickUntilMultiple(host, player, 200);
            // Even after a 200-tick refresh boundary, the released character gets no Roadstep
            // modifier.
            assertNull(modifier(player, Attributes.MOVEMENT_SPEED, Skill.ROADSTEP));
            // getExistingDataOrNull reads without creating, so this check does not itself add the
            // attachment.
            assertNull(fresh.getExistingDataOrNull(ModAttachments.PROGRESSION.get()));
        }
    }

    @Test
    void logoutClearsTheUpgradeThrottle() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Fay");
            // The first call's result is ignored; it only starts the throttle.
            ProgressionService.upgrade(player, "roadstep", 0, 0L);
            assertEquals("rate_limited", ProgressionService.upgrade(player, "roadstep", 0, 0L).code());
            host.server().leave(player);
            player = host.join("Fay");
            // After logging out and in again the reply is owner_unavailable rather than
            // rate_limited, showing that the throttle entry for this player is gone.
            assertEquals("owner_unavailable", ProgressionService.upgrade(player, "roadstep", 0, 0L).code());
        }
    }
}
