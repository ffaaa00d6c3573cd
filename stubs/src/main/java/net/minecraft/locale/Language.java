// Stand-in for Minecraft's Language: the German texts of every assets/<ns>/lang/de_de.json on the classpath.
package net.minecraft.locale;

import com.google.common.reflect.ClassPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance;

    private final Map<String, String> texts = new HashMap<>();

    /**
     * Only German de_de.json files are read, merged into one map, with a later file's entry
     * replacing an earlier one under the same key; Minecraft's own default language is English.
     */
    private Language() {
        try {
            for (ClassPath.ResourceInfo r : ClassPath.from(Language.class.getClassLoader()).getResources()) {
                if (r.getResourceName().matches("assets/[^/]+/lang/de_de\\.json")) {
                    try (Reader in = new InputStreamReader(r.url().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                            texts.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public String getOrDefault(String key, String fallback) {
        String text = texts.get(key);
        if (text != null || !key.matches("(item|block|entity)\\.minecraft\\.[a-z0-9_]+")) {
            return text != null ? text : fallback;
        }
        // Minecraft's own language file isn't here: "item.minecraft.written_book" reads "Written Book"
        StringBuilder name = new StringBuilder();
        for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
