/*
 * The config, data generation and player attachments in the stand-in game.
 */
package de.ixvenia.pathweaver.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.ProgressionService;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.DataRun;
import standin.host.Host;
import standin.host.ModLoader;

class DataAndConfigJobsTest {
    /**
     * JUnit gives each test a fresh directory; the edited config and the data-run output go there,
     * so the game's own config folder keeps its written file.
     */
    @TempDir
    Path temp;

    /** A legacy character: its save holds a schema-2 owner at the last ledger revision and the legacy ranks. */
    private static ServerPlayer legacy(Host host, String name, ProgressionData ranks) {
        // Both attachments are set on a joined player and the player then leaves and rejoins, so
        // the legacy data has gone through a save and a load; the returned player is the new
        // object, the old one is gone.
        ServerPlayer player = host.join(name);
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.owned(CharacterOwnerData.migrate(
                new CharacterProgressionData(1, 0L, 0, Long.MAX_VALUE), ranks)));
        player.setData(ModAttachments.PROGRESSION.get(), ranks);
        host.server().leave(player);
        return host.join(name);
    }

    @Test
    void configIsWrittenEditedAndCorrected() throws Exception {
        try (Host host = TestGame.start(false)) {
            // The config file is written at start-up, so its defaults and comments can be checked
            // in the text on disk.
            String written = Files.readString(TestGame.DIR.resolve("config/pathweaver_progression-common.toml"));
            for (String line : new String[] {"creativeUpgradesAreFree = true", "regenerationRequiresFood = true",
                    "jumpMultiplierCap = 0.774286571983804", "minimumUpgradeIntervalMs = 100",
                    "# Server-side packet rate limit per player.", "# Range: 0 ~ 2000"}) {
                assertTrue(written.contains(line), line);
            }
            ModConfig config = ModLoader.container("b7_skills").getConfigs().getFirst();
            Path edited = temp.resolve(config.getFileName());
            try {
                // The file is edited and read again, as the game does when the file changes.
                Files.writeString(edited, written.replace("minimumUpgradeIntervalMs = 100", "minimumUpgradeIntervalMs = 0")
                        .replace("jumpMultiplierCap = 0.774286571983804", "jumpMultiplierCap = 0.9")
                        .replace("regenerationRequiresFood = true", "regenerationRequiresFood = false"));
                config.load(temp);
                // Mending Pulse at level 12 gives the regeneration checked below.
                ServerPlayer player = legacy(host, "Hal", new ProgressionData().withLevel(Skill.MENDING_PULSE, 12));
                // Back to back, the second request is not rate limited (the revision is stale in both).
                assertEquals("stale_revision", ProgressionService.upgrade(player, "roadstep", 0, 0L).code());
                assertEquals("stale_revision", ProgressionService.upgrade(player, "roadstep", 0, 0L).code());
                // The maximum Highbound level reaches the edited cap of 0.9.
                assertEquals(0.9, BalanceCurves.jumpMultiplier(Skill.HIGHBOUND.maxLevel()), 1e-9);
                player.getFoodData().setFoodLevel(0);
                player.setHealth(10.0F);
                // do-while ticks at least once, then stops at the next tick count that is a
                // multiple of 200; health rising from 10 to 11 with no food shows
                // regenerationRequiresFood = false took effect.
                do {
                    host.server().tick();
                } while (player.tickCount % 200 != 0);
                assertEquals(11.0F, player.getHealth());

                // Mistake: values outside the spec's ranges are clamped to the nearest bound.
                Files.writeString(edited, "jumpMultiplierCap = 0.5\nminimumUpgradeIntervalMs = 5000\n");
                config.load(temp);
                assertEquals(ProgressionConfig.THREE_BLOCK_CLEARANCE_MULTIPLIER, ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble());
                assertEquals(2000, ProgressionConfig.MINIMUM_UPGRADE_INTERVAL_MS.getAsInt());
                // The clamped value is also written back into the file.
                assertTrue(Files.readString(edited).contains("minimumUpgradeIntervalMs = 2000"));
            } finally {
                // Loading the real config folder again restores the original values for later
                // tests, even if an assertion fails.
                config.load(TestGame.DIR.resolve("config"));
            }
        }
    }

    @Test
    void dataRunWritesTheBalanceProfile() throws Exception {
        try (Host host = TestGame.start(false)) {
            Path profile = temp.resolve("data/dtc_survivor_skills/pathweaver/balance_profile.json");
            // Mistake: a stale file in the output folder is replaced.
            Files.createDirectories(profile.getParent());
            // The placeholder "{}" has no schema, so the checks below can only pass if the data
            // run replaced it.
            Files.writeString(profile, "{}");
            DataRun.run(temp);
            JsonObject root = JsonParser.parseString(Files.readString(profile)).getAsJsonObject();
            assertEquals(1, root.get("schema").getAsInt());
            assertEquals(Skill.values().length, root.getAsJsonArray("skills").size());
            for (var element : root.getAsJsonArray("skills")) {
                JsonObject entry = element.getAsJsonObject();
                Skill skill = Skill.byId(entry.get("id").getAsString()).orElseThrow();
                // Each skill lists one cost per level, and each must equal the cost BalanceCurves
                // computes for that level.
                assertEquals(skill.maxLevel(), entry.getAsJsonArray("upgrade_costs").size());
                for (int level = 0; level < skill.maxLevel(); level++) {
                    assertEquals(BalanceCurves.upgradeCost(skill, level), entry.getAsJsonArray("upgrade_costs").get(level).getAsInt());
                }
            }
        }
    }

    @Test
    void attachmentsPersistSurviveDeathAndSyncToTheirHolder() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = legacy(host, "Ida", new ProgressionData().withLevel(Skill.ROADSTEP, 3));
            var client = Minecraft.getInstance().player;
            // The client's copy matches what the server set, so the attachment was synced to its
            // holder.
            assertEquals(3, client.getData(ModAttachments.PROGRESSION.get()).level(Skill.ROADSTEP));
            assertEquals(Map.of("roadstep", 3), client.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get())
                    .legacyOwnerData().orElseThrow().skills().levels());

            // Mistake: a save holding an unknown skill id loads without it.
            host.server().leave(player);
            Path file = host.server().getPlayerList().getPlayerIo().getPlayerDir().toPath().resolve(player.getUUID() + ".dat");
            CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // The unknown id "flying" is written straight into the saved levels compound of the
            // legacy attachment.
            CompoundTag levels = saved.getCompound("neoforge:attachments").orElseThrow()
                    .getCompound("pathweaver_progression:progression").orElseThrow().getCompound("levels").orElseThrow();
            levels.putInt("flying", 4);
            NbtIo.writeCompressed(saved, file);
            player = host.join("Ida");
            // The loaded levels hold only roadstep, so the unknown entry was dropped on load.
            assertEquals(Map.of("roadstep", 3), player.getData(ModAttachments.PROGRESSION.get()).levels());
            // The ledger is taken before death to compare it with the respawned player's.
            var ledger = CharacterProgressionOwner.view(player).orElseThrow().ledger();

            host.server().killPlayer(player, player.damageSources().generic());
            // Respawning yields a new player object; both attachments and the ledger must be
            // carried over to it.
            ServerPlayer respawned = host.server().respawn(player);
            assertEquals(3, respawned.getData(ModAttachments.PROGRESSION.get()).level(Skill.ROADSTEP));
            assertEquals(ledger, CharacterProgressionOwner.view(respawned).orElseThrow().ledger());
            // The client still holds the same levels after respawn, so the sync reached the new
            // client player.
            assertEquals(Map.of("roadstep", 3), Minecraft.getInstance().player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get())
                    .legacyOwnerData().orElseThrow().skills().levels());
        }
    }
}
