// Stand-in for the game's ResolvableModel: a model that names the models it depends on.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    /** Collects the model ids a model depends on before baking. */
    interface Resolver {
        void markDependency(Identifier model);
    }
}
