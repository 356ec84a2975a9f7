// Stand-in for the game's SubmitNodeCollector: records each custom geometry submit (render type,
// vertex count, colours) instead of drawing it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class SubmitNodeCollector {
    private final List<Geometry> submitted = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        Objects.requireNonNull(poseStack, "poseStack");
        Recorder recorder = new Recorder();
        // The renderer runs at once inside the submit, and its vertices are only counted and its
        // colours collected, unlike the game, which queues the submit and draws it later.
        renderer.render(poseStack.last(), recorder);
        submitted.add(new Geometry(renderType, recorder.vertices, List.copyOf(recorder.colors)));
    }

    public List<Geometry> submitted() {
        return List.copyOf(submitted);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    /** One submit: its render type, how many vertices it added and the distinct colours used. */
    public record Geometry(RenderType renderType, int vertices, List<Integer> colors) {
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder("geometry " + renderType + " vertices " + vertices + " colors");
            colors.forEach(color -> text.append(" #%08X".formatted(color)));
            return text.toString();
        }
    }

    private static final class Recorder implements VertexConsumer {
        private int vertices;
        private final Set<Integer> colors = new LinkedHashSet<>();

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            colors.add(argb);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }
}
