// Stand-in for Minecraft's StoredUserList: entries in a map by user key, saved as a JSON array file.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final File file;
    private final Map<String, V> map = new LinkedHashMap<>();

    public StoredUserList(File file) {
        this.file = file;
    }

    public boolean add(V entry) {
        map.put(getKeyForUser(entry.getUser()), entry);
        trySave();
        return true;
    }

    public V get(K user) {
        removeExpired();
        return map.get(getKeyForUser(user));
    }

    public boolean remove(K user) {
        boolean removed = map.remove(getKeyForUser(user)) != null;
        trySave();
        return removed;
    }

    protected boolean contains(K user) {
        removeExpired();
        return map.containsKey(getKeyForUser(user));
    }

    public Collection<V> getEntries() {
        return map.values();
    }

    protected abstract String getKeyForUser(K user);

    protected abstract StoredUserEntry<K> createEntry(JsonObject json);

    private void removeExpired() {
        if (map.values().removeIf(StoredUserEntry::hasExpired)) {
            trySave();
        }
    }

    private void trySave() {
        try {
            save();
        } catch (IOException e) {
            // A failed save is only printed to standard output here, while Minecraft's list logs a
            // warning; either way the change stays in memory.
            System.out.println("[server] log: could not save " + file + ": " + e.getMessage());
        }
    }

    public void save() throws IOException {
        JsonArray array = new JsonArray();
        for (V entry : map.values()) {
            JsonObject json = new JsonObject();
            entry.serialize(json);
            array.add(json);
        }
        Files.writeString(file.toPath(), GSON.toJson(array), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public void load() throws IOException {
        if (!file.exists()) {
            return;
        }
        map.clear();
        for (JsonElement element : JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray()) {
            StoredUserEntry<K> entry = createEntry(element.getAsJsonObject());
            if (entry.getUser() != null) {
                map.put(getKeyForUser(entry.getUser()), (V) entry);
            }
        }
    }
}
