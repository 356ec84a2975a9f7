// Stand-in for Minecraft's HolderLookup: only the Provider type is named (the host passes null).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
