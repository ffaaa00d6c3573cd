// Stand-in for Minecraft's RegistryFriendlyByteBuf: the play-phase byte buffer (registry access not needed here).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
