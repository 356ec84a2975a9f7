// Stand-in for the game's ItemStackRenderState: records which models an update picked.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class ItemStackRenderState {
    private final List<Identifier> picked = new ArrayList<>();

    public void pick(Identifier model) {
        picked.add(Objects.requireNonNull(model, "model"));
    }

    public List<Identifier> picked() {
        return List.copyOf(picked);
    }

    public void clear() {
        picked.clear();
    }
}
