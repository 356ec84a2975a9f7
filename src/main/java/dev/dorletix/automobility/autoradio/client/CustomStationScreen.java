/*
 * Runs a non-pausing panel where the player renames the custom station, switches playback mode,
 * sets this server's sharing policy and asks the library to rescan its folder. init lays out a
 * centered panel, tick polls library.snapshot() and copies new settings into the form, and
 * extractRenderState draws the track summary, the track list, the most severe diagnostic and the
 * last status line. Name and playback saves both go through library.requestSaveSettings, and each
 * disables both buttons until its future completes. Every completion hops to the client thread
 * with minecraft.execute before it touches widgets or fields.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.custom.CustomStationLibrary;
import dev.dorletix.automobility.autoradio.custom.CustomStationSettings;
import dev.dorletix.automobility.autoradio.custom.CustomStationSnapshot;
import dev.dorletix.automobility.autoradio.custom.CustomTrack;
import dev.dorletix.automobility.autoradio.sharing.SharedAudioConsentStore;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/** Local-only controls and diagnostics for the custom music library. */
public final class CustomStationScreen extends Screen {
    private static final Identifier ICON = Identifier.fromNamespaceAndPath(
            "automobility_autoradio", "textures/station/custom.png");
    /**
     * Colors are ARGB ints; an alpha byte below FF, as in BACKDROP and PANEL, makes the fill
     * slightly see-through.
     */
    private static final int BACKDROP = 0xEC090B0D;
    private static final int PANEL = 0xF0181B1E;
    private static final int PANEL_EDGE = 0xFF545B60;
    private static final int PANEL_SHADOW = 0xFF070809;
    private static final int ACCENT = 0xFF9B8BD8;

    private final CustomStationLibrary library;
    private final SharedAudioConsentManager consent;
    private EditBox nameBox;
    private Button saveButton;
    private Button playbackButton;
    private Button sharingButton;
    /**
     * The settings the form builds requests from; replaced by the saved settings after each
     * successful save, and by tick when a new snapshot arrives while the name box is unfocused.
     */
    private CustomStationSettings draft;
    /**
     * The last snapshot seen. tick compares it by reference, so any new snapshot object counts as
     * a change even if its contents are equal.
     */
    private CustomStationSnapshot shown;
    /**
     * Stays ASK only until init reads the real policy from the consent manager.
     */
    private SharedAudioConsentStore.Policy sharingPolicy = SharedAudioConsentStore.Policy.ASK;
    private boolean sharingAvailable;
    private Component status = Component.empty();
    /**
     * Only zero versus nonzero is ever read: nonzero means a refresh is pending, and tick resets
     * it once the next snapshot change arrives.
     */
    private long refreshRequestedAt;
    /**
     * Panel bounds are computed in init and reused by every render and by drawTrackList.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    public CustomStationScreen(CustomStationLibrary library, SharedAudioConsentManager consent) {
        super(Component.translatable("screen.automobility_autoradio.custom.title"));
        this.library = library;
        this.consent = consent;
        // Reading a snapshot here means draft and shown are never null, even before init runs.
        this.shown = library.snapshot();
        this.draft = shown.settings();
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is rebuilt, so it re-reads the snapshot and resets
        // the name box to the saved name, dropping any unsaved typing.
        shown = library.snapshot();
        draft = shown.settings();
        // Each size is the screen minus a 10 px margin, clamped: a width of 400 gives 380, 800
        // gives 540, and 250 gives 280, which then overhangs and makes panelX -15.
        panelWidth = Math.min(540, Math.max(280, width - 20));
        panelHeight = Math.min(350, Math.max(238, height - 20));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        int innerX = panelX + 18;
        int innerWidth = panelWidth - 36;
        int top = panelY + 50;
        // With panelWidth 540, innerWidth is 504 and 504 / 5 = 100 clamps to 84. The name box then
        // starts 48 px in, clearing the 32 px icon drawn on this row, and is 504 - 48 - 84 - 5 =
        // 367 px wide.
        int saveWidth = Math.clamp(innerWidth / 5, 56, 84);
        nameBox = addRenderableWidget(new EditBox(font, innerX + 48, top,
                Math.max(70, innerWidth - 48 - saveWidth - 5), 20,
                Component.translatable("screen.automobility_autoradio.custom.name")));
        nameBox.setMaxLength(32);
        nameBox.setValue(draft.displayName());
        // Every edit re-judges whether Save may be pressed.
        nameBox.setResponder(value -> updateSaveButton());
        saveButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.automobility_autoradio.custom.save"), button -> saveName())
                .bounds(panelX + panelWidth - 18 - saveWidth, top, saveWidth, 20).build());

        int rowY = top + 28;
        int gap = 5;
        // For odd widths the right button takes the leftover pixel: innerWidth 504 gives a 249 px
        // left and a 250 px right button.
        int half = (innerWidth - gap) / 2;
        playbackButton = addRenderableWidget(Button.builder(playbackLabel(), button -> togglePlayback())
                .bounds(innerX, rowY, half, 20).build());
        // Availability and policy are read only here, so tick does not update them while the
        // screen stays open.
        sharingAvailable = consent.sharingAvailable(minecraft);
        sharingPolicy = consent.currentServerPolicy(minecraft);
        sharingButton = addRenderableWidget(Button.builder(sharingLabel(), button -> cycleSharingPolicy())
                .bounds(innerX + half + gap, rowY, innerWidth - half - gap, 20).build());
        // Greyed out when sharing is unavailable; cycleSharingPolicy also returns early in that
        // case.
        sharingButton.active = sharingAvailable;

        int filesY = rowY + 28;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.automobility_autoradio.custom.open_folder"),
                        button -> Util.getPlatform().openPath(library.root()))
                .bounds(innerX, filesY, half, 20).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.automobility_autoradio.custom.refresh"), button -> refresh())
                .bounds(innerX + half + gap, filesY, innerWidth - half - gap, 20).build());
        // Done sits 30 px above the panel bottom, below the space that drawTrackList leaves free.
        int closeWidth = Math.clamp(innerWidth / 4, 64, 92);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(panelX + panelWidth - 18 - closeWidth, panelY + panelHeight - 30, closeWidth, 20).build());
        // The name box now holds the saved name, so this leaves Save disabled until the text
        // changes.
        updateSaveButton();
    }

    @Override
    public void tick() {
        // Polled every tick, not pushed, so a rescan or a save made elsewhere shows up within one
        // tick.
        CustomStationSnapshot current = library.snapshot();
        if (current != shown) {
            shown = current;
            // While the player is typing, both the text and draft are left as they are, so the
            // edit is not overwritten.
            if (!nameBox.isFocused()) {
                draft = current.settings();
                nameBox.setValue(draft.displayName());
            }
            playbackButton.setMessage(playbackLabel());
            // Any snapshot change after refresh() was pressed ends the pending refresh and reports
            // it as done.
            if (refreshRequestedAt != 0L) {
                status = Component.translatable("screen.automobility_autoradio.custom.refreshed");
                refreshRequestedAt = 0L;
            }
        }
        super.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Drawing order matters: backdrop, panel, text, then super last so the widgets paint on
        // top.
        graphics.fill(0, 0, width, height, BACKDROP);
        drawPanel(graphics);
        int innerX = panelX + 18;
        int textRight = panelX + panelWidth - 18;
        graphics.blit(ICON, innerX, panelY + 42, innerX + 32, panelY + 74, 0f, 1f, 0f, 1f);
        graphics.text(font, title, innerX, panelY + 14, 0xFFF3F3F3);
        graphics.text(font, Component.translatable("screen.automobility_autoradio.custom.subtitle"),
                innerX, panelY + 28, 0xFFADB3B6);

        // The three widget rows end at panelY + 126, so the summary starts 14 px below them.
        int listTop = panelY + 140;
        graphics.text(font, summary(), innerX, listTop, 0xFFF0F0F0);
        graphics.fill(innerX, listTop + 13, textRight, listTop + 14, 0xFF3C4246);
        drawTrackList(graphics, innerX, listTop + 20, textRight - innerX);

        Component diagnostic = diagnosticSummary();
        int bottomTextY = panelY + panelHeight - 28;
        // When both lines are shown, the diagnostic moves up 13 px so the two stack above the Done
        // button's row.
        boolean hasStatus = !status.getString().isBlank();
        if (diagnostic != null) {
            // The width is reduced by 140 px to keep the text clear of the Done button at the
            // right, with at least 48 px left.
            graphics.text(font, fit(diagnostic, Math.max(48, panelWidth - 140)),
                    innerX, bottomTextY - (hasStatus ? 13 : 0), diagnosticColor());
        }
        if (hasStatus) {
            graphics.text(font, fit(status, Math.max(48, panelWidth - 140)),
                    innerX, bottomTextY, ACCENT);
        }
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void saveName() {
        // Surrounding whitespace is stripped, as in updateSaveButton, so both judge the same
        // string.
        String requested = nameBox.getValue().strip();
        final CustomStationSettings updated;
        try {
            updated = draft.withDisplayName(requested);
        } catch (IllegalArgumentException invalid) {
            status = Component.translatable("screen.automobility_autoradio.custom.invalid_name");
            return;
        }
        // Save stays disabled while the request is in flight, so repeated clicks send only one
        // request; the playback button waits too, so its request is built from the saved name.
        saveButton.active = false;
        playbackButton.active = false;
        status = Component.translatable("screen.automobility_autoradio.custom.saving");
        // whenComplete may run off the client thread, so all widget and field updates are handed
        // to minecraft.execute.
        library.requestSaveSettings(updated).whenComplete((snapshot, failure) -> minecraft.execute(() -> {
            // Re-enabled before updateSaveButton runs, because Save's state depends on
            // playbackButton.active. On failure the draft is unchanged, so Save comes back if the
            // text still differs.
            playbackButton.active = true;
            if (failure != null) {
                status = Component.translatable("screen.automobility_autoradio.custom.save_failed");
                updateSaveButton();
                return;
            }
            shown = snapshot;
            draft = snapshot.settings();
            nameBox.setValue(draft.displayName());
            status = Component.translatable("screen.automobility_autoradio.custom.saved");
            updateSaveButton();
        }));
    }

    private void togglePlayback() {
        CustomStationSettings.PlaybackMode next = draft.playbackMode()
                == CustomStationSettings.PlaybackMode.SHUFFLE
                ? CustomStationSettings.PlaybackMode.IN_ORDER
                : CustomStationSettings.PlaybackMode.SHUFFLE;
        // Keeps the draft's schema version, name and accent and changes only the mode.
        CustomStationSettings updated = new CustomStationSettings(draft.schemaVersion(), draft.displayName(),
                draft.accentRgb(), next);
        // Save waits for this request too, so a name save is built from the saved mode.
        playbackButton.active = false;
        saveButton.active = false;
        status = Component.translatable("screen.automobility_autoradio.custom.saving");
        library.requestSaveSettings(updated).whenComplete((snapshot, failure) -> minecraft.execute(() -> {
            // Re-enabled on both outcomes. On failure the draft is unchanged, so the label still
            // shows the old mode. The request kept the draft's name, so Save is judged as before.
            playbackButton.active = true;
            updateSaveButton();
            if (failure != null) {
                status = Component.translatable("screen.automobility_autoradio.custom.save_failed");
                return;
            }
            shown = snapshot;
            // The label is taken from the saved settings, not from the requested mode.
            draft = snapshot.settings();
            playbackButton.setMessage(playbackLabel());
            status = Component.translatable("screen.automobility_autoradio.custom.saved");
        }));
    }

    private void refresh() {
        // The timestamp's value is not used; tick only checks that it is nonzero.
        refreshRequestedAt = System.nanoTime();
        status = Component.translatable("screen.automobility_autoradio.custom.refreshing");
        library.requestRefresh();
    }

    private void cycleSharingPolicy() {
        if (!sharingAvailable) {
            return;
        }
        // sharingPolicy advances only on success; previous is what it is set back to on failure.
        SharedAudioConsentStore.Policy previous = sharingPolicy;
        // Cycles ASK to ALLOW to DENY and back to ASK.
        SharedAudioConsentStore.Policy next = switch (sharingPolicy) {
            case ASK -> SharedAudioConsentStore.Policy.ALLOW;
            case ALLOW -> SharedAudioConsentStore.Policy.DENY;
            case DENY -> SharedAudioConsentStore.Policy.ASK;
        };
        // Disabled until the write completes, so clicks cannot start overlapping requests.
        sharingButton.active = false;
        status = Component.translatable("screen.automobility_autoradio.custom.sharing.saving");
        consent.setCurrentServerPolicy(minecraft, next)
                .whenComplete((ignored, failure) -> minecraft.execute(() -> {
                    // Uses the current sharingAvailable, which init may have re-read while the
                    // request was running.
                    sharingButton.active = sharingAvailable;
                    if (failure != null) {
                        sharingPolicy = previous;
                        sharingButton.setMessage(sharingLabel());
                        status = Component.translatable("screen.automobility_autoradio.custom.sharing.save_failed");
                        return;
                    }
                    sharingPolicy = next;
                    sharingButton.setMessage(sharingLabel());
                    status = Component.translatable("screen.automobility_autoradio.custom.sharing.saved");
                }));
    }

    private void updateSaveButton() {
        // Guards calls that arrive before init has created both widgets.
        if (saveButton == null || nameBox == null) {
            return;
        }
        String value = nameBox.getValue().strip();
        // Counting code points makes a character outside the BMP count once. Save is enabled only
        // for a non-empty name of at most 32 code points that differs from the saved one, and
        // not while a playback change is in flight.
        saveButton.active = playbackButton.active && !value.isEmpty()
                && value.codePointCount(0, value.length()) <= 32
                && !value.equals(draft.displayName());
    }

    private Component playbackLabel() {
        // Any mode other than SHUFFLE is labelled as in order.
        String suffix = draft.playbackMode() == CustomStationSettings.PlaybackMode.SHUFFLE
                ? "shuffle" : "in_order";
        return Component.translatable("screen.automobility_autoradio.custom.playback." + suffix);
    }

    private Component sharingLabel() {
        if (!sharingAvailable) {
            return Component.translatable("screen.automobility_autoradio.custom.sharing.unavailable");
        }
        String suffix = switch (sharingPolicy) {
            case ASK -> "ask";
            case ALLOW -> "allowed";
            case DENY -> "blocked";
        };
        return Component.translatable("screen.automobility_autoradio.custom.sharing." + suffix);
    }

    private Component summary() {
        // EnumMap iterates in the enum's declaration order, so formats are listed in that fixed
        // order, each with its track count; an empty library shows "—".
        EnumMap<CustomTrack.Format, Integer> formats = new EnumMap<>(CustomTrack.Format.class);
        long totalBytes = 0;
        for (CustomTrack track : shown.tracks()) {
            formats.merge(track.format(), 1, Integer::sum);
            totalBytes += track.sizeBytes();
        }
        String formatSummary = formats.isEmpty()
                ? "—"
                : formats.entrySet().stream()
                        .map(entry -> entry.getKey().name() + " " + entry.getValue())
                        .collect(Collectors.joining(" · "));
        return Component.translatable("screen.automobility_autoradio.custom.summary",
                shown.tracks().size(), humanBytes(totalBytes), formatSummary);
    }

    private void drawTrackList(GuiGraphicsExtractor graphics, int x, int y, int width) {
        // 52 px are left free at the bottom for the diagnostic and status lines and the Done
        // button. With panelHeight 238 and y = panelY + 160, 26 px remain, giving 2 rows of 13 px.
        int availableHeight = panelY + panelHeight - 52 - y;
        int rows = Math.max(1, availableHeight / 13);
        if (shown.tracks().isEmpty()) {
            drawWrapped(graphics, Component.translatable("screen.automobility_autoradio.custom.empty"),
                    x, y, width, 0xFF9DA4A8);
            return;
        }
        // Continuing that example with 5 tracks: visibleTrackRows(2, 5) is 1, so one track is
        // listed and the last row reads as 4 more.
        int visible = visibleTrackRows(rows, shown.tracks().size());
        for (int index = 0; index < visible; index++) {
            CustomTrack track = shown.tracks().get(index);
            // Numbering starts at 1; the first row is drawn brighter than the rest.
            Component line = Component.literal((index + 1) + ".  " + track.artist() + " — " + track.title());
            graphics.text(font, fit(line, width), x, y + index * 13,
                    index == 0 ? 0xFFF0F0F0 : 0xFFC2C7C9);
        }
        int remaining = shown.tracks().size() - visible;
        if (remaining > 0) {
            graphics.text(font, Component.translatable("screen.automobility_autoradio.custom.more",
                    remaining), x, y + visible * 13, 0xFF9DA4A8);
        }
    }

    /**
     * When tracks overflow, the last row is kept for the "more" line. (3, 3) gives 3, (3, 5) gives
     * 2 with 3 more, and (1, 5) gives 0, showing only the "more" line. Rows below 1 count as 1,
     * and negative track counts as 0.
     */
    static int visibleTrackRows(int availableRows, int totalTracks) {
        int rows = Math.max(1, availableRows);
        int tracks = Math.max(0, totalTracks);
        if (tracks <= rows) {
            return tracks;
        }
        return Math.max(0, rows - 1);
    }

    private Component diagnosticSummary() {
        if (shown.diagnostics().isEmpty()) {
            return null;
        }
        // Picks the most severe entry by enum ordinal, so the order of Severity's constants
        // decides the ranking.
        CustomStationSnapshot.Diagnostic diagnostic = shown.diagnostics().stream()
                .max(Comparator.comparingInt(value -> value.severity().ordinal()))
                .orElse(null);
        // When the most severe entry is INFO, no diagnostic line is drawn at all.
        if (diagnostic == null || diagnostic.severity() == CustomStationSnapshot.Severity.INFO) {
            return null;
        }
        // Entries without a file name get a general message instead of naming a file.
        if (diagnostic.fileName().isBlank()) {
            return Component.translatable("screen.automobility_autoradio.custom.diagnostic.general");
        }
        return Component.translatable("screen.automobility_autoradio.custom.diagnostic.file",
                diagnostic.fileName());
    }

    private int diagnosticColor() {
        // Red if any entry is ERROR, otherwise amber; only used when diagnosticSummary returned a
        // line.
        return shown.diagnostics().stream()
                .anyMatch(value -> value.severity() == CustomStationSnapshot.Severity.ERROR)
                ? 0xFFE36B63 : 0xFFE2B55F;
    }

    /**
     * Over-wide text is cut to plain text, losing its styling, at a width that leaves room for the
     * ellipsis, with at least 1 px kept.
     */
    private Component fit(Component component, int maximumWidth) {
        if (font.width(component) <= maximumWidth) {
            return component;
        }
        String ellipsis = "…";
        return Component.literal(font.plainSubstrByWidth(component.getString(),
                Math.max(1, maximumWidth - font.width(ellipsis))) + ellipsis);
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component component, int x, int y,
            int maximumWidth, int color) {
        for (FormattedCharSequence line : font.split(component, maximumWidth)) {
            graphics.text(font, line, x, y, color);
            // Each wrapped line advances by the font's line height plus 2 px of spacing.
            y += font.lineHeight + 2;
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics) {
        int right = panelX + panelWidth;
        int bottom = panelY + panelHeight;
        // Two overlapping fills, each inset by 1 px on a different axis, leave the four corner
        // pixels empty so the panel looks rounded.
        graphics.fill(panelX + 1, panelY, right - 1, bottom, PANEL);
        graphics.fill(panelX, panelY + 1, right, bottom - 1, PANEL);
        graphics.fill(panelX + 2, panelY + 1, right - 2, panelY + 2, PANEL_EDGE);
        graphics.fill(panelX + 2, bottom - 2, right - 2, bottom - 1, PANEL_SHADOW);
        // A 3 px accent stripe runs down the left edge, inset 9 px from the top and the bottom.
        graphics.fill(panelX, panelY + 9, panelX + 3, bottom - 9, ACCENT);
    }

    /**
     * Uses binary units with one decimal under Locale.ROOT, so the separator is always a dot: 1536
     * gives "1.5 KiB", 5,242,880 gives "5.0 MiB", and larger sizes stay in MiB.
     */
    private static String humanBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double kib = bytes / 1024.0;
        if (kib < 1024.0) {
            return String.format(Locale.ROOT, "%.1f KiB", kib);
        }
        return String.format(Locale.ROOT, "%.1f MiB", kib / 1024.0);
    }
}
