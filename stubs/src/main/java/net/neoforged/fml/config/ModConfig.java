// Stand-in for FML's ModConfig: one registered config file (TOML via night-config), created, read and corrected on load.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Objects;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP, LOCAL;
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public String getFileName() { return fileName; }

    /**
     * Creates configDir/fileName with every value's default and comment when missing, otherwise reads it;
     * missing, mistyped and out-of-range values are corrected (ranges clamp, anything else takes the default)
     * and the file is written back when anything changed. Fills the spec's values.
     */
    public void load(Path configDir) {
        // Uses the given folder for every type, while NeoForge keeps server configs inside each
        // world's folder.
        Path file = configDir.resolve(fileName);
        try {
            CommentedConfig config;
            boolean changed;
            if (Files.exists(file)) {
                config = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    new TomlParser().parse(reader, config, com.electronwill.nightconfig.core.io.ParsingMode.REPLACE);
                }
                changed = false;
            } else {
                config = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
                changed = true;
            }
            for (ModConfigSpec.ConfigValue<?> value : spec.values()) {
                Object raw = config.get(value.getPath());
                Object corrected = value.correct(raw);
                if (!Objects.equals(raw, corrected)) {
                    config.set(value.getPath(), corrected);
                    changed = true;
                }
                String comment = comment(value);
                if (comment != null && !comment.equals(config.getComment(value.getPath()))) {
                    config.setComment(value.getPath(), comment);
                    changed = true;
                }
                value.load(corrected);
            }
            if (changed) {
                Files.createDirectories(configDir);
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    new TomlWriter().write(config, writer);
                }
            }
            // Posts no ModConfigEvent.Loading on the mod bus, which NeoForge sends once a config
            // has loaded.
            spec.setLoaded();
            fullPath = file;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load config " + file, e);
        }
    }

    private static String comment(ModConfigSpec.ConfigValue<?> value) {
        StringBuilder sb = new StringBuilder();
        if (value.getComment() != null) {
            for (String line : value.getComment().split("\n")) sb.append(' ').append(line).append('\n');
        }
        if (value.rangeText() != null) sb.append(" Range: ").append(value.rangeText()).append('\n');
        sb.append(" Default: ").append(value.getDefault());
        return sb.toString();
    }

    @Override
    public String toString() {
        return "ModConfig[" + modId + " " + type + " " + fileName + "]";
    }
}
