/*
 * Tests how bought tree ranks show up in live player attributes. A large CharacterProgressionApi
 * award raises max health through a permanent additive modifier that is still in place after death
 * and respawn. route_finding ranks, bought after coordination, add a non-permanent jump multiplier
 * and lower fall damage. quiet_presence raises sneaking speed and lowers visibility in low light,
 * only while the player sneaks. Every test starts its own game, changes state through the player
 * or the server, then reads attribute values, sometimes after ticks so that periodic refreshes can
 * run.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.*;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi.AwardRequest;
import de.ixvenia.dtccore.api.CharacterProgressionApi.AwardSource;
import de.ixvenia.pathweaver.TestGame;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import standin.host.Host;

/** The tree's effects on max health, jumping and landing, and sneaking. */
class TreeEffectsJobsTest {
    private static void level8(ServerPlayer player) {
        // Awards 100,000 XP as a BOOK_CONSUMED award with a new random id on each call. The
        // snapshot's current revision is passed as the expected revision, so it is read
        // immediately before the award.
        CharacterProgressionApi.award(player.getUUID(), new AwardRequest(AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 100_000,
                CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().revision()));
    }

    private static float fallDamage(ServerPlayer player) {
        // Fall distance 6 with multiplier 1. The method returns the health lost, which is 3 for a
        // player without the tree and 1 with two route_finding ranks.
        float before = player.getHealth();
        player.causeFallDamage(6.0D, 1.0F, player.damageSources().fall());
        return before - player.getHealth();
    }

    @Test
    void maxHealthFollowsVitalsAcrossDeath() {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Stout");
            // 20 is the vanilla base, checked before any award, so the 21.6 below is known to come
            // entirely from the tree.
            assertEquals(20.0F, player.getMaxHealth());
            level8(player);
            // The award adds 1.6 through a single ADD_VALUE modifier: 20 + 1.6 = 21.6.
            assertEquals(21.6F, player.getMaxHealth(), 1e-4);
            var modifier = player.getAttribute(Attributes.MAX_HEALTH).getModifier(CharacterHealthEffects.TREE_HEALTH);
            assertEquals(AttributeModifier.Operation.ADD_VALUE, modifier.operation());
            // The health modifier is in the permanent set, unlike the jump modifier checked in the
            // next test.
            assertTrue(player.getAttribute(Attributes.MAX_HEALTH).getPermanentModifiers().contains(modifier));
            server.killPlayer(player, player.damageSources().generic());
            // respawn returns a new player object, so the variable is reassigned before max health
            // is read again.
            player = server.respawn(player);
            assertEquals(21.6F, player.getMaxHealth(), 1e-4);
            // Mistake: a maximum outside 100..300 is refused.
            var maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
            assertThrows(IllegalArgumentException.class, () -> CharacterHealthEffects.applyMaximum(maxHealth, 301));
        }
    }

    @Test
    void routeFindingRaisesJumpsAndSoftensLandings() {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Jumper");
            // A player with no award and no purchases gives the plain fall damage for comparison.
            ServerPlayer plain = host.join("Plain");
            level8(player);
            // Coordination is bought first so that route_finding's coordination prerequisite is
            // met when its two ranks are bought.
            CoreProviderJobsTest.buy(player, "b7_skills:coordination", "b7_skills:coordination", "b7_skills:coordination",
                    "b7_skills:route_finding", "b7_skills:route_finding");
            var jump = player.getAttribute(Attributes.JUMP_STRENGTH);
            // Two route_finding ranks give 0.39 as ADD_MULTIPLIED_BASE, so jump strength becomes
            // base × 1.39.
            assertEquals(new AttributeModifier(RouteFindingEffects.TREE_JUMP, 0.39D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                    jump.getModifier(RouteFindingEffects.TREE_JUMP));
            // The jump modifier is not in the permanent set; the last steps of this test show that
            // a refresh can remove it again.
            assertFalse(jump.getPermanentModifiers().contains(jump.getModifier(RouteFindingEffects.TREE_JUMP)));
            assertEquals(3.0F, fallDamage(plain));
            assertEquals(1.0F, fallDamage(player));
            // Mistake: a flying creative player gets no jump technique at the next refresh.
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            // 200 ticks give the periodic refresh time to run while the player is flying in
            // creative.
            server.tick(200);
            // jump still refers to the same attribute instance, because this player was never
            // replaced by a respawn.
            assertNull(jump.getModifier(RouteFindingEffects.TREE_JUMP));
        }
    }

    @Test
    void quietPresenceWhileSneaking() {
        try (Host host = TestGame.start(false)) {
            MinecraftServer server = host.server();
            ServerPlayer player = host.join("Shade");
            level8(player);
            CoreProviderJobsTest.buy(player, "b7_skills:quiet_presence");
            Zombie zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.NATURAL);
            player.level().addFreshEntity(zombie);
            server.tick(5);
            player.setShiftKeyDown(true);
            // One tick after shift is pressed is enough for the sneaking bonus to apply.
            server.tick();
            // The bonus raises sneaking speed by 10%: 0.3 × 1.1 = 0.33.
            assertEquals(0.33D, player.getAttributeValue(Attributes.SNEAKING_SPEED), 1e-9);
            player.level().setRawBrightness(4);
            // At brightness 4 the 0.8 sneaking visibility is multiplied by a further 0.87, which
            // gives 0.696.
            assertEquals(0.8D * 0.87D, player.getVisibilityPercent(zombie), 1e-9);
            player.level().setRawBrightness(10);
            // At brightness 10 only the 0.8 factor remains, so the extra reduction applies only at
            // the lower light level.
            assertEquals(0.8D, player.getVisibilityPercent(zombie), 1e-9);
            // Mistake: standing up loses the bonus on that tick and the darkness hides nothing extra.
            player.setShiftKeyDown(false);
            server.tick();
            player.level().setRawBrightness(4);
            // One tick after standing up, sneaking speed is back to its plain 0.3.
            assertEquals(0.3D, player.getAttributeValue(Attributes.SNEAKING_SPEED), 1e-9);
            assertEquals(1.0D, player.getVisibilityPercent(zombie), 1e-9);
        }
    }
}
