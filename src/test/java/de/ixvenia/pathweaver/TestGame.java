/*
 * Test support: starts the stand-in game with the mod in target/test-game. The mods and their config
 * are loaded once per JVM from there; every start begins with an empty world folder.
 */
package de.ixvenia.pathweaver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.host.Host;

public final class TestGame {
    public static final Path DIR = Path.of("target", "test-game").toAbsolutePath();

    public static Host start(boolean withClient) {
        Path world = DIR.resolve("world");
        if (Files.exists(world)) {
            try (Stream<Path> files = Files.walk(world)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Host.start(DIR, withClient);
    }

    private TestGame() {
    }
}
