/*
 * Release at login. A new character gets a tree, a saved schema-2 owner migrates into one and
 * saved legacy-only data is adopted first; the load provenance of the mixin gates every read and write,
 * and the released character survives leave and join and death and respawn.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData.OriginKind;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;
import standin.host.Host;

/**
 * Each test starts a host, may write a player save to disk before joining, and checks the tree
 * owner the join produced through CharacterProgressionOwner.
 */
class ReleaseJobsTest {
    /**
     * Attachment keys under neoforge:attachments: one for the schema-2 owner, one for the legacy
     * levels.
     */
    private static final String CHARACTER = "pathweaver_progression:character_progression";
    private static final String LEGACY = "pathweaver_progression:progression";

    /** Writes the player's saved data holding just these attachments, as a save from disk. */
    private static void save(String name, String key, CompoundTag value) throws Exception {
        // The name-based offline UUID a joining offline player receives, so the file matches the
        // player that joins under this name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CompoundTag bag = new CompoundTag();
        bag.put(key, value);
        CompoundTag root = new CompoundTag();
        root.put("neoforge:attachments", bag);
        // Must run before host.join, because the saved attachments are read when the player logs
        // in.
        Path dir = TestGame.DIR.resolve("world/playerdata");
        Files.createDirectories(dir);
        NbtIo.writeCompressed(root, dir.resolve(id + ".dat"));
    }

    /**
     * The tree owner data through activityState; empty when the player has no tree.
     */
    private static Optional<CharacterTreeOwnerData> tree(ServerPlayer player) {
        return CharacterProgressionOwner.activityState(player);
    }

    /**
     * Builds a legacy tag shaped levels -> {skill: level}.
     */
    private static CompoundTag legacyLevels(String skill, int level) {
        CompoundTag levels = new CompoundTag();
        levels.put(skill, IntTag.valueOf(level));
        CompoundTag legacy = new CompoundTag();
        legacy.put("levels", levels);
        return legacy;
    }

    @Test
    void newCharacterGetsATreeThatSurvivesLeaveJoinAndDeath() {
        try (Host host = TestGame.start(true)) {
            ServerPlayer player = host.join("Noor");
            // A player with no saved data gets a new-character tree at revision 0.
            CharacterTreeOwnerData fresh = tree(player).orElseThrow();
            assertEquals(OriginKind.NEW_CHARACTER, fresh.origin().kind());
            assertEquals(0L, fresh.ledger().revision());
            var zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.NATURAL);
            player.level().addFreshEntity(zombie);
            // 100 damage kills the zombie and pays 500 into the tree ledger.
            zombie.hurtServer(player.level(), DamageSources.INSTANCE.playerAttack(player), 100.0F);
            var earned = tree(player).orElseThrow().ledger();
            assertEquals(500L, earned.lifetimeXp());

            // Leave and join must give back the same ledger and origin, so both are saved with the
            // player.
            host.server().leave(player);
            player = host.join("Noor");
            assertEquals(earned, tree(player).orElseThrow().ledger());
            assertEquals(fresh.origin(), tree(player).orElseThrow().origin());

            // Death and respawn keep lifetime XP, and so does a further leave and join after the
            // respawn.
            host.server().killPlayer(player, DamageSources.INSTANCE.generic());
            player = host.server().respawn(player);
            assertEquals(earned.lifetimeXp(), tree(player).orElseThrow().ledger().lifetimeXp());
            host.server().leave(player);
            player = host.join("Noor");
            assertEquals(earned.lifetimeXp(), tree(player).orElseThrow().ledger().lifetimeXp());
        }
    }

    @Test
    void savedSchema2OwnerMigratesOnceIntoTheTree() throws Exception {
        try (Host host = TestGame.start(true)) {
            // Level 3 with both of its points paid into Roadstep.
            CharacterOwnerData owner = new CharacterOwnerData(new CharacterProgressionData(1, 21_525L, 2, 41L),
                    new ProgressionData(Map.of("roadstep", 2)), Map.of("roadstep", 2), false, Optional.empty(), Optional.empty());
            save("Ivo", CHARACTER, CharacterOwnerCodec.encode(owner));
            ServerPlayer player = host.join("Ivo");
            CharacterTreeOwnerData tree = tree(player).orElseThrow();
            // The release records source revision 41, new revision 42, the value 2 and a digest of
            // the saved owner.
            assertEquals(new CharacterTreeOwnerData.Origin(OriginKind.SCHEMA2_RELEASE, 41L, 42L, 2,
                    CharacterTreeOwnerData.legacyDigest(owner)), tree.origin());
            // The ledger keeps level and XP, drops the third field from 2 to 0 and moves the
            // revision one past the source, from 41 to 42.
            assertEquals(new CharacterProgressionData(1, 21_525L, 0, 42L), tree.ledger());
            // The archive holds the saved owner unchanged, compared through its encoding.
            assertEquals(CharacterOwnerCodec.encode(owner),
                    CharacterOwnerCodec.encode(tree.legacyArchive().orElseThrow().owner()));
            // No legacy view remains and Roadstep reads rank 0, so the archived ranks do not carry
            // over to the live skills.
            assertTrue(CharacterProgressionOwner.view(player).isEmpty());
            assertEquals(0, CharacterProgressionOwner.ranks(player).level(Skill.ROADSTEP));

            host.server().leave(player);
            player = host.join("Ivo");
            // A second login does not migrate again: the tree encodes exactly as before.
            assertEquals(CharacterTreeOwnerCodec.encode(tree), CharacterTreeOwnerCodec.encode(tree(player).orElseThrow()));
        }
    }

    @Test
    void savedLegacyOnlyDataIsAdoptedAndReleased() throws Exception {
        try (Host host = TestGame.start(true)) {
            save("Ada", LEGACY, legacyLevels("roadstep", 2));
            ServerPlayer player = host.join("Ada");
            CharacterTreeOwnerData tree = tree(player).orElseThrow();
            assertEquals(OriginKind.SCHEMA2_RELEASE, tree.origin().kind());
            // Adopted legacy-only data starts from source revision 0 and is released to ledger
            // revision 1, keeping Roadstep 2 in the archive.
            assertEquals(0L, tree.origin().sourceRevision());
            assertEquals(1L, tree.ledger().revision());
            assertEquals(2, tree.legacyArchive().orElseThrow().owner().skills().level(Skill.ROADSTEP));
        }
    }

    /** A save that breaks the strict legacy rules (rank above Roadstep's maximum) is held: nothing is read or written. */
    @Test
    void provenanceHoldsAnUnprovenSave() throws Exception {
        try (Host host = TestGame.start(true)) {
            // One rank past maxLevel breaks the legacy rules.
            save("Kai", LEGACY, legacyLevels("roadstep", Skill.ROADSTEP.maxLevel() + 1));
            ServerPlayer player = host.join("Kai");
            // The raw legacy attachment is loaded, yet no owner, tree or view is built from it.
            assertNotNull(player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()));
            assertTrue(CharacterProgressionOwner.existing(player) == null);
            assertTrue(tree(player).isEmpty());
            assertTrue(CharacterProgressionOwner.view(player).isEmpty());
            // The purchase is refused as UNAVAILABLE, not for lack of points.
            assertEquals(CharacterTreePurchasePolicy.Code.UNAVAILABLE, CharacterProgressionOwner.purchaseTree(player,
                    new CharacterTreePurchasePolicy.Request("b7_skills:field_paths_v1", 1, "b7_skills:coordination", 1, 0L, 0L)).code());
            var zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.NATURAL);
            player.level().addFreshEntity(zombie);
            // Even a kill that would pay does not create an owner for the held save.
            zombie.hurtServer(player.level(), DamageSources.INSTANCE.playerAttack(player), 100.0F);
            assertTrue(CharacterProgressionOwner.existing(player) == null);
        }
    }
}
