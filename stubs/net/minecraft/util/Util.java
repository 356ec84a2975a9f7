// Stand-in for Minecraft's Util: the platform, whose openPath just reports the path.
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.UNKNOWN;
    }

    public enum OS {
        UNKNOWN;

        /** The stand-in opens no file browser; it prints the path instead. */
        public void openPath(Path path) {
            System.out.println("[open] " + path.toAbsolutePath());
        }
    }
}
