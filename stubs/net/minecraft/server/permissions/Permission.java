// Stand-in for Minecraft's Permission: a named right a player may hold.
package net.minecraft.server.permissions;

public record Permission(String id) {
}
