// Stand-in for Minecraft's PlayerList: online players, ops (ops.json) and bans (banned-players.json) of the run folder; each player's data, stats and advancements are loaded on join and saved on leave and save.
package net.minecraft.server.players;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final ServerOpList ops;
    private final UserBanList bans;
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final PlayerDataStorage playerIo;
    /**
     * The limit is fixed at 20 here, while Minecraft takes it from the server's properties.
     */
    private final int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerIo = new PlayerDataStorage(server.getWorldPath(LevelResource.PLAYER_DATA_DIR));
        this.ops = new ServerOpList(server.getServerDirectory().resolve("ops.json").toFile());
        this.bans = new UserBanList(server.getServerDirectory().resolve("banned-players.json").toFile());
        try {
            ops.load();
            bans.load();
        } catch (IOException e) {
            System.out.println("[server] log: could not read user lists: " + e.getMessage());
        }
    }

    /**
     * Checks only the player ban list and the player limit; Minecraft also checks the whitelist
     * and IP bans.
     */
    public Component canPlayerLogin(NameAndId user) {
        UserBanListEntry ban = bans.get(user);
        if (ban != null) {
            return Component.translatableWithFallback("multiplayer.disconnect.banned.reason",
                    "Du wurdest von diesem Server gesperrt.\nGrund: %s", ban.getReasonMessage());
        }
        if (players.size() >= maxPlayers && !ops.canBypassPlayerLimit(user)) {
            return Component.translatableWithFallback("multiplayer.disconnect.server_full", "Der Server ist voll!");
        }
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        playerIo.load(player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        server.services().nameToIdCache().add(player.nameAndId());
        player.level().addNewPlayer(player);
        broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.joined",
                "%s hat das Spiel betreten", player.getDisplayName()), false);
    }

    public void remove(ServerPlayer player) {
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        playerIo.save(player);
        PlayerAdvancements done = advancements.remove(player.getUUID());
        if (done != null) {
            done.save();
        }
        ServerStatsCounter counter = stats.remove(player.getUUID());
        if (counter != null) {
            counter.save();
        }
    }

    public void saveAll() {
        players.forEach(playerIo::save);
        advancements.values().forEach(PlayerAdvancements::save);
        stats.values().forEach(ServerStatsCounter::save);
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter(server,
                server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json")));
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements result = advancements.computeIfAbsent(player.getUUID(),
                id -> new PlayerAdvancements(server.getAdvancements(),
                        server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json"), player));
        result.setPlayer(player);
        return result;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    /**
     * Only prints the message; Minecraft sends it to every online player.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("[server] " + (overlay ? "overlay" : "chat") + ": " + message.getString());
    }

    public ServerOpList getOps() {
        return ops;
    }

    public UserBanList getBans() {
        return bans;
    }

    public void op(NameAndId user, Optional<LevelBasedPermissionSet> permissions, Optional<Boolean> canBypassPlayerLimit) {
        ops.add(new ServerOpListEntry(user, permissions.orElse(LevelBasedPermissionSet.OWNER),
                canBypassPlayerLimit.orElse(ops.canBypassPlayerLimit(user))));
    }

    public void deop(NameAndId user) {
        ops.remove(user);
    }

    public boolean isOp(NameAndId user) {
        return ops.contains(user);
    }
}
