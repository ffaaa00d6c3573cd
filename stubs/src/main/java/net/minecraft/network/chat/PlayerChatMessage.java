// Stand-in for Minecraft's PlayerChatMessage: a chat line a player sent (unsigned here).
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent) {
}
