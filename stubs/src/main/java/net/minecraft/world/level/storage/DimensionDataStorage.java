// Stand-in for Minecraft's DimensionDataStorage: saved data kept in memory, stored as JSON files <ns>_<path>.json in a data folder.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().toString().replace(':', '_').replace('/', '_') + ".json");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = load(type);
            cache.put(type, data);
        }
        return data;
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = file(type);
        if (Files.exists(file)) {
            try {
                // Reads plain JSON and never applies the type's dataFixType; Minecraft reads
                // compressed NBT and runs the data fixer on it first.
                var loaded = type.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(file)))
                        .resultOrPartial(error -> log("Failed to load " + file + ": " + error));
                if (loaded.isPresent()) return loaded.get();
            } catch (IOException | RuntimeException e) {
                log("Failed to read " + file + ": " + e);
            }
        }
        T data = type.constructor().get();
        data.setDirty();
        return data;
    }

    public void save() {
        cache.keySet().forEach(this::write);
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (!data.isDirty()) return;
        Path file = file(type);
        try {
            Files.createDirectories(dataFolder);
            var json = type.codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow();
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
            data.setDirty(false);
        } catch (IOException | RuntimeException e) {
            log("Failed to save " + file + ": " + e);
        }
    }

    private static void log(String message) {
        System.out.println("[server] log: " + message);
    }
}
