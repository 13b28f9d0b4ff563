/*
 * The client side, run as a player in the
 * stand-in client: keys are pressed, screens are read from what they draw and clicked where their
 * text is drawn; payloads and synced attachments travel through the stand-in network.
 */
package de.ixvenia.pathweaver.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.CharacterSkillsClientApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.api.skill.ClientCharacterLevel;
import de.ixvenia.dtccore.api.skill.ClientSkillRanks;
import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.PurchaseTreeResultPayload;
import de.ixvenia.pathweaver.network.ServerSettingsPayload;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorageSerializer;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.Skill;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.host.Client;
import standin.host.Host;
import standin.host.ModLoader;

/**
 * Each test opens its own Host in try-with-resources, so the game is closed even when an assertion
 * fails; client state that outlives the host (the connection and the static jump cap) is reset in
 * leaveTheClient after every test.
 */
class ClientJobsTest {
    /**
     * The tests expect that a press of this key, followed by one Client.tick, opens
     * ProgressionMenu on the server and ProgressionScreen on the client.
     */
    private static final int OPEN_KEY = GLFW.GLFW_KEY_P;

    @AfterEach
    void leaveTheClient() {
        // Without this the next test would start with the previous world still attached to the
        // client.
        Client.disconnect();
        // ClientServerSettings is static and shared between tests, so a cap received from the
        // server in one test would leak into the next; 0.35 is the value
        // serverJumpCapReachesTheClient treats as the client's own cap.
        ClientServerSettings.update(0.35);
    }

    @Test
    void openMenuKeyOpensTheScreenForTheServerMenu() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Keyholder");
            Client.pressKey(OPEN_KEY);
            // The press is only acted on during a tick, so the menu and screen are checked after
            // it.
            Client.tick();
            ProgressionMenu menu = assertInstanceOf(ProgressionMenu.class, player.containerMenu);
            ProgressionScreen screen = assertInstanceOf(ProgressionScreen.class, screen());
            // Equal container ids show the screen is bound to the menu the server opened, not to a
            // menu made only on the client.
            assertEquals(menu.containerId, screen.getMenu().containerId);
            assertEquals("Survivor Skills", screen.getTitle().getString());
            assertFalse(screen.isPauseScreen());
            // Escape closes the screen and the server menu.
            screen.keyPressed(new KeyEvent(256, 0, 0));
            // The server's open menu falling back to the inventory menu proves the close reached
            // the server, not just the client screen.
            assertSame(player.inventoryMenu, player.containerMenu);

            // Mistake: the key pressed with no world on the client is drained and sends nothing.
            Client.disconnect();
            Client.pressKey(OPEN_KEY);
            // The client ticks alone here, with no world connected; the queued press must be
            // drained without sending a request, so the server menu and the screen stay unchanged.
            Minecraft.getInstance().tick();
            assertSame(player.inventoryMenu, player.containerMenu);
            assertNull(screen());
        }
    }

    @Test
    void anotherClientModOpensAndRecognisesTheScreen() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Neighbour");
            // Checked before opening, so the recogniser is shown to answer false for whatever
            // screen is shown before the skills screen opens.
            assertFalse(CharacterSkillsClientApi.isSkillsScreen(screen()));
            assertTrue(CharacterSkillsClientApi.open());
            assertInstanceOf(ProgressionMenu.class, player.containerMenu);
            assertTrue(CharacterSkillsClientApi.isSkillsScreen(screen()));
            // Mistake: outside a world the opener refuses.
            Client.disconnect();
            // The same call that returned true above now returns false once the client has no
            // world.
            assertFalse(CharacterSkillsClientApi.open());
        }
    }

    /** A released character picks a category and a node, buys it and sees the result. */
    @Test
    void treeScreenBuysANodeAndAppliesTheResult() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Treewalker");
            // 23,525 XP is the amount the screen is expected to show as level 3 with 2 unspent
            // points; the two purchases below spend exactly those two points.
            award(player, 23_525L);
            Client.pressKey(OPEN_KEY);
            Client.tick();
            List<String> text = Client.screenText();
            assertTrue(text.containsAll(List.of("Attributes", "Awareness", "Coordination", "Field Basics",
                    "Level 3, 2 skill points", "Rank 1/10", "Buy (1)")), text.toString());

            // Coordination is drawn more than once on this screen; index 1 selects its second
            // drawing, the node whose "Rank 1/10" is then bought.
            click("Coordination", 1);
            // True means a widget took the click; the purchase result only arrives and is drawn
            // after the following tick.
            assertTrue(click("Buy (1)", 0));
            Client.tick();
            text = Client.screenText();
            assertTrue(text.containsAll(List.of("Bought.", "Rank 2/10", "Level 3, 1 skill points")), text.toString());
            // The category row shows the attribute's new rank in front of its name.
            assertEquals("2/10", text.get(text.indexOf("Coordination") - 1));

            // The raised attribute opens a perk; buying it spends the last point. Nodes that cannot be
            // bought now say why, and their buy button does nothing.
            click("Coordination", 0);
            click("Jump Technique", 0);
            assertTrue(Client.screenText().containsAll(List.of("Rank 0/5", "Needs Coordination at rank 2")));
            // The pause keeps this purchase apart in time from the previous one, so a per-player
            // limit on how soon requests may follow each other does not refuse it.
            Thread.sleep(300);
            assertTrue(click("Buy (1)", 0));
            Client.tick();
            text = Client.screenText();
            // After the perk reaches rank 1 its next rank needs Coordination at rank 4, so the
            // node now explains why it cannot be bought.
            assertTrue(text.containsAll(List.of("Rank 1/5", "Level 3, 0 skill points", "Needs Coordination at rank 4",
                    "The required attribute rank is not reached.")), text.toString());
            // False means the disabled buy button did not take the click, so no request is sent.
            assertFalse(click("Buy (1)", 0));
            click("Attributes", 0);
            click("Coordination", 1);
            assertTrue(Client.screenText().containsAll(List.of("Rank 2/10", "Not enough skill points.")));
            assertFalse(click("Buy (1)", 0));
            // Reading the ranks synced onto the local player shows the purchases reached the
            // client's own data, not only the text of the screen.
            assertEquals(1, ClientSkillRanks.read(Minecraft.getInstance().player).orElseThrow().rank(Role.ROUTE_FINDING));

            // Mistake: a result for a menu that is no longer open is dropped.
            int closed = player.containerMenu.containerId;
            screen().keyPressed(new KeyEvent(256, 0, 0));
            // Even a COMMITTED result for that closed id must not reopen or create a screen.
            PacketDistributor.sendToPlayer(player, new PurchaseTreeResultPayload(closed, UUID.randomUUID(),
                    "b7_skills:coordination", PurchaseTreeResultPayload.Code.COMMITTED, 3L));
            assertNull(screen());
        }
    }

    /** The legacy cards and the undo's confirm dialog, on the one schema-2 owner that login keeps (ledger at Long.MAX_VALUE). */
    @Test
    void legacyScreenShowsCardsUpgradesAndConfirmsAnUndo() throws Exception {
        UUID tx = UUID.randomUUID();
        // The migrated owner carries Roadstep at level 1 and an open upgrade transaction for it,
        // priced with the same BalanceCurves cost the server would charge for level 0.
        CharacterOwnerData owner = CharacterOwnerData.migrate(new CharacterProgressionData(1, 21_525L, 0, Long.MAX_VALUE),
                new ProgressionData(Map.of("roadstep", 1), Optional.of(new ProgressionData.UpgradeTransaction(
                        tx.toString(), "roadstep", 0, BalanceCurves.upgradeCost(Skill.ROADSTEP, 0), true))));
        try (Host host = TestGame.start(true)) {
            // Writing the player file before joining makes the login load this owner from disk, as
            // it would for a returning player.
            save("Oldhand", CharacterProgressionStorage.owned(owner));
            host.join("Oldhand");
            Client.pressKey(OPEN_KEY);
            Client.tick();
            List<String> text = Client.screenText();
            assertTrue(text.containsAll(List.of("Skill points: 2", "Roadstep", "Heartwood", "Level 1/12, cost 1",
                    "Level 0/20, cost 1")), text.toString());

            // The "+" buttons are picked by Skill ordinal, so this relies on them being drawn in
            // the enum's order; the server refuses and answers in chat.
            click("+", Skill.ROADSTEP.ordinal());
            assertEquals("Your skills cannot be changed any more.", lastChat());

            // The chat size is taken so that Cancel can be shown to send nothing to the server.
            int chat = Minecraft.getInstance().player.messages().size();
            click("Undo", 0);
            ConfirmScreen confirm = assertInstanceOf(ConfirmScreen.class, screen());
            // The dialog's message is compared with the drawn text to prove it is actually
            // rendered, not only held by the screen.
            assertTrue(Client.screenText().contains(confirm.getMessage().getString()));
            assertTrue(confirm.getMessage().getString().contains("Roadstep"), confirm.getMessage().getString());
            click("Cancel", 0);
            assertInstanceOf(ProgressionScreen.class, screen());
            assertEquals(chat, Minecraft.getInstance().player.messages().size());

            // The pause keeps this undo request apart in time from the earlier refused upgrade, so
            // the server answers it instead of rate limiting it.
            Thread.sleep(150);
            click("Undo", 0);
            // The first click opens the dialog again and this one hits its confirming button, also
            // labelled Undo; the server still refuses, so the refusal is the last chat line.
            click("Undo", 0);
            assertInstanceOf(ProgressionScreen.class, screen());
            assertEquals("Your skills cannot be changed any more.", lastChat());
        }
    }

    @Test
    void unreadableProgressionShowsANotice() throws Exception {
        try (Host host = TestGame.start(true)) {
            CompoundTag foreign = new CompoundTag();
            // The tag holds only a field the storage does not know, so fromPersisted keeps it as
            // storage that cannot be read.
            foreign.putInt("unknown_field", 1);
            save("Stranger", CharacterProgressionStorage.fromPersisted(foreign));
            host.join("Stranger");
            Client.pressKey(OPEN_KEY);
            Client.tick();
            // Blank drawings are filtered out so that only the title and the notice remain to
            // compare.
            assertEquals(List.of("Survivor Skills", "Your skills are not available right now."),
                    Client.screenText().stream().filter(t -> !t.isBlank()).toList());
        }
    }

    @Test
    void serverJumpCapReachesTheClient() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Jumper");
            // Resetting first makes 0.9 observable only if it really came from the server.
            ClientServerSettings.update(0.35);
            // The finally block restores the default so later tests see the normal server cap.
            ProgressionConfig.JUMP_MULTIPLIER_CAP.set(0.9);
            try {
                assertTrue(CharacterSkillsClientApi.open());
                assertEquals(0.9, ClientServerSettings.jumpMultiplierCap());

                // Mistake: a client without the settings channel still gets the menu, with its own cap.
                player.closeContainer();
                ClientServerSettings.update(0.35);
                // With the settings channel removed the client never receives the server's cap, so
                // it keeps the 0.35 set just before.
                Minecraft.getInstance().getConnection().withoutChannel(ServerSettingsPayload.TYPE.id());
                assertTrue(CharacterSkillsClientApi.open());
                assertInstanceOf(ProgressionScreen.class, screen());
                assertEquals(0.35, ClientServerSettings.jumpMultiplierCap());
            } finally {
                ProgressionConfig.JUMP_MULTIPLIER_CAP.set(ProgressionConfig.JUMP_MULTIPLIER_CAP.getDefault());
            }
        }
    }

    @Test
    void otherClientModsReadTheLocalPlayersRanksAndLevel() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Watched");
            var local = Minecraft.getInstance().player;
            ClientSkillRanks.Projection ranks = ClientSkillRanks.read(local).orElseThrow();
            assertEquals(1, ranks.rank(Role.COORDINATION));
            assertEquals(0, ranks.rank(Role.ROUTE_FINDING));
            assertEquals(new ClientCharacterLevel.View(player.getUUID(), 1, 0, 0, 10_500, 0, false),
                    ClientCharacterLevel.read(local).orElseThrow());
            award(player, 12_500L);
            assertEquals(new ClientCharacterLevel.View(player.getUUID(), 2, 1, 2_000, 11_025, 12_500, false),
                    ClientCharacterLevel.read(local).orElseThrow());
            // The award changes no rank, yet the projection's revision still rises by exactly one.
            assertEquals(ranks.revision() + 1, ClientSkillRanks.read(local).orElseThrow().revision());
            // Mistake: a query for a player other than the local one gives nothing.
            assertTrue(ClientSkillRanks.read(player).isEmpty());
            assertTrue(ClientCharacterLevel.read(player).isEmpty());
        }
    }

    @Test
    void configScreenIsRegisteredForTheMod() {
        try (Host host = TestGame.start(true)) {
            host.join("Tinkerer");
            var container = ModLoader.container("b7_skills");
            // Any screen serves as the parent; the check is that closing the config screen returns
            // to exactly this instance.
            Screen parent = new ConfirmScreen(ignored -> { }, Component.literal("Mods"), Component.empty(),
                    Component.literal("Yes"), Component.literal("No"));
            Screen config = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                    .createScreen(container, parent);
            assertSame(container, assertInstanceOf(ConfigurationScreen.class, config).container());
            Minecraft.getInstance().setScreen(config);
            config.onClose();
            assertSame(parent, screen());
        }
    }

    /**
     * The screen currently shown on the client, null when none is open.
     */
    private static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Clicks the shown screen where the n-th drawing of this text is; true when a widget took the click. */
    private static boolean click(String text, int n) {
        // Each click renders the current screen afresh, so text positions always match the present
        // layout.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // The mouse position -1, -1 lies outside the screen, so no widget is drawn hovered while
        // the text positions are collected.
        screen().extractRenderState(graphics, -1, -1, 0.0F);
        // A missing n-th drawing fails with an AssertionError naming the text, instead of a click
        // at a wrong place.
        GuiGraphicsExtractor.DrawnText drawn = graphics.drawnTexts().stream()
                .filter(t -> t.text().equals(text)).skip(n).findFirst().orElseThrow(() -> new AssertionError(text));
        // Clicking one pixel inside the top-left corner of the text lands on the widget that draws
        // it.
        return screen().mouseClicked(drawn.x() + 1, drawn.y() + 1);
    }

    private static String lastChat() {
        // getLast throws when the chat is empty, so a missing message fails the calling test.
        return Minecraft.getInstance().player.messages().getLast().getString();
    }

    private static void award(ServerPlayer player, long xp) {
        // Reading the current revision first keeps the award from being refused as stale.
        long revision = CharacterProgressionApi.snapshot(player.getUUID()).orElseThrow().revision();
        assertEquals("awarded", CharacterProgressionApi.award(player.getUUID(), new CharacterProgressionApi.AwardRequest(
                CharacterProgressionApi.AwardSource.KILL_CONFIRMED, UUID.randomUUID(), xp, revision)).code());
    }

    /** Writes the saved player file holding this character storage, as an earlier session would have left it. */
    private static void save(String name, CharacterProgressionStorage storage) throws Exception {
        // The name-based UUID an offline-mode server gives a player with this name, so that
        // joining under the name loads this file.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        TagValueOutput stored = TagValueOutput.createWithoutContext();
        CharacterProgressionStorageSerializer.INSTANCE.write(storage, stored);
        CompoundTag attachments = new CompoundTag();
        // The storage is nested under the attachment key inside the attachments compound, where
        // the login reads it.
        attachments.put("pathweaver_progression:character_progression", stored.buildResult());
        CompoundTag root = new CompoundTag();
        root.put("neoforge:attachments", attachments);
        Path dir = TestGame.DIR.resolve("world/playerdata");
        Files.createDirectories(dir);
        // The file name must be the player's UUID plus .dat in world/playerdata for the join to
        // find it.
        NbtIo.writeCompressed(root, dir.resolve(id + ".dat"));
    }
}
