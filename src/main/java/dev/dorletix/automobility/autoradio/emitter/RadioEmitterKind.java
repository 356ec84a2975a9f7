/*
 * Emitter kinds. The packet codecs send the ordinal, so reordering these constants changes the
 * wire format.
 */
package dev.dorletix.automobility.autoradio.emitter;

public enum RadioEmitterKind {
  AUTOMOBILE,
  HELD_SPEAKER,
  PLACED_SPEAKER
}
