// Stand-in for Minecraft's CachedUserNameToIdResolver: names seen on this server, kept in usercache.json.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class CachedUserNameToIdResolver implements UserNameToIdResolver {
    private final Path file;
    /**
     * Entries keep only name and UUID, with no expiry date and no size cap, unlike Minecraft's
     * user cache, whose entries carry an expiresOn date.
     */
    private final Map<String, NameAndId> byName = new LinkedHashMap<>();

    public CachedUserNameToIdResolver(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try {
                for (JsonElement element : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject json = element.getAsJsonObject();
                    NameAndId entry = new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString());
                    byName.put(entry.name().toLowerCase(Locale.ROOT), entry);
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("[server] log: could not read " + file + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void add(NameAndId nameAndId) {
        byName.put(nameAndId.name().toLowerCase(Locale.ROOT), nameAndId);
        JsonArray array = new JsonArray();
        for (NameAndId entry : byName.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("name", entry.name());
            json.addProperty("uuid", entry.id().toString());
            array.add(json);
        }
        try {
            Files.writeString(file, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("[server] log: could not save " + file + ": " + e.getMessage());
        }
    }

    @Override
    public Optional<NameAndId> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
