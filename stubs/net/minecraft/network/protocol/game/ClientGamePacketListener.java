// Stand-in for Minecraft's ClientGamePacketListener: only named as a packet's listener type.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
