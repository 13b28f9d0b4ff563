/*
 * Drinking the Renewal Tonic resets the skill tree and refunds the spent points, consumes the
 * tonic and reports in chat (message.b7_skills.renewal_tonic.<outcome>).
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import standin.host.Host;

class RenewalTonicJobsTest {
    /**
     * Node id of the coordination node; the purchase loop below advances it twice, and after the
     * reset only its starting rank 1 remains.
     */
    private static final String COORDINATION = "b7_skills:coordination";

    private static CharacterTreeOwnerData tree(ServerPlayer player) {
        // orElseThrow fails the test at once if the player has no tree owner, rather than letting
        // later ledger reads hit an empty value.
        return CharacterProgressionOwner.activityState(player).orElseThrow();
    }

    /** Puts a tonic into the main hand, starts drinking it and ticks past the 32-tick drink. */
    private static InteractionResult drink(Host host, ServerPlayer player) {
        // Each call builds a new stack of one tonic and puts it in the main hand, replacing what
        // was there, so every drink starts from exactly one tonic.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("b7_skills:renewal_tonic"))));
        // The returned result only reports whether drinking could start (the tests expect CONSUME,
        // FAIL or PASS); the reset itself happens when the use completes during the ticks that
        // follow.
        InteractionResult result = player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // 40 ticks leave an 8-tick margin over the drink time, so the use has finished and the
        // result message has been sent before this returns.
        host.server().tick(40);
        return result;
    }

    private static String lastMessage(ServerPlayer player) {
        // Returns the translation key of the newest system message, so outcomes are compared
        // without their arguments; getLast throws if no message was sent at all.
        return ((MutableComponent) player.systemMessages().getLast()).getKey();
    }

    @Test
    void drinkingResetsTheTreeAndRefundsThePoints() {
        // try-with-resources closes the host after the test, so each test gets its own game and a
        // new player.
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Tess");
            // Kills zombies with a 100-damage player attack until the character reaches level 3;
            // the assertions below show that level 3 has earned exactly 2 points, one for each
            // rank bought.
            while (tree(player).ledger().level() < 3) {
                var zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.NATURAL);
                player.level().addFreshEntity(zombie);
                zombie.hurtServer(player.level(), DamageSources.INSTANCE.playerAttack(player), 100.0F);
            }
            for (int rank = 1; rank <= 2; rank++) {
                // The revision is read again on each pass because every commit advances it;
                // sending a revision from before the previous purchase would be refused as stale.
                long revision = tree(player).ledger().revision();
                // The rank in the request is the rank the node is expected to have now: 1 on the
                // first pass (raising it to 2), then 2 (raising it to 3).
                assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                        new CharacterTreePurchasePolicy.Request("b7_skills:field_paths_v1", 1, COORDINATION, rank, revision, revision)).code());
            }
            // Snapshot taken before drinking, so lifetime XP and revision can be compared across
            // the reset.
            CharacterTreeOwnerData before = tree(player);
            assertEquals(InteractionResult.CONSUME, drink(host, player));
            CharacterTreeOwnerData after = tree(player);
            assertEquals("message.b7_skills.renewal_tonic.success", lastMessage(player));
            // Compares the whole component, not only the key: its argument 2 matches the two
            // points spent and then refunded.
            assertEquals(Component.translatable("message.b7_skills.renewal_tonic.success", 2), player.systemMessages().getLast());
            // A successful drink uses up the single tonic, which leaves the hand empty.
            assertTrue(player.getMainHandItem().isEmpty());
            assertEquals(1, after.investment().ranks().rank(COORDINATION));
            assertEquals(0, after.ledger().spentLevelPoints());
            assertEquals(2, after.ledger().earnedLevelPoints());
            // The reset gives back points but leaves lifetime XP unchanged, so the level and its
            // earned points stay the same.
            assertEquals(before.ledger().lifetimeXp(), after.ledger().lifetimeXp());
            // The reset and refund are committed together as a single revision step: after two
            // purchases, one more.
            assertEquals(before.ledger().revision() + 1, after.ledger().revision());
        }
    }

    @Test
    void tonicRefusesCreativeSpectatorAndAnUnspentTree() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Tess");
            // A new character has spent no points; this snapshot lets the test check that none of
            // the three drinks below changes its investment.
            CharacterTreeOwnerData fresh = tree(player);
            player.setGameMode(GameType.CREATIVE);
            // Each drink call puts in a new tonic, so the refusal here leaves nothing behind that
            // could affect the next attempt.
            assertEquals(InteractionResult.FAIL, drink(host, player));
            player.setGameMode(GameType.SPECTATOR);
            assertEquals(InteractionResult.PASS, drink(host, player));
            // Neither the creative nor the spectator refusal sends a chat message.
            assertTrue(player.systemMessages().isEmpty());
            player.setGameMode(GameType.SURVIVAL);
            // In survival with nothing spent, drinking still returns CONSUME but reports the empty
            // outcome, and the tonic count stays at 1.
            assertEquals(InteractionResult.CONSUME, drink(host, player));
            assertEquals("message.b7_skills.renewal_tonic.empty", lastMessage(player));
            assertEquals(1, player.getMainHandItem().getCount());
            assertEquals(fresh.investment(), tree(player).investment());
        }
    }
}
