// Stand-in for Minecraft's PlayerDataStorage: reads and writes playerdata/<uuid>.dat in the world folder.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public class PlayerDataStorage {
    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) {
        this.playerDir = playerDir;
    }

    public File getPlayerDir() {
        return playerDir.toFile();
    }

    /** Writes the player through Entity.saveWithoutId; the previous file is kept as .dat_old. */
    public void save(ServerPlayer player) {
        try {
            Files.createDirectories(playerDir);
            TagValueOutput output = TagValueOutput.createWithoutContext();
            player.saveWithoutId(output);
            Path file = playerDir.resolve(player.getUUID() + ".dat");
            Path temp = playerDir.resolve(player.getUUID() + ".dat.tmp");
            NbtIo.writeCompressed(output.buildResult(), temp);
            if (Files.exists(file)) {
                Files.move(file, playerDir.resolve(player.getUUID() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Failures are thrown here as UncheckedIOException, unlike Minecraft, which logs a
            // warning and lets the server carry on.
            throw new UncheckedIOException("Failed to save player data for " + player.getScoreboardName(), e);
        }
    }

    /** Loads saved data into the player through Entity.load when a file exists. */
    public Optional<ValueInput> load(ServerPlayer player) {
        Path file = playerDir.resolve(player.getUUID() + ".dat");
        if (!Files.isRegularFile(file)) {
            // A missing .dat gives empty at once here, while Minecraft then tries the .dat_old
            // backup.
            return Optional.empty();
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ValueInput input = TagValueInput.create(tag);
            player.load(input);
            return Optional.of(input);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load player data for " + player.getScoreboardName(), e);
        }
    }
}
