/*
 * Draws a translucent, full-bright textured quad just in front of a placed speaker block, with
 * opacity following the speaker's audio signal level. The renderer calls extractRenderState first,
 * which copies the block's facing and a signal value into a State. submit then reads only that
 * State: it skips drawing when the signal is near zero and otherwise queues custom geometry that
 * renderRing builds. The signal comes from the local audio output when this client is hosting and
 * controlling this exact speaker, and from the remote radio tracker otherwise.
 */
package dev.dorletix.automobility.autoradio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dorletix.automobility.autoradio.AutomobilityAutoradio;
import dev.dorletix.automobility.autoradio.AutomobilityAutoradioClient;
import dev.dorletix.automobility.autoradio.content.BluetoothSpeakerBlock;
import dev.dorletix.automobility.autoradio.content.BluetoothSpeakerBlockEntity;
import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.emitter.SpeakerIdentity;
import dev.dorletix.automobility.autoradio.speaker.SpeakerVisualState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class SpeakerRgbBlockEntityRenderer
        implements BlockEntityRenderer<BluetoothSpeakerBlockEntity, SpeakerRgbBlockEntityRenderer.State> {
    private static final Identifier RGB_TEXTURE =
            AutomobilityAutoradio.id("textures/block/party_speaker_rgb_upper_playing.png");
    /**
     * Packed light with block and sky light both at 15 (0xF0 in each half), so the quad ignores
     * the lighting around the block.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public SpeakerRgbBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            BluetoothSpeakerBlockEntity speaker,
            State state,
            float tickDelta,
            Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay
    ) {
        BlockEntityRenderState.extractBase(speaker, state, crumblingOverlay);
        // Signal is reset before any early return, so a speaker that is disabled, not playing or
        // has no level always ends with zero and submit skips it.
        state.signal = 0.0F;
        state.facing = speaker.getBlockState().getValue(BluetoothSpeakerBlock.FACING);

        if (speaker.getLevel() == null
                || !speaker.getBlockState().getValue(BluetoothSpeakerBlock.ENABLED)
                || speaker.getBlockState().getValue(BluetoothSpeakerBlock.STATUS) != SpeakerVisualState.PLAYING) {
            return;
        }

        String dimension = speaker.getLevel().dimension().identifier().toString();
        // The anchor identifies this placed speaker by dimension and position, so it can be
        // compared with the anchor the local client is hosting.
        RadioEmitterAnchor anchor = RadioEmitterAnchor.placedSpeaker(
                SpeakerIdentity.placed(dimension, speaker.getBlockPos()),
                speaker.getBlockPos().asLong()
        );
        Minecraft client = Minecraft.getInstance();
        RadioEmitterAnchor local = AutomobilityAutoradioClient.radioHosts().current(client);
        // Local playback is read only when both checks hold; a speaker hosted here but not
        // controlled falls through to the remote tracker.
        if (anchor.equals(local)
                && AutomobilityAutoradioClient.radioController().controlsEmitter(anchor)) {
            state.signal = AutomobilityAutoradioClient.audioOutput().signalLevel();
        } else {
            state.signal = AutomobilityAutoradioClient.remoteRadios().signalLevel(anchor);
        }
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector submitter, CameraRenderState cameraState) {
        // Anything at or below this threshold draws nothing, which also keeps the square root
        // below away from zero and negative signals.
        if (state.signal <= 0.002F) {
            return;
        }
        submitter.submitCustomGeometry(
                matrices,
                RenderTypes.entityTranslucent(RGB_TEXTURE),
                (pose, buffer) -> renderRing(pose, buffer, state)
        );
    }

    @Override
    public int getViewDistance() {
        // Speakers farther than 64 blocks from the camera are not rendered.
        return 64;
    }

    private static void renderRing(PoseStack.Pose pose, VertexConsumer buffer, State state) {
        // Outward is the horizontal unit vector of the facing, and right is that vector turned a
        // quarter turn about the vertical, e.g. facing south (0,0,1) gives right (-1,0,0).
        Vec3 outward = new Vec3(state.facing.getStepX(), 0.0D, state.facing.getStepZ());
        Vec3 right = new Vec3(-outward.z, 0.0D, outward.x);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // The quad sits 0.322 blocks out from the block centre toward the facing side, at height
        // 0.394.
        Vec3 center = new Vec3(0.5D, 0.394D, 0.5D).add(outward.scale(0.322D));
        double halfWidth = 0.37D;
        double halfHeight = 0.30D;
        // Corners a, b, c, d run bottom-left, top-left, top-right, bottom-right relative to right,
        // giving a 0.74 by 0.60 quad; v is 0 on the top edge so the texture is upright.
        Vec3 a = center.subtract(right.scale(halfWidth)).subtract(up.scale(halfHeight));
        Vec3 b = center.subtract(right.scale(halfWidth)).add(up.scale(halfHeight));
        Vec3 c = center.add(right.scale(halfWidth)).add(up.scale(halfHeight));
        Vec3 d = center.add(right.scale(halfWidth)).subtract(up.scale(halfHeight));
        // Square root boosts quiet signals: 0.25 gives 38 + 0.5 * 190 = 133, 1.0 gives 228, and a
        // signal just above the threshold gives about 46; the clamp caps signals above 1 at 228.
        int alpha = Math.clamp((int) Math.round(38.0D + Math.sqrt(state.signal) * 190.0D), 0, 228);
        // Packs the alpha into the top byte of a white ARGB colour, so the texture shows unchanged
        // and only its opacity varies.
        int color = (alpha << 24) | 0x00FFFFFF;
        vertex(pose, buffer, a, outward, 0.0F, 1.0F, color);
        vertex(pose, buffer, b, outward, 0.0F, 0.0F, color);
        vertex(pose, buffer, c, outward, 1.0F, 0.0F, color);
        vertex(pose, buffer, d, outward, 1.0F, 1.0F, color);
    }

    private static void vertex(
            PoseStack.Pose pose, VertexConsumer buffer, Vec3 position, Vec3 normal, float u, float v, int color
    ) {
        buffer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Holds the values extractRenderState computes for submit; facing defaults to north until a
     * block state has been read.
     */
    public static final class State extends BlockEntityRenderState {
        float signal;
        Direction facing = Direction.NORTH;
    }
}
