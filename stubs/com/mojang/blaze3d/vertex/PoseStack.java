// Stand-in for the game's PoseStack: no transforms are kept, only the current pose object.
package com.mojang.blaze3d.vertex;

public final class PoseStack {
    private final Pose pose = new Pose();

    public Pose last() {
        return pose;
    }

    /** One entry of the stack; vertices name it, the stand-in transforms nothing. */
    public static final class Pose {
    }
}
