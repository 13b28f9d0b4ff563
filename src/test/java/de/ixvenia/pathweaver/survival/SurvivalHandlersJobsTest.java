/*
 * Exercises three survival handlers in a running game that has a client. It checks part of the
 * iron coming back when a configured vehicle part is crafted, and how the client handles the use
 * key for items with a heavy attack profile, with server feedback driving the windup, impact and
 * recovery animation. It also checks the A key sending a selected-item USE action for a hovered
 * stack in a chest screen. Rules live in static registries and accepted actions in a static list,
 * so every test clears them afterwards together with the client connection. Crafting is driven by
 * taking from a ResultSlot, and gates are probed by changing one condition at a time.
 */
package de.ixvenia.pathweaver.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.client.HeavyAttackClient;
import com.ixnovik.survival.combat.HeavyAttackProfile;
import com.ixnovik.survival.combat.HeavyAttackRules;
import com.ixnovik.survival.combat.HeavyAttackService;
import com.ixnovik.survival.combat.HeavyMiningRules;
import com.ixnovik.survival.inventory.SelectedItemActionService;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;
import com.ixnovik.survival.network.SelectedItemActionPayload;
import com.ixnovik.survival.vehiclebuild.VehicleBuildRules;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterTreePurchasePolicy;
import de.ixvenia.pathweaver.progression.CharacterTreeView;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.host.Client;
import standin.host.Host;
import standin.host.Network;

/** Vehicle-build refund, heavy attacks on the client, selected-item USE in loot menus. */
class SurvivalHandlersJobsTest {
    /**
     * The iron sword is both the item with a heavy attack profile and the item crafted in the
     * refund gate test.
     */
    private static final Item SWORD = Items.IRON_SWORD;

    @AfterEach
    void forget() {
        VehicleBuildRules.clear();
        HeavyAttackRules.clear();
        HeavyMiningRules.clear();
        SelectedItemActionService.clear();
        HeavyAttackClient.clear();
        Client.disconnect();
    }

    // ----- Vehicle-build refund -----

    /**
     * A survival player with ANTRIEB 70 and VEHICLE_SERVICE rank 3 (bought with the ingenuity it
     * asks) gets a third of the iron of 4 ingots + 1 nugget back for a bicycle frame: 1 ingot, 3
     * nuggets. Mistake: the pickup's chassis asks rank 4 and pays nothing back.
     */
    @Test
    void vehicleBuildCraftRefundsIron() {
        try (Host host = TestGame.start(false)) {
            Item frame = part("bicycle_frame");
            Item chassis = part("pickup_chassis");
            // Each recipe is registered under its output item's own id; the gate test shows that a
            // recipe with a different id gets no refund.
            host.server().getRecipeManager().add(recipe(BuiltInRegistries.ITEM.getKey(frame), frame));
            host.server().getRecipeManager().add(recipe(BuiltInRegistries.ITEM.getKey(chassis), chassis));
            ServerPlayer player = host.join("Builder");
            KnowledgeService.setPoints(player, KnowledgeSeries.ANTRIEB, 70);
            // Awards 200,000 XP with expected revision 0, the revision of an owner that has never
            // committed anything.
            CharacterProgressionApi.award(player.getUUID(), new CharacterProgressionApi.AwardRequest(
                    CharacterProgressionApi.AwardSource.BOOK_CONSUMED, UUID.randomUUID(), 200_000, 0));
            // Five ingenuity ranks are bought first, then three vehicle_service ranks, matching
            // the rank 3 and the ingenuity the javadoc describes.
            for (String node : List.of("ingenuity", "ingenuity", "ingenuity", "ingenuity", "ingenuity",
                    "vehicle_service", "vehicle_service", "vehicle_service")) {
                // The view is read again on each pass, so the request carries that node's current
                // rank and the current revision.
                CharacterTreeView tree = CharacterProgressionOwner.treeView(player).orElseThrow();
                long revision = tree.ledger().revision();
                assertEquals(CharacterTreePurchasePolicy.Code.COMMITTED, CharacterProgressionOwner.purchaseTree(player,
                        new CharacterTreePurchasePolicy.Request("b7_skills:field_paths_v1", 1, "b7_skills:" + node,
                                tree.ranks().rank("b7_skills:" + node), revision, revision)).code());
            }
            // 4 ingots + 1 nugget is 37 nuggets' worth of iron; a third is about 12.3, paid back
            // as 12 nuggets = 1 ingot + 3 nuggets.
            craft(player, frame, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_NUGGET);
            assertEquals(List.of(1, 3), iron(player));
            craft(player, chassis, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_NUGGET);
            // Still 1 ingot and 3 nuggets after the chassis craft, so it added nothing.
            assertEquals(List.of(1, 3), iron(player));
        }
    }

    /** Creative, too little knowledge or rank, and a recipe id other than the item id: no refund. */
    @Test
    void vehicleBuildRefundGates() {
        try (Host host = TestGame.start(false)) {
            // Sets up a rule for the iron sword with rank 0 and ANTRIEB 45, plus its recipe under
            // minecraft:iron_sword.
            ServerPlayer player = buildShop(host, 0, 45);
            // One point below the rule's threshold of 45.
            KnowledgeService.setPoints(player, KnowledgeSeries.ANTRIEB, 44);
            craft(player, SWORD, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_NUGGET);
            assertEquals(List.of(0, 0), iron(player), "ANTRIEB 44 < 45");

            KnowledgeService.setPoints(player, KnowledgeSeries.ANTRIEB, 45);
            // ANTRIEB now meets the threshold, so only creative mode is left to block the refund.
            player.setGameMode(GameType.CREATIVE);
            craft(player, SWORD, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_NUGGET);
            assertEquals(List.of(0, 0), iron(player), "creative");

            player.setGameMode(GameType.SURVIVAL);
            // Same threshold, but the rule now asks for vehicle service rank 1, which this player
            // never bought.
            VehicleBuildRules.define("minecraft:iron_sword", 1, 45);
            craft(player, SWORD, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_NUGGET);
            assertEquals(List.of(0, 0), iron(player), "no VEHICLE_SERVICE rank bought, gate asks 1");

            VehicleBuildRules.define("minecraft:iron_sword", 0, 45);
            // A second recipe under other_sword makes the sword from two ingots; the craft below
            // uses those two ingots.
            host.server().getRecipeManager().add(recipe(Identifier.withDefaultNamespace("other_sword"), SWORD,
                    Items.IRON_INGOT, Items.IRON_INGOT));
            craft(player, SWORD, Items.IRON_INGOT, Items.IRON_INGOT);
            assertEquals(List.of(0, 0), iron(player), "recipe id differs from the item id");
        }
    }

    private static Item part(String name) {
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("b7_survival", name));
    }

    private static ServerPlayer buildShop(Host host, int rank, int antrieb) {
        // The rule is defined before the player joins and before the recipe is added.
        VehicleBuildRules.define("minecraft:iron_sword", rank, antrieb);
        host.server().getRecipeManager().add(recipe(Identifier.withDefaultNamespace("iron_sword"), SWORD,
                Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_NUGGET));
        return host.join("Builder");
    }

    /** A recipe of 4 ingots and 1 nugget unless other ingredients are given. */
    private static RecipeHolder<ShapelessRecipe> recipe(Identifier id, Item output, Item... ingredients) {
        // With no ingredients given, this defaults to the 4 ingots + 1 nugget used by the refund
        // example.
        List<Item> items = ingredients.length > 0 ? List.of(ingredients)
                : List.of(Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_INGOT, Items.IRON_NUGGET);
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), new ShapelessRecipe(new ItemStack(output), items));
    }

    /** The player takes the output from a crafting grid's result slot, as the game's crafting menu does. */
    private static void craft(ServerPlayer player, Item output, Item... ingredients) {
        // The grid is tied to the player's inventory menu, so the ingredients stay in the grid and
        // never enter the inventory that iron() counts.
        TransientCraftingContainer grid = new TransientCraftingContainer(player.inventoryMenu, 3, 3);
        // The first ingredient gets a stack of 5 and every other one a stack of 1.
        for (int i = 0; i < ingredients.length; i++) grid.setItem(i, new ItemStack(ingredients[i], i == 0 ? 5 : 1));
        ResultContainer result = new ResultContainer();
        ResultSlot slot = new ResultSlot(player, grid, result, 0, 0, 0);
        // The output is put into the result slot before the take, matching the state when the
        // game's crafting menu is clicked.
        slot.set(new ItemStack(output));
        // onTake runs the crafting pickup path, which is where the refund is added to the player's
        // inventory.
        slot.onTake(player, new ItemStack(output));
    }

    private static List<Integer> iron(ServerPlayer player) {
        int ingots = 0;
        int nuggets = 0;
        // Sums every inventory slot, so stacks split across slots are all counted; returns
        // [ingots, nuggets].
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.IRON_INGOT)) ingots += stack.getCount();
            if (stack.is(Items.IRON_NUGGET)) nuggets += stack.getCount();
        }
        return List.of(ingots, nuggets);
    }

    // ----- Heavy attacks on the client -----

    /** Use with a heavy sword: vanilla use cancelled, request sent; feedback moves windup, impact, recovery. */
    @Test
    void heavyAttackUseKeySendsRequestAndAnimates() {
        try (Host host = TestGame.start(true)) {
            // The test's tick counts read the profile as a 3-tick windup and a 4-tick recovery.
            ServerPlayer player = armed(host, SWORD, new HeavyAttackProfile(HeavyAttackProfile.Style.BLADE, 3, 4, false));
            // The feedback counters are kept between calls, so this baseline is read before
            // pressing and later values are compared against it.
            long windups = HeavyAttackClient.feedbackState().windups();

            InputEvent.InteractionKeyMappingTriggered use = use(InteractionHand.MAIN_HAND);
            assertTrue(use.isCanceled());
            assertFalse(use.shouldSwingHand());
            // The request is handled within the post call, so the server already reports a swing.
            assertTrue(HeavyAttackService.swinging(player), "request reached the server");
            HeavyAttackClient.FeedbackState windup = HeavyAttackClient.feedbackState();
            assertEquals(windups + 1, windup.windups());
            assertEquals(HeavyAttackFeedbackPayload.Phase.WINDUP, windup.phase());
            assertTrue(windup.animationActive());
            // No tick has passed yet, so the windup animation is at 0 elapsed ticks.
            assertEquals(0, windup.animationElapsedTicks());

            host.server().tick(3); // the server's impact comes at the end of the 3-tick windup
            HeavyAttackClient.FeedbackState impact = HeavyAttackClient.feedbackState();
            assertEquals(HeavyAttackFeedbackPayload.Phase.IMPACT, impact.phase());
            // No entity was placed in front of the player, so the impact is reported as a MISS.
            assertEquals(HeavyAttackFeedbackPayload.Impact.MISS, impact.impact());
            assertEquals(windup.impacts() + 1, impact.impacts());
            assertTrue(impact.animationActive());
            assertTrue(impact.animationElapsedTicks() >= 3 && impact.animationImpactPulseTicks() > 0, impact.toString());

            host.server().tick(4); // recovery runs out
            assertFalse(HeavyAttackClient.feedbackState().animationActive());
        }
    }

    /**
     * Input lock during recovery cancels use without sending; the off hand is cancelled but sends
     * nothing; an item without a profile passes; a heavy or block-only press needs the server's channel.
     */
    @Test
    void heavyAttackInputRules() {
        try (Host host = TestGame.start(true)) {
            // An IMPACT profile; the tick counts below read it as a 2-tick windup and a 6-tick
            // recovery.
            ServerPlayer player = armed(host, SWORD, new HeavyAttackProfile(HeavyAttackProfile.Style.IMPACT, 2, 6, false));
            use(InteractionHand.MAIN_HAND);
            // After the 2-tick windup the swing is over and recovery begins, which locks input.
            host.server().tick(2);
            assertFalse(HeavyAttackService.swinging(player));
            InputEvent.InteractionKeyMappingTriggered locked = use(InteractionHand.MAIN_HAND);
            assertTrue(locked.isCanceled());
            assertFalse(HeavyAttackService.swinging(player), "locked use must not send");
            // 10 ticks outlast the 6-tick recovery.
            host.server().tick(10);
            // Releases the key so the next press starts a new interaction instead of continuing
            // the held one.
            releaseUse(host);

            // Recovery has ended, yet the off hand is still cancelled without a request being
            // sent.
            assertTrue(use(InteractionHand.OFF_HAND).isCanceled());
            assertFalse(HeavyAttackService.swinging(player), "off hand never sends");

            // A null profile leaves the sword with no heavy attack.
            HeavyAttackRules.define(SWORD, null);
            assertFalse(use(InteractionHand.MAIN_HAND).isCanceled(), "no profile: vanilla use");
            releaseUse(host);

            // With the sword registered as a heavy mining tool and a block targeted, the press
            // counts as a heavy action even without an attack profile.
            HeavyMiningRules.defineTool(SWORD);
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.hitResult = new BlockHitResult(new Vec3(0, 64, 0), Direction.UP, BlockPos.ZERO, false);
            long cancels = HeavyAttackClient.feedbackState().cancels();
            assertTrue(use(InteractionHand.MAIN_HAND).isCanceled(), "managed block: heavy action");
            assertEquals(cancels + 1, HeavyAttackClient.feedbackState().cancels(), "sent; the server answers CANCEL");
            releaseUse(host);
            // Removes the request channel from the client connection; from then on the use key
            // falls back to vanilla.
            minecraft.getConnection().withoutChannel(HeavyAttackRequestPayload.TYPE.id());
            assertFalse(use(InteractionHand.MAIN_HAND).isCanceled(), "no channel: vanilla use");
            releaseUse(host);
            HeavyAttackRules.define(SWORD, new HeavyAttackProfile(HeavyAttackProfile.Style.BLADE, 3, 4, false));
            assertFalse(use(InteractionHand.MAIN_HAND).isCanceled(), "no channel: vanilla use with a heavy profile too");
        }
    }

    private static ServerPlayer armed(Host host, Item item, HeavyAttackProfile profile) {
        HeavyAttackRules.define(item, profile);
        ServerPlayer player = host.join("Heavy");
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(item));
        // One tick after the sword goes into the selected slot, before the test presses anything.
        host.server().tick();
        return player;
    }

    /** What the game posts when the use key triggers an interaction with that hand. */
    private static InputEvent.InteractionKeyMappingTriggered use(InteractionHand hand) {
        // post returns the posted event, so callers can read isCanceled and shouldSwingHand after
        // handlers have run.
        return NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(Minecraft.getInstance().options.keyUse, hand));
    }

    /** The use key is seen up on the next client tick, which ends the held press. */
    private static void releaseUse(Host host) {
        Minecraft.getInstance().options.keyUse.setDown(false);
        // The tick lets the client see the key as up, ending the held press.
        host.server().tick();
    }

    // ----- Selected-item USE in loot menus -----

    /** In a chest, USE (the A key) on the hovered stack sends the action; the server accepts that slot. */
    @Test
    void selectedItemUseInLootMenu() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Looter");
            AbstractContainerScreen<?> screen = chest(player);
            // Menu slot 4 is the crate's slot 4, since the chest's rows come first in the menu; it
            // holds 3 iron ingots.
            screen.setHoveredSlot(screen.getMenu().getSlot(4));
            // true means the screen handled the key press.
            assertTrue(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0, 0)));
            // getFirst throws if no action was accepted, so this line also checks that one
            // arrived.
            SelectedItemActionService.Accepted accepted = SelectedItemActionService.accepted().getFirst();
            assertEquals(SelectedItemActionPayload.Action.USE, accepted.request().action());
            assertEquals(4, accepted.request().menuSlot());
            assertTrue(accepted.stack().is(Items.IRON_INGOT));
        }
    }

    /** Nothing is sent while a text field has focus, for EQUIP outside the character screen, or over an empty slot. */
    @Test
    void selectedItemUseGuards() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Looter");
            AbstractContainerScreen<?> screen = chest(player);
            screen.setHoveredSlot(screen.getMenu().getSlot(4));
            // W is refused in a chest because EQUIP only works in the character screen.
            assertFalse(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_W, 0, 0)), "EQUIP in a chest");
            screen.setHoveredSlot(screen.getMenu().getSlot(5));
            // Slot 5 of the crate was never filled.
            assertFalse(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0, 0)), "empty slot");
            screen.setHoveredSlot(screen.getMenu().getSlot(4));
            screen.setFocused(new EditBox(Minecraft.getInstance().font, 0, 0, 80, 12, Component.empty()));
            assertFalse(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0, 0)), "text field focused");
            // None of the three refused key presses reached the server.
            assertTrue(SelectedItemActionService.accepted().isEmpty());
        }
    }

    /** The server opens a 9x3 chest with an iron ingot in slot 4; the client shows its screen. */
    private static AbstractContainerScreen<?> chest(ServerPlayer player) {
        // 27 slots fill the chest's 9×3 layout.
        SimpleContainer crate = new SimpleContainer(27);
        crate.setItem(4, new ItemStack(Items.IRON_INGOT, 3));
        // The menu is opened on the server side; the next line expects the client to show the
        // matching screen right after this call.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory, crate),
                Component.literal("Crate")));
        // assertInstanceOf returns the screen already cast, so the tests can use it directly.
        return assertInstanceOf(AbstractContainerScreen.class, Minecraft.getInstance().gui.screen());
    }
}
