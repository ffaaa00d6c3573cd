// Stand-in for Minecraft's ServerStatsCounter: one player's stat values, saved as JSON to the world's stats folder.
package net.minecraft.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> stats = new LinkedHashMap<>();
    private final Path file;

    /**
     * An unreadable file throws here, while Minecraft logs the error and starts with empty stats.
     */
    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                JsonObject all = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("stats");
                for (Map.Entry<String, JsonElement> type : all.entrySet()) {
                    StatType<?> statType = Stats.type(Identifier.parse(type.getKey()));
                    if (statType != null) {
                        load(statType, type.getValue().getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private <T> void load(StatType<T> type, JsonObject values) {
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            T key = type.byKey(Identifier.parse(value.getKey()));
            if (key != null) {
                stats.put(type.get(key), value.getValue().getAsInt());
            }
        }
    }

    public int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    public <T> int getValue(StatType<T> type, T value) {
        return getValue(type.get(value));
    }

    /**
     * Only stores the value; Minecraft also marks the stat as changed so that it can be sent to
     * the client.
     */
    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, getValue(stat) + amount);
    }

    /**
     * Writes only the stats object, with no DataVersion field, which Minecraft adds.
     */
    public void save() {
        JsonObject all = new JsonObject();
        stats.forEach((stat, value) -> add(all, stat, value));
        JsonObject root = new JsonObject();
        root.add("stats", all);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> void add(JsonObject all, Stat<T> stat, int value) {
        String type = stat.getType().id().toString();
        if (!all.has(type)) {
            all.add(type, new JsonObject());
        }
        all.getAsJsonObject(type).addProperty(stat.getType().keyOf(stat.getValue()).toString(), value);
    }
}
