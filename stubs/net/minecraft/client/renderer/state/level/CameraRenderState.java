// Stand-in for the game's CameraRenderState: the camera a submit sees; nothing is read from it.
package net.minecraft.client.renderer.state.level;

public final class CameraRenderState {
}
