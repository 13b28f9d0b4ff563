// Host plumbing for Component.getString: the en_us language files (assets/*/lang/en_us.json) found on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Translations {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Map<String, String> table;

    private Translations() {}

    static synchronized String get(String key) {
        if (table == null) table = load();
        return table.get(key);
    }

    /** Replaces %s, %d, %n$s and %%; component arguments give their own text. */
    static String format(String pattern, Object[] args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if (m.group(2).equals("%")) {
                replacement = "%";
            } else {
                // Here %d takes an argument the same way %s does, and an index past the arguments
                // becomes empty text. Minecraft's translatable text accepts only %s and %%, and in
                // either of these cases it shows the whole pattern unformatted.
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? text(args[index]) : "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String text(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    /** Every class path root (directories and jars, also those a manifest Class-Path or class loader adds). */
    private static Map<String, String> load() {
        java.util.Set<Path> roots = new java.util.LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath().normalize());
        }
        try {
            ClassLoader loader = Translations.class.getClassLoader();
            for (java.net.URL url : java.util.Collections.list(loader.getResources("assets"))) {
                String text = url.toString();
                if (text.startsWith("jar:file:")) {
                    roots.add(Path.of(java.net.URI.create(text.substring(4, text.indexOf("!/")))).toAbsolutePath().normalize());
                } else if (url.getProtocol().equals("file")) {
                    roots.add(Path.of(url.toURI()).getParent().toAbsolutePath().normalize());
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException ignored) {
            // fall back to java.class.path only
        }
        Map<String, String> map = new HashMap<>();
        for (Path path : roots) {
            try {
                if (Files.isDirectory(path)) {
                    Path assets = path.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> files = Files.list(assets)) {
                        for (Path ns : files.toList()) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (Reader r = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) {
                                    read(r, map);
                                }
                            }
                        }
                    }
                } else if (path.toString().endsWith(".jar") && Files.isRegularFile(path)) {
                    try (ZipFile zip = new ZipFile(path.toFile())) {
                        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = zip.getInputStream(e); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                                    read(r, map);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // an unreadable entry contributes no translations
            }
        }
        return map;
    }

    private static void read(Reader reader, Map<String, String> map) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
