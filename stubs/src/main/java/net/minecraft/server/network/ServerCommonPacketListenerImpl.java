// Stand-in for Minecraft's ServerCommonPacketListenerImpl: a client's connection; sent packets are printed.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.server.MinecraftServer;

import java.util.UUID;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    /** The id of the resource pack last pushed to the client: its answer names this pack. */
    public UUID pushedPack;

    protected ServerCommonPacketListenerImpl(MinecraftServer server) {
        this.server = server;
    }

    protected abstract GameProfile playerProfile();

    public GameProfile getOwner() {
        return playerProfile();
    }

    public void handleResourcePackResponse(ServerboundResourcePackPacket packet) {
        System.out.println("[server] log: " + playerProfile().name() + " answered resource pack " + packet.id() + ": " + packet.action());
    }

    /**
     * Only prints the packet and, for a resource pack push, records its id; Minecraft sends it to
     * the client over the connection.
     */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundResourcePackPushPacket push) {
            pushedPack = push.id();
        }
        System.out.println("[" + playerProfile().name() + "] " + packet);
    }

    /**
     * Prints the kick and calls onDisconnect at once, where Minecraft sends a disconnect packet
     * and closes the connection.
     */
    public void disconnect(Component reason) {
        System.out.println("[" + playerProfile().name() + "] kick: " + reason.getString());
        onDisconnect(reason);
    }

    public abstract void onDisconnect(Component reason);
}
