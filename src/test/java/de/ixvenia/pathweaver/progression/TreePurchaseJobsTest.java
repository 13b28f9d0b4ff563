/*
 * A tree purchase sent as PurchaseTreePayload passes admission, the rate gate and the
 * menu check, reaches the owner and is answered with PurchaseTreeResultPayload. XP comes from zombie
 * kills, as a new player would earn it.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.network.OpenProgressionPayload;
import de.ixvenia.pathweaver.network.PurchaseTreePayload;
import de.ixvenia.pathweaver.network.PurchaseTreeResultPayload;
import de.ixvenia.pathweaver.network.PurchaseTreeResultPayload.Code;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.host.Network;

class TreePurchaseJobsTest {
    /**
     * Catalog id sent with catalog version 1 in every purchase request in this class.
     */
    private static final String CATALOG = "b7_skills:field_paths_v1";
    private static final String COORDINATION = "b7_skills:coordination";

    /** Kills zombies until the character reaches the level. */
    private static void killZombiesUntilLevel(Host host, ServerPlayer player, int level) {
        // Re-reads the level after each kill and stops at the first kill that reaches the target,
        // so lifetime XP can end past that level's threshold.
        while (tree(player).ledger().level() < level) {
            var zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.NATURAL);
            zombie.setPos(1.5D, 64.0D, 0.5D);
            player.level().addFreshEntity(zombie);
            zombie.hurtServer(player.level(), DamageSources.INSTANCE.playerAttack(player), 100.0F);
            // Ticks the server once after each kill before the level is checked again.
            host.server().tick();
        }
    }

    private static CharacterTreeOwnerData tree(ServerPlayer player) {
        return CharacterProgressionOwner.activityState(player).orElseThrow();
    }

    /** Sends a purchase for the node at the expected rank and revision in the given menu; returns the reply. */
    private static PurchaseTreeResultPayload buy(ServerPlayer player, int containerId, String node, int rank, long revision) {
        // Clears the sent list first, so getLast is the reply to this request and not earlier
        // traffic; the cast fails if the last packet is anything else.
        Network.clearSent();
        // A new random request id on each call makes repeated buys distinct requests; both
        // revision fields carry the same value.
        Network.toServer(player, new PurchaseTreePayload(containerId, UUID.randomUUID(), CATALOG, 1, node, rank, revision, revision));
        return (PurchaseTreeResultPayload) Network.sent().getLast().payload();
    }

    private static int openMenu(ServerPlayer player) {
        // The server opens the progression menu; its container id is the one purchase requests
        // must name, otherwise the reply is WRONG_MENU.
        Network.toServer(player, OpenProgressionPayload.INSTANCE);
        return player.containerMenu.containerId;
    }

    @Test
    void newPlayerBuysCoordinationThenANodeThatNeedsIt() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Mira");
            // Level 3 earns the two points that the two commits below spend.
            killZombiesUntilLevel(host, player, 3);
            long revision = tree(player).ledger().revision();
            long xp = tree(player).ledger().lifetimeXp();
            int menu = openMenu(player);
            // Route finding rank 1 needs coordination rank 2.
            assertEquals(Code.PREREQUISITE_UNMET, buy(player, menu, "b7_skills:route_finding", 0, revision).code());
            // Sends are spaced 260 ms apart to pass the rate gate; the second test shows that an
            // immediate follow-up send is refused with RATE_LIMITED.
            Thread.sleep(260);
            // Coordination is expected at rank 1 and rises to 2, which meets route_finding's
            // prerequisite.
            PurchaseTreeResultPayload first = buy(player, menu, COORDINATION, 1, revision);
            assertEquals(Code.COMMITTED, first.code());
            // The reply reports the owner revision after the commit, which is one higher than the
            // revision sent.
            assertEquals(revision + 1, first.observedOwnerRevision());
            Thread.sleep(260);
            // The expected revision is now revision + 1, because the coordination commit advanced
            // it.
            assertEquals(Code.COMMITTED, buy(player, menu, "b7_skills:route_finding", 0, revision + 1).code());
            CharacterTreeOwnerData bought = tree(player);
            assertEquals(2, bought.investment().ranks().rank(COORDINATION));
            assertEquals(1, bought.investment().ranks().rank("b7_skills:route_finding"));
            assertEquals(2, bought.ledger().spentLevelPoints());
            assertEquals(revision + 2, bought.ledger().revision());
            // Spending points never changes lifetime XP.
            assertEquals(xp, bought.ledger().lifetimeXp());
            // One payment is recorded per commit; the refused first attempt added none.
            assertEquals(2, bought.investment().payments().size());
        }
    }

    @Test
    void refusedPurchasesChangeNothing() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Mira");
            killZombiesUntilLevel(host, player, 3);
            CharacterTreeOwnerData before = tree(player);
            long revision = before.ledger().revision();
            int menu = openMenu(player);
            // Quick Recovery rank 1 needs coordination rank 6; the attribute is at 1.
            assertEquals(Code.PREREQUISITE_UNMET, buy(player, menu, "b7_skills:quick_recovery", 0, revision).code());
            // Sent with no pause after the previous refusal, so the rate gate refuses it even
            // though the request would otherwise commit.
            assertEquals(Code.RATE_LIMITED, buy(player, menu, COORDINATION, 1, revision).code());
            Thread.sleep(260);
            assertEquals(Code.UNKNOWN_NODE, buy(player, menu, "b7_skills:no_such_node", 0, revision).code());
            Thread.sleep(260);
            // menu + 1 is not the open menu's id.
            assertEquals(Code.WRONG_MENU, buy(player, menu + 1, COORDINATION, 1, revision).code());
            Thread.sleep(260);
            // revision - 1 is older than the owner's current revision.
            assertEquals(Code.STALE_OWNER_REVISION, buy(player, menu, COORDINATION, 1, revision - 1).code());
            Thread.sleep(260);
            // Coordination is at 1, so a request that expects rank 2 is refused.
            assertEquals(Code.STALE_RANK, buy(player, menu, COORDINATION, 2, revision).code());
            Thread.sleep(260);
            player.closeContainer();
            // After the menu closes, its old id no longer matches, even though it is the same
            // value that was accepted before.
            assertEquals(Code.WRONG_MENU, buy(player, menu, COORDINATION, 1, revision).code());
            // Record equality over the whole owner state: none of the seven refused requests
            // changed anything.
            assertEquals(before, tree(player));
        }
    }

    @Test
    void pointsAreSpentOnceAndMustBeEarned() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Mira");
            int menu = openMenu(player);
            // Sent before any kill, so no point has been earned yet.
            assertEquals(Code.INSUFFICIENT_POINTS, buy(player, menu, COORDINATION, 1, 0L).code());
            // Level 2 earns exactly one point, as the final refusal and the spent count show.
            killZombiesUntilLevel(host, player, 2);
            long revision = tree(player).ledger().revision();
            Thread.sleep(260);
            assertEquals(Code.COMMITTED, buy(player, menu, COORDINATION, 1, revision).code());
            Thread.sleep(260);
            // The one point is spent; a replay of the same purchase is stale and a fresh one has no point left.
            assertEquals(Code.STALE_OWNER_REVISION, buy(player, menu, COORDINATION, 1, revision).code());
            Thread.sleep(260);
            // This request has the current rank and revision, so it is refused only because no
            // point is left.
            assertEquals(Code.INSUFFICIENT_POINTS, buy(player, menu, COORDINATION, 2, revision + 1).code());
            // Exactly the single committed purchase was paid for.
            assertEquals(1, tree(player).ledger().spentLevelPoints());
        }
    }
}
