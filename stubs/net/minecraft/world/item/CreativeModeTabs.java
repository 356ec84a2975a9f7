// Stand-in for Minecraft's CreativeModeTabs: the tab keys the mod adds to.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab")),
            Identifier.withDefaultNamespace("tools_and_utilities"));

    private CreativeModeTabs() {
    }
}
