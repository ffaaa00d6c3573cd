// Stand-in for Minecraft's Packet: a message to or from a client; toString() gives its printable "<kind>: <text>".
package net.minecraft.network.protocol;

public interface Packet<T> {
}
