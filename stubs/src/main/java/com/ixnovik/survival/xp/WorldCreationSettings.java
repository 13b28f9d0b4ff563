// Stand-in for the sibling mod b7_survival's WorldCreationSettings: the rules chosen when a world is created, kept in the world folder.
package com.ixnovik.survival.xp;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class WorldCreationSettings {
    public static final String FILE = "b7-world-settings.properties";
    /** Known rules and their defaults: day length in minutes, death penalty mode (1 debt, 2 none, 3 new character), XP percent. */
    private static final Map<String, Integer> DEFAULTS = defaults();
    private static final Map<MinecraftServer, WorldCreationSettings> LOADED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final Path file;
    private final Map<String, Integer> rules;

    private WorldCreationSettings(Path file, Map<String, Integer> rules) {
        this.file = file;
        this.rules = rules;
    }

    private static Map<String, Integer> defaults() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("dayMinutes", 60);
        map.put("deathPenalty", 2);
        map.put("xpPercent", 100);
        return Collections.unmodifiableMap(map);
    }

    /** The settings of the server's world; empty when the world was created without them. */
    public static Optional<WorldCreationSettings> forWorld(MinecraftServer server) {
        WorldCreationSettings loaded = LOADED.get(server);
        if (loaded != null) return Optional.of(loaded);
        Path file = server.getWorldPath(LevelResource.ROOT).resolve(FILE);
        if (!Files.isRegularFile(file)) return Optional.empty();
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        Map<String, Integer> rules = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (DEFAULTS.containsKey(name)) rules.put(name, Integer.parseInt(properties.getProperty(name).trim()));
        }
        WorldCreationSettings settings = new WorldCreationSettings(file, rules);
        LOADED.put(server, settings);
        return Optional.of(settings);
    }

    /** The world's settings, created with all defaults (and written) when the world has none. */
    public static WorldCreationSettings create(MinecraftServer server) {
        return forWorld(server).orElseGet(() -> {
            WorldCreationSettings settings = new WorldCreationSettings(
                    server.getWorldPath(LevelResource.ROOT).resolve(FILE), new LinkedHashMap<>());
            settings.save();
            LOADED.put(server, settings);
            return settings;
        });
    }

    /** The value of a rule; a rule that was not chosen has its default. */
    public int regel(String name) {
        Integer fallback = DEFAULTS.get(name);
        if (fallback == null) throw new IllegalArgumentException("Unknown world rule " + name);
        return rules.getOrDefault(name, fallback);
    }

    /** Sets a rule and writes the file. */
    public WorldCreationSettings setRegel(String name, int value) {
        if (!DEFAULTS.containsKey(name)) throw new IllegalArgumentException("Unknown world rule " + name);
        rules.put(name, value);
        save();
        return this;
    }

    private void save() {
        Properties properties = new Properties();
        DEFAULTS.keySet().forEach(name -> properties.setProperty(name, Integer.toString(regel(name))));
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, "b7_survival world creation settings");
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
