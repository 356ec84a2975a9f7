/*
 * Estimates how much solid terrain lies between the player's eyes and a sound source, and turns
 * the estimate into a gain multiplier. The caller checks shouldSample each game tick and, when it
 * returns true, passes sample's result to acceptSample. tick is called every tick to ease the
 * smoothed occlusion toward the latest sample, and gain maps that value onto a volume factor.
 */
package dev.dorletix.automobility.autoradio.audio;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Rate-limits the client block trace and smooths its result before it reaches OpenAL gain. */
public final class SpatialOcclusion {
    static final int SAMPLE_INTERVAL_TICKS = 5;
    private static final float FULL_OCCLUSION_GAIN = 0.34F;
    private static final float CLOSE_RESPONSE = 0.28F;
    private static final float OPEN_RESPONSE = 0.16F;

    private long lastSampleTick = Long.MIN_VALUE;
    private boolean initialized;
    private float target;
    private float current;

    /**
     * Samples on first use, when the tick counter went backwards, or after five ticks: with the
     * last sample at 100, tick 104 is skipped and tick 105 samples.
     */
    public boolean shouldSample(long gameTick) {
        return lastSampleTick == Long.MIN_VALUE || gameTick < lastSampleTick
                || gameTick - lastSampleTick >= SAMPLE_INTERVAL_TICKS;
    }

    public void acceptSample(long gameTick, float value) {
        // Non-finite input counts as open air; the first sample is adopted directly so sound does
        // not fade in from zero.
        target = Math.clamp(Float.isFinite(value) ? value : 0F, 0F, 1F);
        lastSampleTick = gameTick;
        if (!initialized) {
            current = target;
            initialized = true;
        }
    }

    /**
     * Only the target is cleared; current eases down through tick at the opening rate.
     */
    public void open() {
        target = 0F;
    }

    /**
     * Returns 0 before any sample; occlusion rises at 0.28 per call and falls at 0.16, so from 0
     * toward 1 the first tick gives 0.28.
     */
    public float tick() {
        if (!initialized) {
            return 0F;
        }
        float response = target > current ? CLOSE_RESPONSE : OPEN_RESPONSE;
        current += (target - current) * response;
        if (Math.abs(target - current) < 0.002F) {
            current = target;
        }
        return Math.clamp(current, 0F, 1F);
    }

    public static float gain(float occlusion) {
        float accepted = Math.clamp(Float.isFinite(occlusion) ? occlusion : 0F, 0F, 1F);
        // Maps 0 to full gain and 1 to 0.34; for example 0.5 gives 1 - 0.5 * 0.66 = 0.67.
        return 1F - accepted * (1F - FULL_OCCLUSION_GAIN);
    }

    public static float sample(Minecraft client, Vec3 source) {
        if (client.level == null || client.player == null) {
            return 0F;
        }
        Vec3 listener = client.player.getEyePosition();
        // Sources within 1.5 blocks (2.25 is 1.5 squared) are never occluded.
        if (listener.distanceToSqr(source) < 2.25D) {
            return 0F;
        }
        // Three rays aimed 0.22 below, at and 0.22 above the source give an occlusion of 0, 1/3,
        // 2/3 or 1.
        int blocked = 0;
        if (blocked(client, listener, source.add(0D, -0.22D, 0D))) {
            blocked++;
        }
        if (blocked(client, listener, source)) {
            blocked++;
        }
        if (blocked(client, listener, source.add(0D, 0.22D, 0D))) {
            blocked++;
        }
        return blocked / 3F;
    }

    private static boolean blocked(Minecraft client, Vec3 listener, Vec3 target) {
        BlockHitResult hit = client.level.clip(new ClipContext(listener, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, client.player));
        // A hit within about 0.32 blocks of the target (squared distance 0.1) is not counted as
        // blocking.
        return hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceToSqr(target) > 0.1D;
    }
}
