// Stand-in for the game's RenderType: a name and the texture it draws with.
package net.minecraft.client.renderer.rendertype;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
    public RenderType {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(texture, "texture");
    }

    @Override
    public String toString() {
        return name + "(" + texture + ")";
    }
}
