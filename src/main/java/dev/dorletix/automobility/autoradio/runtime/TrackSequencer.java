package dev.dorletix.automobility.autoradio.runtime;

import java.util.List;
import java.util.Objects;
import java.util.Random;

/** Chooses the next track of a station from the one that played before it. */
public final class TrackSequencer {
    private final Random random;

    public TrackSequencer(Random random) {
        this.random = Objects.requireNonNull(random, "random");
    }

    /**
     * In order: the track after the previous one, wrapping, or the first when the previous is
     * unknown. Shuffle: a random track, never the previous one while there is another. Null when
     * the station has no tracks.
     */
    public RadioTrack next(RadioStation station, String previousTrackId) {
        List<RadioTrack> tracks = station.tracks();
        if (tracks.isEmpty()) {
            return null;
        }
        int previous = indexOf(tracks, previousTrackId);
        if (station.playbackMode() == RadioStation.PlaybackMode.IN_ORDER) {
            return tracks.get(previous < 0 ? 0 : (previous + 1) % tracks.size());
        }
        if (previous < 0 || tracks.size() == 1) {
            return tracks.get(random.nextInt(tracks.size()));
        }
        // Drawing from one fewer and stepping over the previous index keeps the choice uniform.
        int choice = random.nextInt(tracks.size() - 1);
        return tracks.get(choice >= previous ? choice + 1 : choice);
    }

    /** The preferred track when the station has it, else what next would choose from nothing. */
    public RadioTrack begin(RadioStation station, String preferredTrackId) {
        int preferred = indexOf(station.tracks(), preferredTrackId);
        return preferred >= 0 ? station.tracks().get(preferred) : next(station, null);
    }

    private static int indexOf(List<RadioTrack> tracks, String trackId) {
        for (int index = 0; trackId != null && index < tracks.size(); index++) {
            if (tracks.get(index).id().equals(trackId)) {
                return index;
            }
        }
        return -1;
    }
}
