// Stand-in for Minecraft's ServerPlayer: a connected player; chat, overlay, menus and teleports are printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameType = GameType.SURVIVAL;
    private RespawnConfig respawnConfig;
    private int containerCounter;
    private boolean disconnected;
    private final CommandSource commandSource = this::sendSystemMessage;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    private String who() {
        return "[" + getGameProfile().name() + "] ";
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(who() + "chat: " + message.getString());
        if (message instanceof MutableComponent m) {
            m.clickTargets().forEach(click -> System.out.println(who() + "click: " + click));
        }
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        ServerLevel from = level();
        if (level != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        }
        boolean moved = super.teleportTo(level, x, y, z, relatives, yRot, xRot, setCamera);
        if (level != from) {
            level.addDuringTeleport(this);
        }
        return moved;
    }

    // The level a player joins into, before it is placed there.
    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig respawnConfig, boolean showMessage) {
        if (showMessage && respawnConfig != null && !respawnConfig.equals(this.respawnConfig)) {
            // This message carries a fallback text, unlike the real one, which sends only the
            // translation key.
            sendSystemMessage(Component.translatableWithFallback("block.minecraft.set_spawn", "Einstiegspunkt gesetzt"));
        }
        this.respawnConfig = respawnConfig;
    }

    public ServerStatsCounter getStats() {
        return server.getPlayerList().getPlayerStats(this);
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    @Override
    public GameType gameMode() {
        return gameType;
    }

    public boolean setGameMode(GameType gameType) {
        if (gameType == this.gameType) {
            return false;
        }
        // Only the stored mode changes here; the real method also updates the player's abilities
        // and sends the change to the client and to other players.
        this.gameType = gameType;
        return true;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        System.out.println(who() + "menu: open " + provider.getDisplayName().getString());
        menu.sendAllDataToRemote();
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        open.removed(this);
        containerMenu = inventoryMenu;
        if (open != inventoryMenu) {
            System.out.println(who() + "menu: closed");
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
        closeContainer();
    }

    public LevelBasedPermissionSet permissions() {
        return server.getProfilePermissions(nameAndId());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(commandSource, position(), new Vec2(getXRot(), getYRot()), level(),
                permissions(), getGameProfile().name(), getDisplayName(), server, this);
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
