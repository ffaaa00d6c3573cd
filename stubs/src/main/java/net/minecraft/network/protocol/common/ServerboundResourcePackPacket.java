// Stand-in for Minecraft's ServerboundResourcePackPacket: the client's answer to a resource pack offer.
package net.minecraft.network.protocol.common;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ServerboundResourcePackPacket(UUID id, Action action) implements Packet<Object> {
    public enum Action {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED;

        public boolean isTerminal() {
            return this != ACCEPTED && this != DOWNLOADED;
        }
    }

    /**
     * Minecraft's record keeps default record text instead of this line.
     */
    @Override
    public String toString() {
        return "packet: resource pack " + id + " " + action;
    }
}
