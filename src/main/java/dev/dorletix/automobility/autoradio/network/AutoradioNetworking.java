/*
 * Registers every autoradio payload type with Fabric's play-phase registries, on the side each
 * payload travels. Serverbound payloads go client to server, and clientbound payloads go server to
 * client. A synchronized static flag makes repeated calls no-ops, since each type and codec pair
 * is registered once per direction.
 */
package dev.dorletix.automobility.autoradio.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** Registers the autoradio payload types once. */
public final class AutoradioNetworking {
  /**
   * This flag is read and written only inside the synchronized method, under the class lock.
   */
  private static boolean registered;

  private AutoradioNetworking() {}

  public static synchronized void registerPayloads() {
    if (registered) return;
    // The flag is set before any registration. If a `register` call throws, later calls will not
    // retry.
    registered = true;
    PayloadTypeRegistry.serverboundPlay()
        .register(RadioEmitterControlPayload.TYPE, RadioEmitterControlPayload.CODEC);
    PayloadTypeRegistry.serverboundPlay()
        .register(SharedTrackDownloadRequestPayload.TYPE, SharedTrackDownloadRequestPayload.CODEC);
    // The chunk payload is registered here for the serverbound direction. It is registered again
    // for clientbound below with the same type and codec, because each direction has its own
    // registry.
    PayloadTypeRegistry.serverboundPlay()
        .register(SharedTrackChunkPayload.TYPE, SharedTrackChunkPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay()
        .register(RadioEmitterStatePayload.TYPE, RadioEmitterStatePayload.CODEC);
    PayloadTypeRegistry.clientboundPlay()
        .register(SharedTrackUploadRequestPayload.TYPE, SharedTrackUploadRequestPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay()
        .register(SharedTrackChunkPayload.TYPE, SharedTrackChunkPayload.CODEC);
    PayloadTypeRegistry.serverboundPlay()
        .register(SpeakerSettingsUpdatePayload.TYPE, SpeakerSettingsUpdatePayload.CODEC);
    PayloadTypeRegistry.serverboundPlay()
        .register(SpeakerSettingsUpdateV2Payload.TYPE, SpeakerSettingsUpdateV2Payload.CODEC);
    PayloadTypeRegistry.serverboundPlay()
        .register(SpeakerSettingsRequestPayload.TYPE, SpeakerSettingsRequestPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay()
        .register(SpeakerSettingsPayload.TYPE, SpeakerSettingsPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay()
        .register(SpeakerSettingsRefreshPayload.TYPE, SpeakerSettingsRefreshPayload.CODEC);
    PayloadTypeRegistry.clientboundPlay()
        .register(SpeakerSettingsUpdateResultPayload.TYPE, SpeakerSettingsUpdateResultPayload.CODEC);
  }
}
