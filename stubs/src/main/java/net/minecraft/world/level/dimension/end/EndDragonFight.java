// Stand-in for Minecraft's EndDragonFight: remembers whether the dragon has been killed, kept in the world save.
package net.minecraft.world.level.dimension.end;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
    private final Path file;
    private boolean previouslyKilled;

    // Reads back what an earlier run saved in the file.
    public EndDragonFight(Path file) {
        this.file = file;
        try {
            previouslyKilled = Files.exists(file)
                    && JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("DragonKilled").getAsBoolean();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    public void setDragonKilled(EnderDragon dragon) {
        previouslyKilled = true;
    }

    public void save() {
        JsonObject json = new JsonObject();
        json.addProperty("DragonKilled", previouslyKilled);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
