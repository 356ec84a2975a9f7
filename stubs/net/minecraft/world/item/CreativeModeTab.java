// Stand-in for Minecraft's CreativeModeTab: only its Output (items added in order) is used.
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {
    }

    @FunctionalInterface
    public interface Output {
        void accept(Item item);
    }
}
