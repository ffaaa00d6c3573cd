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
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import com.mojang.blaze3d.vertex.PoseStack;
import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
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
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runs a scripted server from standard input: it reads its arguments, registers every
 * fabric.mod.json found on the class path, calls the main entrypoints and fires the start event,
 * then treats each console line as a server command, a tick count, a save or stop, or an action of
 * a joined player. Unlike Minecraft's Main, which starts a server that ticks on its own thread and
 * waits for network clients, here players appear only through join lines, the world moves only on
 * tick lines, and a client exists only after a client line attaches one to one player name.
 */
public final class Main {
    private static MinecraftServer server;
    private static boolean running = true;
    /** JourneyMap's overlays on the attached client's map (with --mod journeymap). */
    private static IClientAPI map;
    private static String clientName;

    private Main() {
    }

    /** Arguments: {@code [--run DIR] [--mod id[=version]]...}; then the console reads standard input. */
    public static void main(String[] args) throws Exception {
        // Any other word is passed over, and a --mod without =version gets 1.0.0; Minecraft's Main
        // parses options such as --nogui, --world and --port instead.
        Path run = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--run")) {
                run = Path.of(args[++i]);
            } else if (args[i].equals("--mod")) {
                String[] mod = args[++i].split("=", 2);
                FabricLoader.addMod(mod[0], mod.length > 1 ? mod[1] : "1.0.0");
            }
        }
        FabricLoader.addMod("minecraft", "26.1");
        java.nio.file.Files.createDirectories(run);
        FabricLoader.setGameDir(run);
        FabricLoader.setEnvironment(EnvType.SERVER, false);
        Items.bootstrap();
        Blocks.bootstrap();
        EntityTypes.bootstrap();
        if (FabricLoader.getInstance().isModLoaded("goblintraders")) {
            com.mrcrayfish.goblintraders.GoblinTraders.register();
        }
        if (FabricLoader.getInstance().isModLoaded("npcwerkstatt")) {
            de.selleria.npcwerkstatt.NpcWerkstatt.register();
        }
        for (JsonObject mod : modFiles()) {
            FabricLoader.addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
        }
        for (Object entry : entrypoints("main")) {
            ((ModInitializer) entry).onInitialize();
        }
        server = new MinecraftServer(run);
        server.getAdvancements().load();
        // SERVER_STARTED is fired here by Main itself, as stop() fires the stopping and stopped
        // events; with Fabric API on Minecraft, the server's own start-up and shutdown code fires
        // them.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("[server] log: Done! Type a line, e.g. join NAME, NAME /command, tick N, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Each line runs at once on this thread, between ticks; Minecraft's dedicated server reads
        // the console on a separate thread and runs the queued commands during its tick.
        while (running && (line = in.readLine()) != null) {
            // a suggest line keeps its trailing space: "Alice suggest /startwahl " asks for the next word
            line = line.contains(" suggest ") && line.endsWith(" ") ? line.strip() + " " : line.strip();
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
            case "file" -> java.nio.file.Files.writeString(FabricLoader.getInstance().getGameDir().resolve(w[1]),
                    line.substring(line.indexOf(w[1]) + w[1].length()).strip());
            // Only sleeps: nothing ticks meanwhile, because the world here moves only on tick
            // lines, while Minecraft's server keeps ticking on its own.
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            case "client" -> client(w[1]);
            default -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(w[0]);
                if (player != null && w.length > 1) {
                    playerAction(player, line.substring(w[0].length()).stripLeading(), w);
                } else {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
                }
            }
        }
    }

    private static void playerAction(ServerPlayer player, String rest, String[] w) {
        ServerLevel level = player.level();
        switch (w[1]) {
            case "leave" -> {
                player.connection.onDisconnect(Component.literal("Disconnected"));
                if (name(player).equals(clientName)) {
                    net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker()
                            .onPlayDisconnect(new net.minecraft.client.multiplayer.ClientPacketListener(
                                    new ClientLevel(level)), Minecraft.getInstance());
                }
            }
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
            case "useon", "place" -> useOn(player, level, w.length == 3 ? nearest(player, level, w[2]) : pos(w, 2),
                    w[1].equals("place"));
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
            case "attack", "useentity" -> entityAction(player, level, w[1].equals("attack"), entity(level, w[2]));
            case "click" -> player.containerMenu.clicked(Integer.parseInt(w[2]), 0,
                    w.length > 3 ? ContainerInput.valueOf(w[3]) : ContainerInput.PICKUP, player);
            case "close" -> player.closeContainer();
            case "drop" -> {
                ItemStack held = player.getMainHandItem();
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.drop(held, true);
            }
            case "frame" -> frame(player);
            case "map" -> System.out.println("[" + name(player) + "] map: " + (map == null ? "JourneyMap not loaded"
                    : map.getShown().isEmpty() ? "no overlays" : map.getShown().stream().map(String::valueOf)
                    .collect(java.util.stream.Collectors.joining("\n[" + name(player) + "] map: "))));
            case "pause" -> Minecraft.getInstance().setScreen(new PauseScreen(true));
            case "texture" -> System.out.println("[" + name(player) + "] texture: "
                    + Minecraft.getInstance().getTextureManager().getTexture(Identifier.parse(w[2])));
            case "menu" -> System.out.println("[" + name(player) + "] menu: " + player.containerMenu);
            case "inv" -> System.out.println("[" + name(player) + "] inv: " + player.getInventory());
            case "tooltip" -> tooltip(player);
            case "die" -> {
                // Respawns at once; in Minecraft the dead player stays dead until the client asks
                // to respawn from the death screen.
                player.die(new DamageSource("generic", null));
                respawn(player);
            }
            case "gamemode" -> player.setGameMode(GameType.valueOf(w[2].toUpperCase(java.util.Locale.ROOT)));
            case "xp" -> player.giveExperienceLevels(Integer.parseInt(w[2]));
            case "stat" -> player.getStats().setValue(player, w.length > 4 ? stat(Stats.type(Identifier.parse(w[2])), w[3])
                    : Stats.CUSTOM.get(Identifier.parse(w[2])), Integer.parseInt(w[w.length - 1]));
            case "pack" -> player.connection.handleResourcePackResponse(new ServerboundResourcePackPacket(
                    player.connection.pushedPack,
                    ServerboundResourcePackPacket.Action.valueOf(w[2])));
            case "suggest" -> {
                String typed = rest.substring(7).stripLeading();
                var dispatcher = server.getCommands().getDispatcher();
                System.out.println("[" + name(player) + "] suggest: " + String.join(", ", dispatcher.getCompletionSuggestions(
                        dispatcher.parse(typed.startsWith("/") ? typed.substring(1) : typed,
                                player.createCommandSourceStack())).join().getList()));
            }
            default -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        }
    }

    /** Attaches a client for the player: client entrypoints, the JourneyMap plugin, payloads delivered to it. */
    private static void client(String name) throws Exception {
        Minecraft.getInstance().playerName = name;
        clientName = name;
        for (Object entry : entrypoints("client")) {
            ((ClientModInitializer) entry).onInitializeClient();
        }
        if (FabricLoader.getInstance().isModLoaded("journeymap")) {
            map = new IClientAPI();
            for (Object entry : entrypoints("journeymap")) {
                ((IClientPlugin) entry).initialize(map);
            }
        }
        Minecraft.getInstance().setScreen(new TitleScreen());
        var print = ServerPlayNetworking.delivery;
        ServerPlayNetworking.delivery = (player, payload) -> {
            print.accept(player, payload);
            if (name(player).equals(name)) {
                receive(payload);
            }
        };
    }

    /** The attached client's own player, as its client level sees it. */
    private static Player clientPlayer(ServerPlayer player) {
        Minecraft.getInstance().level = new ClientLevel(player.level());
        Player local = new Player(Minecraft.getInstance().level, player.getGameProfile()) {
            @Override
            public GameType gameMode() {
                return player.gameMode();
            }
        };
        local.setPos(player.getX(), player.getY(), player.getZ());
        return local;
    }

    /** The payload travels through its registered codec and reaches the client's receiver. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = PayloadTypeRegistry.clientboundPlay()
                .get((CustomPacketPayload.Type<T>) payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        ClientPlayNetworking.receive(codec.decode(buf));
    }

    /** One frame of the client, seen from the player's eyes: what was submitted for drawing. */
    private static void frame(ServerPlayer player) {
        Minecraft.getInstance().level = new ClientLevel(player.level());
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = player.getEyePosition();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(state, new PoseStack(), collector));
        System.out.println("[" + name(player) + "] frame: camera " + state.cameraRenderState.pos + ", "
                + (collector.submitted().isEmpty() ? "nothing drawn" : collector.submitted()));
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
        if (map != null && name.equals(clientName)) {
            journeymap.api.v2.common.event.ClientEventRegistry.MAPPING_EVENT.invoke(
                    new journeymap.api.v2.client.event.MappingEvent(journeymap.api.v2.client.event.MappingEvent.Stage.MAPPING_STARTED));
        }
    }

    /**
     * After ALLOW_CHAT_MESSAGE, the text goes out as a decorated system message and CHAT_MESSAGE
     * is not fired here; with Fabric API on Minecraft, an allowed message is broadcast as a player
     * chat message and CHAT_MESSAGE then fires.
     */
    private static void chat(ServerPlayer player, String text) {
        PlayerChatMessage message = new PlayerChatMessage(player.getUUID(), text);
        ChatType.Bound bound = new ChatType.Bound(ChatType.CHAT, player.getDisplayName());
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, player, bound)) {
            server.getPlayerList().broadcastSystemMessage(bound.decorate(Component.literal(text)), false);
        }
    }

    /** The nearest block of that id within 16 blocks of the player (what the player would click on). */
    private static BlockPos nearest(ServerPlayer player, ServerLevel level, String id) {
        BlockPos at = player.blockPosition();
        Object block = block(id).getBlock();
        BlockPos best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int dx = -16; dx <= 16; dx++) {
            for (int dy = -16; dy <= 16; dy++) {
                for (int dz = -16; dz <= 16; dz++) {
                    if (level.getBlockState(at.offset(dx, dy, dz)).getBlock() == block && dx * dx + dy * dy + dz * dz < bestDist) {
                        best = at.offset(dx, dy, dz);
                        bestDist = dx * dx + dy * dy + dz * dz;
                    }
                }
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("no " + id + " near " + name(player));
        }
        return best;
    }

    /**
     * After the Fabric callback, only a container (always shown as a three-row chest menu) or a
     * bed reacts to the click, and anything else falls to the held item; Minecraft's
     * ServerPlayerGameMode.useItemOn lets every block run its own use behaviour first.
     */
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
        } else if (result == InteractionResult.PASS && !place && level.getBlockState(pos).getBlock() instanceof BedBlock) {
            Player.BedSleepingProblem problem = EntitySleepEvents.ALLOW_SLEEPING.invoker().allowSleep(player, pos);
            if (problem != null) {
                player.displayClientMessage(problem.message(), true);
            } else {
                System.out.println("[" + name(player) + "] sleep: in bed at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            }
            result = problem == null ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        } else if (result == InteractionResult.PASS) {
            result = player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        System.out.println("[" + name(player) + "] useon: " + result);
    }

    /** Attack (hurts a living entity, breaks any other) or right-click an entity, after the Fabric callback. */
    private static void entityAction(ServerPlayer player, ServerLevel level, boolean attack, Entity entity) {
        EntityHitResult hit = new EntityHitResult(entity, entity.position());
        InteractionResult result = attack
                ? AttackEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, entity, hit)
                : UseEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, entity, hit);
        if (!attack && result == InteractionResult.PASS && entity instanceof Merchant merchant) {
            for (MerchantOffer offer : merchant.getOffers()) {
                System.out.println("[" + name(player) + "] trade: " + offer);
            }
            result = InteractionResult.SUCCESS;
        }
        if (attack && result == InteractionResult.PASS) {
            if (entity instanceof LivingEntity living) {
                // Always deals 1 damage; Minecraft's attack uses the player's attack damage,
                // weapon and enchantments.
                living.hurtServer(level, new DamageSource("player", player), 1.0F);
            } else {
                entity.kill(level);
            }
            result = InteractionResult.SUCCESS;
        }
        System.out.println("[" + name(player) + "] " + (attack ? "attack: " : "useentity: ") + result);
    }

    /** The held stack's tooltip as the client builds it: its name, then what its item adds. */
    private static void tooltip(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        List<Component> lines = new ArrayList<>(List.of(held.getHoverName()));
        held.getItem().appendHoverText(held, new Item.TooltipContext() {
        }, new TooltipDisplay(false, new java.util.LinkedHashSet<>()), lines::add, new TooltipFlag() {
        });
        for (Component line : lines) {
            System.out.println("[" + name(player) + "] tooltip: " + line.getString());
        }
    }

    /** A stat of any type, e.g. minecraft:used with minecraft:bread. */
    private static <T> Stat<T> stat(StatType<T> type, String value) {
        return type.get(type.byKey(Identifier.parse(value)));
    }

    private static Entity entity(ServerLevel level, String target) {
        for (Entity entity : level.getAllEntities()) {
            if (!entity.isRemoved() && (entity.getName().getString().equals(target)
                    || BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(Identifier.parse(target)))) {
                return entity;
            }
        }
        throw new IllegalArgumentException("no entity " + target);
    }

    private static void breakBlock(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (name(player).equals(clientName) && AttackBlockCallback.EVENT.invoker().interact(clientPlayer(player),
                Minecraft.getInstance().level, InteractionHand.MAIN_HAND, pos, Direction.UP) == InteractionResult.FAIL) {
            System.out.println("[" + name(player) + "] break: refused by the client");
            return;
        }
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, be)) {
            System.out.println("[" + name(player) + "] break: refused");
            return;
        }
        // Breaks in one step, with no mining progress; Minecraft breaks a survival player's block
        // only after the client has mined it long enough.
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
        // Passes the same player as both old and new; Minecraft's respawn builds a fresh
        // ServerPlayer, so a listener that compares or copies between the two sees no difference
        // here.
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
            // END_SERVER_TICK is fired here by Main after each tickServer call; on Minecraft,
            // Fabric API fires it from inside the server tick.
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
