/*
 * Builds the ordered list of entries a radio wheel shows from a library snapshot, and finds the
 * entry that matches a selected station id. from() keeps the snapshot's station order, hides
 * custom stations that cannot play, keeps other unplayable stations as disabled entries, and
 * appends one radio-off entry last. selectedIndex() relies on that last position as its fallback.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.runtime.RadioLibrarySnapshot;
import dev.dorletix.automobility.autoradio.runtime.RadioStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public record RadioWheelOption(String stationId, String displayName, String genreTranslationKey, int accentArgb,
                        Identifier logoTexture, boolean enabled, boolean radioOff) {
    private static final Identifier OFF_TEXTURE = Identifier.fromNamespaceAndPath("automobility_autoradio", "textures/station/off.png");

    public RadioWheelOption {
        Objects.requireNonNull(stationId, "stationId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(genreTranslationKey, "genreTranslationKey");
        Objects.requireNonNull(logoTexture, "logoTexture");
    }

    public static List<RadioWheelOption> from(RadioLibrarySnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        List<RadioWheelOption> options = new ArrayList<>();
        for (RadioStation station : snapshot.stations()) {
            // A custom station that cannot play is left out; any other unplayable station stays in
            // the list with enabled set to false.
            if (station.source() == RadioStation.Source.CUSTOM && !station.playable()) {
                continue;
            }
            options.add(new RadioWheelOption(station.id(), station.displayName(),
                    station.genreTranslationKey(), station.accentArgb(), station.logoTexture(),
                    station.playable(), false));
        }
        // The off entry's empty id is never compared, because selectedIndex skips off entries in
        // its id match.
        options.add(new RadioWheelOption("", "", "", 0xff858d92,
                OFF_TEXTURE, true, true));
        return List.copyOf(options);
    }

    public static int selectedIndex(List<RadioWheelOption> options, String selectedStationId) {
        for (int index = 0; index < options.size(); index++) {
            RadioWheelOption option = options.get(index);
            if (selectedStationId == null && option.radioOff()) {
                return index;
            }
            if (!option.radioOff() && option.stationId().equals(selectedStationId)) {
                return index;
            }
        }
        // Unknown ids fall back to the last index, which from() makes the off entry. For example,
        // three stations plus off give size 4 and return 3. An empty list gives 0.
        return Math.max(0, options.size() - 1);
    }
}
