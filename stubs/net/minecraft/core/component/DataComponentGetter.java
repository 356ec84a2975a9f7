// Stand-in for Minecraft's DataComponentGetter: read access to components by key.
package net.minecraft.core.component;

public interface DataComponentGetter {
    /** The component's value, or null when absent. */
    <T> T get(DataComponentType<? extends T> type);
}
