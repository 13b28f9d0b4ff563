/*
 * Legacy upgrade and undo through UpgradeSkillPayload and UndoUpgradePayload, with the
 * reply turned into the client chat message message.b7_skills.<code>. At login the owner releases
 * every schema-2 owner into the skill tree; the release refuses (REVISION_EXHAUSTED) only a ledger at
 * Long.MAX_VALUE, so that is the one saved schema-2 owner a player keeps in the joined program.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.pathweaver.TestGame;
import de.ixvenia.pathweaver.network.UndoUpgradePayload;
import de.ixvenia.pathweaver.network.UpgradeSkillPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.host.Host;
import standin.host.Network;

class LegacyOwnerJobsTest {
    private static final UUID TX = UUID.fromString("6a1f3c2e-5b4d-4e8f-9a7b-0c1d2e3f4a5b");
    private static final long MAX = Long.MAX_VALUE;

    /** A schema-2 owner at level 3 (two free points) with Roadstep 1 bought by a still undoable legacy upgrade. */
    private static CharacterOwnerData owner(long revision) {
        return CharacterOwnerData.migrate(new CharacterProgressionData(1, 21_525L, 0, revision),
                new ProgressionData(Map.of("roadstep", 1), Optional.of(
                        new ProgressionData.UpgradeTransaction(TX.toString(), "roadstep", 0,
                                BalanceCurves.upgradeCost(Skill.ROADSTEP, 0), true))));
    }

    /** Writes the player's saved data with the owner in the project's own codec, then joins. */
    private static ServerPlayer joinWith(Host host, String name, CharacterOwnerData owner) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CompoundTag bag = new CompoundTag();
        bag.put("pathweaver_progression:character_progression", CharacterOwnerCodec.encode(owner));
        CompoundTag root = new CompoundTag();
        root.put("neoforge:attachments", bag);
        Path dir = TestGame.DIR.resolve("world/playerdata");
        Files.createDirectories(dir);
        NbtIo.writeCompressed(root, dir.resolve(id + ".dat"));
        return host.join(name);
    }

    /** Sends the payload as the client would and returns the chat message key the reply produced. */
    private static String send(ServerPlayer player, CustomPacketPayload payload) throws InterruptedException {
        Thread.sleep(120);
        Network.toServer(player, payload);
        return lastChat();
    }

    private static String lastChat() {
        List<Component> chat = Minecraft.getInstance().player.messages();
        return ((MutableComponent) chat.getLast()).getKey();
    }

    @Test
    void legacyUpgradeThroughPayload() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer kept = joinWith(host, "Lena", owner(MAX));
            assertEquals(CharacterOwnerCodec.encode(owner(MAX)), CharacterOwnerCodec.encode(CharacterProgressionOwner.view(kept).orElseThrow()));
            assertEquals(1, CharacterProgressionOwner.ranks(kept).level(Skill.ROADSTEP));
            // A correct request reaches the ledger, which cannot advance past Long.MAX_VALUE.
            assertEquals("message.b7_skills.revision_exhausted", send(kept, new UpgradeSkillPayload("roadstep", 1, MAX)));
            Network.toServer(kept, new UpgradeSkillPayload("roadstep", 1, MAX));
            assertEquals("message.b7_skills.rate_limited", lastChat());
            assertEquals("message.b7_skills.invalid_skill", send(kept, new UpgradeSkillPayload("Roadstep", 1, MAX)));
            assertEquals("message.b7_skills.stale_revision", send(kept, new UpgradeSkillPayload("roadstep", 0, MAX)));
            assertEquals("message.b7_skills.stale_revision", send(kept, new UpgradeSkillPayload("roadstep", 1, MAX - 1)));
            assertEquals(CharacterOwnerCodec.encode(owner(MAX)), CharacterOwnerCodec.encode(CharacterProgressionOwner.view(kept).orElseThrow()));
        }
    }

    @Test
    void legacyUndoThroughPayload() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer kept = joinWith(host, "Lena", owner(MAX));
            assertEquals("message.b7_skills.invalid_transaction", send(kept, new UndoUpgradePayload("not-a-uuid", MAX)));
            assertEquals("message.b7_skills.invalid_transaction",
                    send(kept, new UndoUpgradePayload(UUID.randomUUID().toString(), MAX)));
            assertEquals("message.b7_skills.stale_revision", send(kept, new UndoUpgradePayload(TX.toString(), 7L)));
            assertEquals("message.b7_skills.revision_exhausted", send(kept, new UndoUpgradePayload(TX.toString(), MAX)));
            assertEquals(CharacterOwnerCodec.encode(owner(MAX)), CharacterOwnerCodec.encode(CharacterProgressionOwner.view(kept).orElseThrow()));
        }
    }

    /** Any other schema-2 owner is a tree after login, so both payloads answer owner_unavailable. */
    @Test
    void releasedOwnerHasNoLegacyWriter() throws Exception {
        try (Host host = TestGame.start(true)) {
            ServerPlayer released = joinWith(host, "Lena", owner(41L));
            assertTrue(CharacterProgressionOwner.view(released).isEmpty());
            assertEquals(42L, CharacterProgressionOwner.treeView(released).orElseThrow().ledger().revision());
            assertEquals("message.b7_skills.owner_unavailable", send(released, new UpgradeSkillPayload("roadstep", 1, 41L)));
            assertEquals("message.b7_skills.owner_unavailable", send(released, new UndoUpgradePayload(TX.toString(), 41L)));
        }
    }
}
