// Stand-in for Minecraft's PlayerDataStorage: each player's dimension, position, facing, inventory, XP level, game mode and respawn point, kept as JSON text in <world>/playerdata/<uuid>.dat; of a stack's data components it keeps custom data, name, lore, book content, glint and model, the rest as the item gives them.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class PlayerDataStorage {
    private final Path dir;

    public PlayerDataStorage(Path dir) {
        this.dir = dir;
    }

    /**
     * Nothing else of the player is saved, such as health, food, effects or the ender chest, all
     * of which Minecraft's player data includes as compressed NBT.
     */
    public void save(ServerPlayer player) {
        JsonObject json = new JsonObject();
        json.addProperty("Dimension", player.level().dimension().identifier().toString());
        json.add("Pos", numbers(player.getX(), player.getY(), player.getZ()));
        // Only yaw is kept, as one number; Minecraft's Rotation holds yaw and pitch as a list, so
        // pitch is lost on reload in this stub.
        json.addProperty("Rotation", player.getYRot());
        // Only the level is kept; the progress within it and the total, which Minecraft also
        // saves, are dropped.
        json.addProperty("XpLevel", player.experienceLevel);
        // Stored by enum name, where Minecraft stores the game mode's numeric id.
        json.addProperty("playerGameType", player.gameMode().name());
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        if (respawn != null) {
            LevelData.RespawnData data = respawn.respawnData();
            JsonObject r = new JsonObject();
            r.addProperty("dimension", data.dimension().identifier().toString());
            r.add("pos", numbers(data.pos().getX(), data.pos().getY(), data.pos().getZ()));
            r.add("angles", numbers(data.yaw(), data.pitch()));
            r.addProperty("forced", respawn.forced());
            json.add("respawn", r);
        }
        JsonArray items = new JsonArray();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                JsonObject item = new JsonObject();
                item.addProperty("Slot", slot);
                item.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                item.addProperty("count", stack.getCount());
                JsonObject components = new JsonObject();
                saveComponents(stack, components);
                if (!components.isEmpty()) {
                    item.add("components", components);
                }
                items.add(item);
            }
        }
        json.add("Inventory", items);
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(player.getUUID() + ".dat"), json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Gives the player what an earlier session saved; false when there is nothing (a first join). */
    public boolean load(ServerPlayer player) {
        Path file = dir.resolve(player.getUUID() + ".dat");
        if (!Files.isRegularFile(file)) {
            return false;
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.setServerLevel(player.level().getServer().getLevel(dimension(json.get("Dimension"))));
        JsonArray pos = json.getAsJsonArray("Pos");
        player.setPos(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
        player.setYRot(json.get("Rotation").getAsFloat());
        player.experienceLevel = json.get("XpLevel").getAsInt();
        player.setGameMode(GameType.valueOf(json.get("playerGameType").getAsString()));
        if (json.has("respawn")) {
            JsonObject r = json.getAsJsonObject("respawn");
            JsonArray at = r.getAsJsonArray("pos");
            JsonArray angles = r.getAsJsonArray("angles");
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(dimension(r.get("dimension")),
                    new BlockPos(at.get(0).getAsInt(), at.get(1).getAsInt(), at.get(2).getAsInt()),
                    angles.get(0).getAsFloat(), angles.get(1).getAsFloat()), r.get("forced").getAsBoolean()), false);
        }
        for (JsonElement e : json.getAsJsonArray("Inventory")) {
            JsonObject item = e.getAsJsonObject();
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item.get("id").getAsString())),
                    item.get("count").getAsInt());
            if (item.has("components")) {
                loadComponents(stack, item.getAsJsonObject("components"));
            }
            player.getInventory().setItem(item.get("Slot").getAsInt(), stack);
        }
        return true;
    }

    private static ResourceKey<Level> dimension(JsonElement id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id.getAsString()));
    }

    private static JsonArray numbers(Number... values) {
        JsonArray array = new JsonArray();
        for (Number value : values) {
            array.add(value);
        }
        return array;
    }

    /** The kept components that differ from what the item gives, in their plain JSON form. */
    private static void saveComponents(ItemStack stack, JsonObject out) {
        // Any other changed component, such as enchantments or damage, is dropped, where Minecraft
        // writes the stack's whole component patch.
        changed(stack, DataComponents.CUSTOM_DATA).ifPresent(data -> {
            CompoundTag tag = data.copyTag();
            JsonObject o = new JsonObject();
            for (String key : tag.keySet()) {
                o.add(key, tag.get(key) instanceof String s ? new JsonPrimitive(s) : new JsonPrimitive((Number) tag.get(key)));
            }
            out.add("minecraft:custom_data", o);
        });
        // Names, lore, book titles and pages keep only their plain string, losing the styling that
        // Minecraft's text components keep.
        changed(stack, DataComponents.CUSTOM_NAME).ifPresent(name -> out.addProperty("minecraft:custom_name", name.getString()));
        changed(stack, DataComponents.LORE).ifPresent(lore -> out.add("minecraft:lore", texts(lore.lines())));
        changed(stack, DataComponents.WRITTEN_BOOK_CONTENT).ifPresent(book -> {
            JsonObject o = new JsonObject();
            o.addProperty("title", book.title().raw());
            o.addProperty("author", book.author());
            o.addProperty("generation", book.generation());
            o.add("pages", texts(book.pages().stream().map(Filterable::raw).toList()));
            o.addProperty("resolved", book.resolved());
            out.add("minecraft:written_book_content", o);
        });
        changed(stack, DataComponents.ENCHANTMENT_GLINT_OVERRIDE)
                .ifPresent(glint -> out.addProperty("minecraft:enchantment_glint_override", glint));
        changed(stack, DataComponents.ITEM_MODEL).ifPresent(model -> out.addProperty("minecraft:item_model", model.toString()));
    }

    private static void loadComponents(ItemStack stack, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            JsonElement v = e.getValue();
            switch (e.getKey()) {
                case "minecraft:custom_data" -> {
                    CompoundTag tag = new CompoundTag();
                    for (Map.Entry<String, JsonElement> t : v.getAsJsonObject().entrySet()) {
                        JsonPrimitive p = t.getValue().getAsJsonPrimitive();
                        if (p.isString()) {
                            tag.putString(t.getKey(), p.getAsString());
                        } else if (p.getAsLong() == p.getAsInt()) {
                            tag.putInt(t.getKey(), p.getAsInt());
                        } else {
                            tag.putLong(t.getKey(), p.getAsLong());
                        }
                    }
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
                case "minecraft:custom_name" -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(v.getAsString()));
                case "minecraft:lore" -> stack.set(DataComponents.LORE, new ItemLore(components(v)));
                case "minecraft:written_book_content" -> {
                    JsonObject o = v.getAsJsonObject();
                    stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                            Filterable.passThrough(o.get("title").getAsString()), o.get("author").getAsString(),
                            o.get("generation").getAsInt(), components(o.get("pages")).stream().map(Filterable::passThrough).toList(),
                            o.get("resolved").getAsBoolean()));
                }
                case "minecraft:enchantment_glint_override" -> stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, v.getAsBoolean());
                case "minecraft:item_model" -> stack.set(DataComponents.ITEM_MODEL, Identifier.parse(v.getAsString()));
                default -> {
                }
            }
        }
    }

    /**
     * A component removed from the stack gives empty here, so the removal is not saved;
     * Minecraft's component patch records removals too.
     */
    private static <T> Optional<T> changed(ItemStack stack, DataComponentType<T> type) {
        T value = stack.get(type);
        return value == null || Objects.equals(value, stack.getItem().components().get(type)) ? Optional.empty() : Optional.of(value);
    }

    private static JsonArray texts(List<Component> lines) {
        JsonArray array = new JsonArray();
        lines.forEach(line -> array.add(line.getString()));
        return array;
    }

    private static List<Component> components(JsonElement texts) {
        List<Component> lines = new ArrayList<>();
        texts.getAsJsonArray().forEach(t -> lines.add(Component.literal(t.getAsString())));
        return lines;
    }
}
