package dev.dorletix.automobility.autoradio.sharing;

import dev.dorletix.automobility.autoradio.custom.CustomTrack;

import java.util.Objects;

/** Container format of a shared track; the ordinal goes on the wire, so keep the order. */
public enum SharedAudioFormat {
    OGG,
    WAV;

    public static SharedAudioFormat from(CustomTrack.Format format) {
        return switch (Objects.requireNonNull(format, "format")) {
            case OGG -> OGG;
            case WAV -> WAV;
        };
    }
}
