// Stand-in for Minecraft's dedicated server start: loads the mods, runs the server and reads its console, one action a line.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.stats.Stats;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static MinecraftServer server;
    private static boolean running = true;

    private Main() {
    }

    /** Arguments: {@code [--run DIR] [--mod id[=version]]...}; then the console reads standard input. */
    public static void main(String[] args) throws Exception {
        Path run = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--run")) {
                run = Path.of(args[++i]);
            } else if (args[i].equals("--mod")) {
                String[] mod = args[++i].split("=", 2);
                FabricLoader.addMod(mod[0], mod.length > 1 ? mod[1] : "1.0.0");
            }
        }
        java.nio.file.Files.createDirectories(run);
        FabricLoader.setGameDir(run);
        FabricLoader.setEnvironment(EnvType.SERVER, false);
        Items.bootstrap();
        Blocks.bootstrap();
        EntityTypes.bootstrap();
        for (JsonObject mod : modFiles()) {
            FabricLoader.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
        }
        for (Object entry : entrypoints("main")) {
            ((ModInitializer) entry).onInitialize();
        }
        server = new MinecraftServer(run);
        server.getAdvancements().load();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("[server] log: Done! Type a line, e.g. join NAME, NAME /command, tick N, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                perform(line);
            } catch (Exception e) {
                System.out.println("[server] log: error in '" + line + "': " + e);
            }
        }
        if (running) {
            stop();
        }
    }

    static List<JsonObject> modFiles() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        Enumeration<URL> urls = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(r).getAsJsonObject());
            }
        }
        return mods;
    }

    /** Instances of the entrypoint classes of one key, over all mods on the class path. */
    public static List<Object> entrypoints(String key) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject mod : modFiles()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(key)) {
                for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                    result.add(Class.forName(e.getAsString(), true, Main.class.getClassLoader())
                            .getConstructor().newInstance());
                }
            }
        }
        return result;
    }

    private static void perform(String line) throws Exception {
        String[] w = line.split(" +");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "save" -> save();
            case "stop" -> stop();
            case "setblock" -> level(w, 5).setBlock(pos(w, 1), block(w[4]), 3);
            case "spawn" -> spawn(w);
            case "kill" -> kill(w[1]);
            default -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(w[0]);
                if (player != null && w.length > 1) {
                    playerAction(player, line.substring(w[0].length()).strip(), w);
                } else {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
                }
            }
        }
    }

    private static void playerAction(ServerPlayer player, String rest, String[] w) {
        ServerLevel level = player.level();
        switch (w[1]) {
            case "leave" -> player.connection.onDisconnect(Component.literal("Disconnected"));
            case "say" -> chat(player, rest.substring(3).strip());
            case "tp" -> {
                ServerLevel target = w.length > 5 ? dimension(w[5]) : level;
                player.teleportTo(target, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        java.util.Set.of(), player.getYRot(), player.getXRot(), true);
            }
            case "hold" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(w[2])),
                        w.length > 3 ? Integer.parseInt(w[3]) : 1);
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                System.out.println("[" + name(player) + "] hold: " + stack);
            }
            case "use" -> {
                InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND);
                if (result == InteractionResult.PASS) {
                    result = player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND);
                }
                System.out.println("[" + name(player) + "] use: " + result);
            }
            case "useon", "place" -> useOn(player, level, pos(w, 2), w[1].equals("place"));
            case "break" -> breakBlock(player, level, pos(w, 2));
            case "loot" -> {
                BlockPos pos = pos(w, 2);
                if (level.getBlockEntity(pos) == null) {
                    level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
                    ((ChestBlockEntity) level.getBlockEntity(pos)).setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                            Identifier.withDefaultNamespace(w.length > 5 ? w[5] : "chests/simple_dungeon")));
                }
                useOn(player, level, pos, false);
            }
            case "click" -> player.containerMenu.clicked(Integer.parseInt(w[2]), 0, ContainerInput.PICKUP, player);
            case "close" -> player.closeContainer();
            case "menu" -> System.out.println("[" + name(player) + "] menu: " + player.containerMenu);
            case "inv" -> System.out.println("[" + name(player) + "] inv: " + player.getInventory());
            case "die" -> {
                player.die(new DamageSource("generic", null));
                respawn(player);
            }
            case "gamemode" -> player.setGameMode(GameType.valueOf(w[2].toUpperCase(java.util.Locale.ROOT)));
            case "xp" -> player.giveExperienceLevels(Integer.parseInt(w[2]));
            case "stat" -> player.getStats().setValue(player, Stats.CUSTOM.get(Identifier.parse(w[2])), Integer.parseInt(w[3]));
            case "pack" -> player.connection.handleResourcePackResponse(new ServerboundResourcePackPacket(
                    UUID.nameUUIDFromBytes("menu".getBytes(StandardCharsets.UTF_8)),
                    ServerboundResourcePackPacket.Action.valueOf(w[2])));
            default -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        }
    }

    private static void join(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                .getBytes(StandardCharsets.UTF_8)), name);
        Component refused = server.getPlayerList().canPlayerLogin(new net.minecraft.server.players.NameAndId(profile));
        if (refused != null) {
            System.out.println("[" + name + "] kick: " + refused.getString());
            return;
        }
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        BlockPos spawn = server.getRespawnData().pos();
        player.setPos(spawn.getX() + 0.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                spawn.getX(), spawn.getZ()), spawn.getZ() + 0.5);
        if (op) {
            server.getPlayerList().op(player.nameAndId(), java.util.Optional.of(LevelBasedPermissionSet.OWNER),
                    java.util.Optional.of(false));
        }
        server.getPlayerList().placeNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, payload), server);
    }

    private static void chat(ServerPlayer player, String text) {
        PlayerChatMessage message = new PlayerChatMessage(player.getUUID(), text);
        ChatType.Bound bound = new ChatType.Bound(ChatType.CHAT, player.getDisplayName());
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, player, bound)) {
            server.getPlayerList().broadcastSystemMessage(bound.decorate(Component.literal(text)), false);
        }
    }

    private static void useOn(ServerPlayer player, ServerLevel level, BlockPos pos, boolean place) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(place ? pos.below() : pos), Direction.UP,
                place ? pos.below() : pos, false);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        BlockEntity be = level.getBlockEntity(hit.getBlockPos());
        if (result == InteractionResult.PASS && !place && be instanceof Container container) {
            if (be instanceof ChestBlockEntity chest) {
                chest.unpackLootTable(player);
            }
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, container),
                    Component.literal(be.getBlockState().getBlock().toString())));
            result = InteractionResult.SUCCESS;
        } else if (result == InteractionResult.PASS) {
            result = player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        System.out.println("[" + name(player) + "] useon: " + result);
    }

    private static void breakBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, be)) {
            System.out.println("[" + name(player) + "] break: refused");
            return;
        }
        level.destroyBlock(pos, !player.isCreative());
        player.getStats().increment(player, Stats.BLOCK_MINED.get(state.getBlock()), 1);
        System.out.println("[" + name(player) + "] break: " + state.getBlock() + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    private static void respawn(ServerPlayer player) {
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        ServerLevel level = config != null ? server.getLevel(config.respawnData().dimension()) : server.overworld();
        BlockPos pos = config != null ? config.respawnData().pos() : server.getRespawnData().pos();
        player.setHealth(player.getMaxHealth());
        player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, java.util.Set.of(), 0, 0, true);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, false);
    }

    private static void spawn(String[] w) {
        ServerLevel level = level(w, 5);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(w[1]));
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        level.addFreshEntity(entity);
    }

    private static void kill(String target) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!entity.isRemoved() && (entity.getName().getString().equals(target)
                        || BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(Identifier.parse(target)))) {
                    entity.kill(level);
                }
            }
        }
    }

    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    private static void save() {
        server.saveEverything();
        System.out.println("[server] log: Saved the game");
    }

    private static void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            player.connection.onDisconnect(Component.literal("Server closed"));
        }
        server.saveEverything();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.out.println("[server] log: Stopped");
        running = false;
    }

    private static ServerLevel level(String[] w, int at) {
        return w.length > at ? dimension(w[at]) : server.overworld();
    }

    private static ServerLevel dimension(String name) {
        String id = switch (name) {
            case "nether" -> "the_nether";
            case "end" -> "the_end";
            default -> name;
        };
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)));
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().name();
    }
}
