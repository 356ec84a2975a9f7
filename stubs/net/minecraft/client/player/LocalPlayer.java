// Stand-in for Minecraft's LocalPlayer: this client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft client;

    public LocalPlayer(Minecraft client, ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.client = client;
    }

    /** The action bar has no screen here: the message prints as "[overlay] text". */
    public void sendOverlayMessage(Component message) {
        client.print("[overlay] " + message.getString());
    }
}
