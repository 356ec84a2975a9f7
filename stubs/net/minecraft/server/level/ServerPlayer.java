// Stand-in for Minecraft's ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Opped players (the `op` line) hold gamemaster rights. */
    public PermissionSet permissions() {
        return permission -> permission.equals(Permissions.COMMANDS_GAMEMASTER) && server.getPlayerList().isOp(getUUID());
    }

    public void sendOverlayMessage(Component message) {
        if (connection != null) {
            connection.sendOverlay(message.getString());
        }
    }

    /** Moves the player into another dimension, keeping its id and position. */
    public void teleportTo(ServerLevel target) {
        if (target != level()) {
            level().removeEntity(this);
            target.addFreshEntity(this);
        }
    }
}
