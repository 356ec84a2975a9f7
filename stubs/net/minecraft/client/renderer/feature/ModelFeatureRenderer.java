// Stand-in for the game's ModelFeatureRenderer: only its crumbling overlay type remains.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** The block-breaking overlay of a block being mined; the stand-in never has one (null). */
    public static final class CrumblingOverlay {
    }
}
