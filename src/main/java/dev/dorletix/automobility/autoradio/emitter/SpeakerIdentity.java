/*
 * Derives a deterministic UUID for a placed speaker from its dimension id and packed block
 * position. The same block in the same dimension therefore always yields the same speaker id.
 */
package dev.dorletix.automobility.autoradio.emitter;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Derives deterministic placed-speaker IDs from the dimension and block position. */
public final class SpeakerIdentity {
  private SpeakerIdentity() {}

  public static UUID placed(String dimensionId, BlockPos position) {
    // The dimension is stripped, so ids that differ only in surrounding whitespace map to the same
    // speaker.
    String dimension = Objects.requireNonNull(dimensionId, "dimensionId").strip();
    Objects.requireNonNull(position, "position");
    if (dimension.isEmpty()) throw new IllegalArgumentException("empty speaker dimension");
    String seed = "automobility_autoradio:placed_speaker/"
        + dimension + "/" + position.asLong();
    // `nameUUIDFromBytes` builds an MD5-based (type 3) UUID, so identical seeds always give
    // identical ids.
    return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
  }
}
