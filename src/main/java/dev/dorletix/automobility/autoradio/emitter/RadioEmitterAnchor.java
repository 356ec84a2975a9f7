/*
 * Identifies an emitter by its kind and a stable UUID, plus a kind-specific locator. Automobiles
 * and held speakers carry a non-negative entity id and, through the factories, block position 0.
 * Placed speakers carry entity id -1 and a packed block position. The constructor enforces only
 * the entity-id rule for each kind.
 */
package dev.dorletix.automobility.autoradio.emitter;

import java.util.Objects;
import java.util.UUID;

/** Stable radio-emitter identity plus an optional transient tracking entity. */
public record RadioEmitterAnchor(
    RadioEmitterKind kind,
    UUID stableId,
    int entityId,
    long packedBlockPosition) {

  public RadioEmitterAnchor {
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(stableId, "stableId");
    // `-1` is the "no entity" marker for placed speakers. Every other kind must supply an id of 0
    // or more.
    if (kind == RadioEmitterKind.PLACED_SPEAKER) {
      if (entityId != -1) throw new IllegalArgumentException("placed speaker cannot carry an entity id");
    } else if (entityId < 0) {
      throw new IllegalArgumentException("moving radio emitter requires an entity id");
    }
  }

  public static RadioEmitterAnchor automobile(UUID automobileId, int entityId) {
    // Moving emitters are tracked through their entity, so the block position is fixed at 0.
    return new RadioEmitterAnchor(RadioEmitterKind.AUTOMOBILE, automobileId, entityId, 0L);
  }

  public static RadioEmitterAnchor heldSpeaker(UUID playerId, int entityId) {
    return new RadioEmitterAnchor(RadioEmitterKind.HELD_SPEAKER, playerId, entityId, 0L);
  }

  public static RadioEmitterAnchor placedSpeaker(UUID speakerId, long packedBlockPosition) {
    return new RadioEmitterAnchor(
        RadioEmitterKind.PLACED_SPEAKER, speakerId, -1, packedBlockPosition);
  }
}
