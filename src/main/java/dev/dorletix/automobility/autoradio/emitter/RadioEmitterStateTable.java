/*
 * Holds the latest playback state for each stable emitter id. Every method synchronizes on the
 * table instance, and `snapshot` hands out an immutable copy, so readers never see the map
 * mid-update.
 */
package dev.dorletix.automobility.autoradio.emitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Thread-safe table of emitter states keyed by stable id; only newer revisions replace entries. */
public final class RadioEmitterStateTable {
  private final Map<UUID, RadioEmitterPlaybackState> states = new HashMap<>();

  public synchronized boolean accept(RadioEmitterPlaybackState incoming) {
    RadioEmitterPlaybackState current = states.get(incoming.anchor().stableId());
    // The revision must be strictly greater than the stored one; a repeated revision is ignored
    // and returns false. The first state seen for an id is always stored. After `remove`, any
    // revision is accepted again.
    if (current != null && incoming.revision() <= current.revision()) return false;
    states.put(incoming.anchor().stableId(), incoming);
    return true;
  }

  public synchronized RadioEmitterPlaybackState get(UUID stableId) {
    return states.get(stableId);
  }

  public synchronized void remove(UUID stableId) {
    states.remove(stableId);
  }

  public synchronized void clear() {
    states.clear();
  }

  public synchronized int size() {
    return states.size();
  }

  public synchronized List<RadioEmitterPlaybackState> snapshot() {
    // The copy can be iterated without holding the table's lock.
    return List.copyOf(states.values());
  }
}
