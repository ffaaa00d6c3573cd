// Stand-in for Minecraft's PlayerAdvancements: one player's progress per advancement, kept as JSON in the world's advancements folder; completion is printed.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private final Path file;
    private ServerPlayer player;

    // Reads back the criteria done in earlier sessions ({"advancement id": ["criterion", ...]}).
    public PlayerAdvancements(ServerAdvancementManager manager, Path file, ServerPlayer player) {
        this.file = file;
        this.player = player;
        if (Files.isRegularFile(file)) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
                    AdvancementHolder holder = manager.get(Identifier.parse(e.getKey()));
                    if (holder != null) {
                        // The file read here is a flat list of criterion names per advancement,
                        // while the real file stores each criterion with the time it was done.
                        e.getValue().getAsJsonArray().forEach(c -> getOrStartProgress(holder).grantProgress(c.getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(h.value().requirements());
            return started;
        });
    }

    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress current = getOrStartProgress(holder);
        boolean wasDone = current.isDone();
        if (!current.grantProgress(criterion)) {
            return false;
        }
        if (!wasDone && current.isDone()) {
            // Completion is only printed here; the real class also grants the advancement's
            // rewards and can announce it in chat.
            System.out.println("[" + player.getGameProfile().name() + "] advancement: " + holder.id());
        }
        return true;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }

    public void save() {
        JsonObject all = new JsonObject();
        progress.forEach((holder, p) -> {
            JsonArray done = new JsonArray();
            p.getCompletedCriteria().forEach(done::add);
            // Only the names of completed criteria are written, and advancements with none are
            // left out; the real file also holds times, a done flag and a data version.
            if (!done.isEmpty()) {
                all.add(holder.id().toString(), done);
            }
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, all.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
