// Stand-in for Minecraft's ClientboundResourcePackPushPacket: offers a resource pack to the client.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required,
                                                Optional<Component> prompt) implements Packet<Object> {
    @Override
    public String toString() {
        // Minecraft's record keeps default record text; this line omits the hash.
        return "packet: resource pack " + id + " " + url + " (" + (required ? "required" : "optional") + ")"
                + prompt.map(p -> " prompt: " + p.getString()).orElse("");
    }
}
