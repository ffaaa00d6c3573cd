// Stand-in for Minecraft's MinecraftServer: levels, players, commands, scoreboard and advancements of one run folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.CachedUserNameToIdResolver;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer implements CommandSource {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Services services;
    private final PlayerList playerList;
    private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() { });
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final LevelData.RespawnData respawnData = LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, 64, 0), 0.0F, 0.0F);
    private int tickCount;

    public MinecraftServer(Path runDirectory) {
        this.serverDirectory = runDirectory;
        this.worldDirectory = runDirectory.resolve("world");
        this.services = new Services(new CachedUserNameToIdResolver(runDirectory.resolve("usercache.json")));
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        this.playerList = new PlayerList(this);
    }

    // One server tick: queued tasks run, the tick count advances, every level and every player ticks.
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Queued tasks run at the start of each tick here, and hasTimeLeft is only passed on to
        // the levels; the real server runs its tasks between ticks, and its tick also autosaves,
        // handles connections and tracks timings.
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.tick();
        }
    }

    /** What a save writes: every level's saved data and the players' data. */
    public void saveEverything() {
        // This saves only each level's saved data and the player data, and takes no flags; the
        // real saveEverything takes log, flush and force flags and also writes chunks and level
        // data.
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
        playerList.saveAll();
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Services services() {
        return services;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public boolean isDedicatedServer() {
        return true;
    }

    public boolean usesAuthentication() {
        return true;
    }

    public String getMotd() {
        // This text is fixed here, while the real server returns its configured message of the
        // day.
        return "A Minecraft Server";
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public LevelBasedPermissionSet getProfilePermissions(NameAndId user) {
        ServerOpListEntry op = playerList.getOps().get(user);
        return op == null ? LevelBasedPermissionSet.ALL : op.permissions();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(respawnData.pos()), Vec2.ZERO, overworld(),
                LevelBasedPermissionSet.OWNER, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[server] chat: " + message.getString());
    }
}
