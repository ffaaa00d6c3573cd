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
        return texts.getOrDefault(key, fallback);
    }
}
