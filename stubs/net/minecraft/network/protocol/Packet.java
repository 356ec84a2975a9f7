// Stand-in for Minecraft's Packet: a marker for packets handled by listener type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
