// Stand-in for Minecraft's ChatType: how a chat message is framed ("<name> text").
package net.minecraft.network.chat;

public record ChatType(String translationKey, String format) {
    public static final ChatType CHAT = new ChatType("chat.type.text", "<%s> %s");

    public record Bound(ChatType chatType, Component name) {
        public Component decorate(Component content) {
            return Component.translatableWithFallback(chatType.translationKey, chatType.format, name, content);
        }
    }
}
