/*
 * Integration tests that start the game host through TestGame and check the mod's wiring. Each
 * test opens a Host in try-with-resources, so the game closes even when an assertion fails. The
 * first test checks registry entries by id, payload channels on a joined player's connection, the
 * login release into a skill tree and the written config keys. The second checks the
 * load-provenance state before and after a rejoin. The third uses the handbook and codex with a
 * client present and checks that the menu and screen open together and the book is not consumed.
 */
package de.ixvenia.pathweaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.pathweaver.client.ProgressionScreen;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.OpenProgressionPayload;
import de.ixvenia.pathweaver.network.PurchaseTreePayload;
import de.ixvenia.pathweaver.progression.CharacterLoadProvenance;
import de.ixvenia.pathweaver.registry.ModAttachments;
import de.ixvenia.pathweaver.registry.ModCreativeTabs;
import de.ixvenia.pathweaver.registry.ModItems;
import de.ixvenia.pathweaver.registry.ModMenus;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.host.Host;

class ModStartTest {
    @Test
    void modStartsWithRegistriesPayloadsSubscribersAndConfig() throws Exception {
        // Passing false starts without a client; only the menu test needs the client screen.
        try (Host host = TestGame.start(false)) {
            assertSame(ModItems.SURVIVOR_SKILLS_HANDBOOK.get(),
                    BuiltInRegistries.ITEM.getValue(Identifier.parse("b7_skills:survivor_skills_handbook")));
            // The codex is looked up under the pathweaver_progression namespace and must resolve
            // to the same registered item instance.
            assertSame(ModItems.PATHWEAVER_CODEX.get(),
                    BuiltInRegistries.ITEM.getValue(Identifier.parse("pathweaver_progression:pathweaver_codex")));
            assertNotNull(BuiltInRegistries.ITEM.getValue(Identifier.parse("b7_skills:renewal_tonic")));
            assertSame(ModMenus.PROGRESSION.get(), BuiltInRegistries.MENU.getValue(Identifier.parse("b7_skills:progression")));
            assertSame(ModCreativeTabs.SURVIVOR_SKILLS.get(),
                    BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.parse("b7_skills:survivor_skills")));
            assertSame(ModAttachments.CHARACTER_PROGRESSION.get(), NeoForgeRegistries.ATTACHMENT_TYPES.getValue(
                    Identifier.parse("pathweaver_progression:character_progression")));

            // Joining fires the login event, which the owner's HIGH-priority subscriber handles by
            // releasing the character.
            ServerPlayer player = host.join("Starter");
            assertTrue(NetworkRegistry.hasChannel(player.connection, OpenProgressionPayload.TYPE.id()));
            assertTrue(NetworkRegistry.hasChannel(player.connection, PurchaseTreePayload.TYPE.id()));
            // The owner's login subscriber released the new character into a skill tree.
            assertTrue(player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get()).treeOwnerData().isPresent());

            // The config file is written into the game folder at start; the loop checks only that
            // each key name appears in the text, not its value.
            Path config = TestGame.DIR.resolve("config/pathweaver_progression-common.toml");
            String toml = Files.readString(config);
            for (String key : new String[] {"creativeUpgradesAreFree", "regenerationRequiresFood",
                    "jumpMultiplierCap", "minimumUpgradeIntervalMs"}) {
                // Passing the key as the message names the missing key when the assertion fails.
                assertTrue(toml.contains(key), key);
            }
        }
    }

    @Test
    void serverPlayersCarryTheLoadProvenanceMixin() {
        try (Host host = TestGame.start(false)) {
            ServerPlayer player = host.join("Woven");
            CharacterLoadProvenance.Access access = assertInstanceOf(CharacterLoadProvenance.Access.class, player);
            // A first join has nothing saved, so the state is NEVER_LOADED; after leave and rejoin
            // the saved data is read back, giving LOADED_PRESENT, because the world folder is
            // cleared only when the host starts.
            assertEquals(CharacterLoadProvenance.State.NEVER_LOADED, access.dtc$characterLoadState());
            host.server().leave(player);
            ServerPlayer again = host.join("Woven");
            assertEquals(CharacterLoadProvenance.State.LOADED_PRESENT,
                    ((CharacterLoadProvenance.Access) again).dtc$characterLoadState());
        }
    }

    @Test
    void handbookAndCodexOpenTheMenuFromEitherHand() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Reader");
            // Mistake: an empty hand opens nothing.
            player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
            // With an empty hand the open container is still the player's inventory menu.
            assertSame(player.inventoryMenu, player.containerMenu);

            use(host, player, new ItemStack(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()), InteractionHand.MAIN_HAND);
            use(host, player, new ItemStack(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()), InteractionHand.OFF_HAND);
            use(host, player, new ItemStack(ModItems.PATHWEAVER_CODEX.get()), InteractionHand.MAIN_HAND);
        }
    }

    private static void use(Host host, ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // Closing and ticking first makes each use start from the inventory menu, so a menu left
        // open by an earlier call cannot pass the check.
        player.closeContainer();
        host.server().tick();
        player.setItemInHand(hand, stack);
        player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
        // The tick lets the open request reach the client and build the screen before the asserts.
        host.server().tick();
        assertInstanceOf(ProgressionMenu.class, player.containerMenu);
        // A count of 1 shows that using the book does not consume it.
        assertEquals(1, player.getItemInHand(hand).getCount());
        ProgressionScreen screen = assertInstanceOf(ProgressionScreen.class, Minecraft.getInstance().gui.screen());
        // Matching container ids tie the client screen to the server menu that was just opened.
        assertEquals(player.containerMenu.containerId, screen.getMenu().containerId);
        player.setItemInHand(hand, ItemStack.EMPTY);
    }
}
