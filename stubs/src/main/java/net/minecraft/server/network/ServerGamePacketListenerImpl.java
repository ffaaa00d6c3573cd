// Stand-in for Minecraft's ServerGamePacketListenerImpl: the play connection of one ServerPlayer.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        super(server);
        this.player = player;
    }

    @Override
    protected GameProfile playerProfile() {
        return player.getGameProfile();
    }

    // Called when the client goes away (leave or kick): Fabric's DISCONNECT event, then the player leaves the server.
    @Override
    public void onDisconnect(Component reason) {
        if (player.hasDisconnected()) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().broadcastSystemMessage(Component.translatableWithFallback("multiplayer.player.left",
                "%s hat das Spiel verlassen", player.getDisplayName()), false);
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
