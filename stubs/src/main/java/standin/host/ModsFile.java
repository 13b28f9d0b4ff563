// Host plumbing (FML's mod-file reading): the META-INF/neoforge.mods.toml files on the classpath and their roots.
package standin.host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds every META-INF/neoforge.mods.toml the class loader can see and keeps, per file, its mod
 * ids, its mixin config names and each mod's AFTER dependencies. The root is the enclosing jar, or
 * the directory two levels above the toml, and forEachClass reads class files from it.
 */
record ModsFile(URL url, Path root, List<String> modIds, List<String> mixinConfigs, Map<String, List<String>> loadAfter) {
    static final String LOCATION = "META-INF/neoforge.mods.toml";

    static List<ModsFile> all(ClassLoader loader) {
        List<ModsFile> files = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources(LOCATION);
            while (urls.hasMoreElements()) {
                files.add(read(urls.nextElement()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    private static ModsFile read(URL url) throws IOException {
        Config toml;
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        List<String> modIds = strings(toml, "mods", "modId");
        Map<String, List<String>> loadAfter = new HashMap<>();
        for (String modId : modIds) {
            List<String> after = new ArrayList<>();
            List<Config> dependencies = toml.get(List.of("dependencies", modId));
            if (dependencies != null) {
                for (Config dependency : dependencies) {
                    // Only the ordering is read: versionRange and whether the dependency is
                    // required are ignored, so a missing or mismatched dependency does not stop
                    // loading as it would under FML.
                    if ("AFTER".equals(dependency.get("ordering")) && dependency.get("modId") != null) {
                        after.add(dependency.get("modId"));
                    }
                }
            }
            loadAfter.put(modId, after);
        }
        return new ModsFile(url, rootOf(url), modIds, strings(toml, "mixins", "config"), loadAfter);
    }

    private static List<String> strings(Config toml, String table, String key) {
        List<String> values = new ArrayList<>();
        List<Config> entries = toml.get(table);
        if (entries != null) {
            for (Config entry : entries) {
                String value = entry.get(key);
                if (value != null) values.add(value);
            }
        }
        return values;
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException("Bad mods file location " + url, e);
        }
    }

    /** Calls the consumer with (binary class name, class bytes) for every class file under this file's root. */
    void forEachClass(BiConsumer<String, byte[]> consumer) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> paths = Files.walk(root)) {
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        String name = root.relativize(path).toString().replace('\\', '/');
                        if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                            consumer.accept(binaryName(name), Files.readAllBytes(path));
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                        String name = entry.getName();
                        if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                consumer.accept(binaryName(name), in.readAllBytes());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String binaryName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
