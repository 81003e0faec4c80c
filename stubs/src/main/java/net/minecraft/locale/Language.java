// Stand-in for the game's Language (net.minecraft.locale): every assets/*/lang/en_us.json on the class
// path, read once. An unknown key reads as itself.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers use a static get here, whereas the game reaches its table through
 * Language.getInstance(); when two language files hold the same key, putIfAbsent keeps the first
 * one read.
 */
public final class Language {
    private static Map<String, String> table;

    private Language() {
    }

    public static synchronized String get(String key) {
        if (table == null) {
            table = load();
        }
        return table.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            for (URL root : Collections.list(loader.getResources("assets"))) {
                for (String namespace : namespaces(root)) {
                    URL file = loader.getResource("assets/" + namespace + "/lang/en_us.json");
                    if (file == null) {
                        continue;
                    }
                    try (InputStream in = file.openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        json.entrySet().forEach(e -> out.putIfAbsent(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return out;
    }

    private static List<String> namespaces(URL root) throws IOException, java.net.URISyntaxException {
        List<String> out = new ArrayList<>();
        if (root.getProtocol().equals("jar")) {
            ((JarURLConnection) root.openConnection()).getJarFile().stream()
                    .map(e -> e.getName().split("/"))
                    .filter(p -> p.length > 1 && p[0].equals("assets"))
                    .map(p -> p[1]).distinct().forEach(out::add);
        } else {
            try (var dirs = Files.list(Path.of(root.toURI()))) {
                dirs.map(p -> p.getFileName().toString()).forEach(out::add);
            }
        }
        return out;
    }
}
