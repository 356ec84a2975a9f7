// Stand-in for Minecraft's Permissions: the rights the mod checks.
package net.minecraft.server.permissions;

public final class Permissions {
    /** Operator rights; the stand-in grants it to opped players. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster");

    private Permissions() {
    }
}
