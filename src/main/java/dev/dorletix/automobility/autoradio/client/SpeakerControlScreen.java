/*
 * A screen for editing one speaker block's settings. It keeps the last server snapshot and a local
 * draft that each widget rebuilds when changed. The save button sends the draft over the V2 path
 * or the legacy path, whichever the server accepts. It records the pending revision, path, request
 * id and start time, and holds controls off until a matching refresh, snapshot or result clears
 * them. A tick timeout also clears them. The play button first submits the draft, then starts or
 * stops this client's playback of the draft's station.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.emitter.RadioEmitterAnchor;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsProtocol;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsRefreshPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdatePayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdateResultPayload;
import dev.dorletix.automobility.autoradio.network.SpeakerSettingsUpdateV2Payload;
import dev.dorletix.automobility.autoradio.runtime.RadioController;
import dev.dorletix.automobility.autoradio.runtime.RadioStation;
import dev.dorletix.automobility.autoradio.speaker.SpeakerAccessMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerRedstoneMode;
import dev.dorletix.automobility.autoradio.speaker.SpeakerSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SpeakerControlScreen extends Screen {
    private static final int ACCENT = 0xFF69DFD2;
    private static final int MUTED = 0xFF9CA4A9;
    /**
     * Static, so every speaker screen opened in this client draws from one increasing sequence of
     * request ids.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong();
    private final RadioController controller;
    private final ClientRadioHostTracker hosts;
    private final List<RadioStation> stations;
    private final String dimensionId;
    /**
     * The last state received from the server; its revision is the base for the next update.
     */
    private SpeakerSettingsPayload snapshot;
    /**
     * The edited copy; it is replaced with a new SpeakerSettings on every change, never mutated.
     */
    private SpeakerSettings draft;
    /**
     * -1 when the draft's station is not among the playable stations.
     */
    private int stationIndex;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private EditBox nameBox;
    private Button stationButton;
    private Button playButton;
    private Button nextButton;
    private Button accessButton;
    private Button redstoneButton;
    private Button saveButton;
    private SpeakerSlider volumeSlider;
    private SpeakerSlider radiusSlider;
    private Component status = Component.empty();
    /**
     * -1 means no update is in flight; otherwise it holds the snapshot revision the sent update
     * was based on. submit sets this and the three fields below together, and every completion
     * path resets them together.
     */
    private long pendingExpectedRevision = -1L;
    private SpeakerSettingsProtocol.UpdatePath pendingUpdatePath = SpeakerSettingsProtocol.UpdatePath.UNAVAILABLE;
    /**
     * Stays 0 on the legacy path, which carries no request id.
     */
    private long pendingRequestId;
    private long pendingSinceNanos;

    public SpeakerControlScreen(
            SpeakerSettingsPayload snapshot, String dimensionId, RadioController controller, ClientRadioHostTracker hosts) {
        super(Component.translatable("screen.automobility_autoradio.speaker.title"));
        this.snapshot = snapshot;
        this.dimensionId = SpeakerSettingsProtocol.requireDimensionId(dimensionId);
        this.draft = snapshot.settings();
        this.controller = controller;
        this.hosts = hosts;
        // Copied once, so stations added to the library later do not appear until the screen is
        // reopened.
        this.stations = new ArrayList<>(controller.library().snapshot().playableStations());
        this.stationIndex = findStationIndex(draft.stationId());
    }

    public long blockPosition() {
        return snapshot.blockPosition();
    }

    public boolean matchesSpeaker(String dimensionId, long blockPosition) {
        return this.dimensionId.equals(dimensionId) && snapshot.blockPosition() == blockPosition;
    }

    public void acceptSnapshot(SpeakerSettingsPayload updated) {
        if (pendingUpdatePath == SpeakerSettingsProtocol.UpdatePath.V2) {
            // A pending v2 update is completed only by its own refresh or result,
            // so plain snapshots are ignored until then.
            return;
        }
        applySnapshot(updated);
    }

    /**
     * Returns true only when the refresh is for this speaker and answers the pending request, so
     * the caller can tell whether this screen handled it.
     */
    public boolean acceptRefresh(SpeakerSettingsRefreshPayload refresh) {
        SpeakerSettingsPayload updated = refresh.snapshot();
        if (matchesSpeaker(refresh.dimensionId(), updated.blockPosition())
                && SpeakerSettingsProtocol.responseMatchesPending(
                        pendingUpdatePath, pendingRequestId, refresh.requestId())) {
            applySnapshot(updated);
            return true;
        }
        return false;
    }

    private void applySnapshot(SpeakerSettingsPayload updated) {
        // A snapshot for another block position is dropped, leaving the draft untouched.
        if (updated.blockPosition() != snapshot.blockPosition()) {
            return;
        }
        // Computed before the draft is overwritten, because the protocol compares the incoming
        // settings with the draft that was sent. With nothing pending the result is NONE and the
        // pending fields stay as they are.
        SpeakerSettingsProtocol.SnapshotCompletion completion = pendingExpectedRevision < 0L
                ? SpeakerSettingsProtocol.SnapshotCompletion.NONE
                : SpeakerSettingsProtocol.snapshotCompletion(
                        pendingUpdatePath, updated.settings().equals(draft));
        snapshot = updated;
        draft = updated.settings();
        stationIndex = findStationIndex(draft.stationId());
        // The typed name is replaced only while a save is pending or the box lacks focus, so an
        // unrelated snapshot does not overwrite text being typed.
        if (nameBox != null && (pendingExpectedRevision >= 0L || !nameBox.isFocused())) {
            nameBox.setValue(draft.displayName());
        }
        if (volumeSlider != null) {
            volumeSlider.syncValue(draft.volume());
        }
        if (radiusSlider != null) {
            // Radius maps onto the slider's 0..1 range over 56 blocks: a radius 28 blocks above
            // the minimum gives 0.5.
            radiusSlider.syncValue((draft.audibleRadiusBlocks() - SpeakerSettings.MIN_RADIUS_BLOCKS) / 56.0D);
        }
        if (completion != SpeakerSettingsProtocol.SnapshotCompletion.NONE) {
            pendingExpectedRevision = -1L;
            pendingUpdatePath = SpeakerSettingsProtocol.UpdatePath.UNAVAILABLE;
            pendingRequestId = 0L;
            pendingSinceNanos = 0L;
            // The NONE arm cannot run because this block is entered only for other completions.
            status = Component.translatable(switch (completion) {
                case SAVED -> "screen.automobility_autoradio.speaker.saved";
                case CONFLICT -> "screen.automobility_autoradio.speaker.save_conflict";
                case NONE -> throw new IllegalStateException("unreachable snapshot completion");
            });
        }
        refreshWidgets();
    }

    public void acceptUpdateResult(SpeakerSettingsUpdateResultPayload response) {
        // The result is ignored unless it names this speaker, the revision that was sent and the
        // pending request. This drops answers to earlier or other submissions.
        if (!matchesSpeaker(response.dimensionId(), response.blockPosition())
                || response.expectedRevision() != pendingExpectedRevision
                || !SpeakerSettingsProtocol.responseMatchesPending(
                        pendingUpdatePath, pendingRequestId, response.requestId())) {
            return;
        }
        pendingExpectedRevision = -1L;
        pendingUpdatePath = SpeakerSettingsProtocol.UpdatePath.UNAVAILABLE;
        pendingRequestId = 0L;
        pendingSinceNanos = 0L;
        status = Component.translatable(switch (response.result()) {
            case APPLIED -> "screen.automobility_autoradio.speaker.saved";
            case STALE -> "screen.automobility_autoradio.speaker.save_conflict";
            case DENIED -> "screen.automobility_autoradio.speaker.save_denied";
            case UNAVAILABLE -> "screen.automobility_autoradio.speaker.save_unavailable";
        });
        // UNAVAILABLE turns every control off. Other results re-enable controls by permission
        // through refreshWidgets.
        if (response.result() == SpeakerSettingsUpdateResultPayload.Result.UNAVAILABLE) {
            disableControls();
        } else {
            refreshWidgets();
        }
    }

    @Override
    protected void init() {
        // The panel is 24 pixels narrower than the window, clamped to 312..472 wide and 246..302
        // tall, and centred. For example, a 400-wide window gives a 376-wide panel at x 12.
        panelWidth = Math.min(472, Math.max(312, width - 24));
        panelHeight = Math.min(302, Math.max(246, height - 24));
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        int x = panelX + 18;
        int rowWidth = panelWidth - 36;
        int top = panelY + 52;

        nameBox = addRenderableWidget(new EditBox(
                font, x, top, rowWidth, 20, Component.translatable("screen.automobility_autoradio.speaker.name")));
        nameBox.setMaxLength(SpeakerSettings.MAX_NAME_CODEPOINTS);
        nameBox.setValue(draft.displayName());
        nameBox.active = snapshot.canManage();

        int gap = 6;
        int half = (rowWidth - gap) / 2;
        // The station button takes about 44% of the row, at least 116 pixels. The rest, after two
        // gaps, is split between play and next. For example, rowWidth 340 gives 150 for the
        // station, 178 for transport, 89 for play and 89 for next.
        int stationWidth = Math.max(116, (int) Math.round(rowWidth * 0.44D));
        int transportWidth = rowWidth - stationWidth - (gap * 2);
        int playWidth = transportWidth / 2;
        stationButton = addRenderableWidget(Button.builder(stationLabel(), button -> cycleStation())
                .bounds(x, top + 28, stationWidth, 20)
                .build());
        playButton = addRenderableWidget(Button.builder(playLabel(), button -> togglePlayback())
                .bounds(x + stationWidth + gap, top + 28, playWidth, 20)
                .build());
        nextButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.automobility_autoradio.device.next"),
                        button -> ClientRadioControls.next(minecraft))
                .bounds(x + stationWidth + gap + playWidth + gap, top + 28, transportWidth - playWidth, 20)
                .build());

        volumeSlider = addRenderableWidget(new SpeakerSlider(
                x,
                top + 62,
                rowWidth,
                draft.volume(),
                value -> Component.translatable(
                        "screen.automobility_autoradio.speaker.volume",
                        Math.round(value * 100.0D)),
                value -> draft = new SpeakerSettings(
                        currentName(),
                        (float) value,
                        draft.audibleRadiusBlocks(),
                        draft.accessMode(),
                        draft.redstoneMode(),
                        draft.stationId())));
        double radiusValue = (draft.audibleRadiusBlocks() - SpeakerSettings.MIN_RADIUS_BLOCKS) / 56.0D;
        radiusSlider = addRenderableWidget(new SpeakerSlider(
                x,
                top + 90,
                rowWidth,
                radiusValue,
                value -> Component.translatable(
                        "screen.automobility_autoradio.speaker.radius",
                        radiusFromSlider(value)),
                value -> draft = new SpeakerSettings(
                        currentName(),
                        draft.volume(),
                        radiusFromSlider(value),
                        draft.accessMode(),
                        draft.redstoneMode(),
                        draft.stationId())));
        radiusSlider.active = snapshot.canManage();

        accessButton = addRenderableWidget(
                Button.builder(accessLabel(), button -> cycleAccess()).bounds(x, top + 124, half, 20).build());
        redstoneButton = addRenderableWidget(Button.builder(redstoneLabel(), button -> cycleRedstone())
                .bounds(x + half + gap, top + 124, rowWidth - half - gap, 20)
                .build());
        accessButton.active = snapshot.canManage();
        redstoneButton.active = snapshot.canManage();

        int bottom = panelY + panelHeight - 32;
        // Buttons are a quarter of the row, clamped to 72..100 pixels.
        int buttonWidth = Math.clamp(rowWidth / 4, 72, 100);
        saveButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.automobility_autoradio.speaker.apply"),
                        button -> submit())
                .bounds(x, bottom, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(panelX + panelWidth - 18 - buttonWidth, bottom, buttonWidth, 20)
                .build());
        // Runs last because refreshWidgets reads every widget. It sets final active states from
        // pending status and permissions, overriding the simpler settings above.
        refreshWidgets();
    }

    @Override
    public void tick() {
        super.tick();
        // A pending save that has waited too long is abandoned, reported as unavailable, and the
        // controls come back.
        if (pendingExpectedRevision >= 0L
                && SpeakerSettingsProtocol.updateTimedOut(pendingSinceNanos, System.nanoTime())) {
            pendingExpectedRevision = -1L;
            pendingUpdatePath = SpeakerSettingsProtocol.UpdatePath.UNAVAILABLE;
            pendingRequestId = 0L;
            pendingSinceNanos = 0L;
            status = Component.translatable("screen.automobility_autoradio.speaker.save_unavailable");
            refreshWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        graphics.fill(0, 0, width, height, 0xB8050709);
        drawPanel(graphics);
        int x = panelX + 18;
        graphics.text(font, title, x, panelY + 14, 0xFFF3F5F5);
        // An empty owner name is shown as an unclaimed speaker.
        Component subtitle = snapshot.ownerName().isEmpty()
                ? Component.translatable("screen.automobility_autoradio.speaker.unclaimed")
                : Component.translatable("screen.automobility_autoradio.speaker.owner", snapshot.ownerName());
        graphics.text(font, subtitle, x, panelY + 29, MUTED);
        // A speaker that is not enabled is shown in red as redstone-muted, whatever its visual
        // state.
        int stateColor = snapshot.enabled() ? switch (snapshot.visualState()) {
            case PLAYING -> 0xFFF0A24B;
            case OFF -> 0xFF8E969B;
            case READY -> 0xFF69DFD2;
        } : 0xFFE36B63;
        Component state = snapshot.enabled()
                ? Component.translatable(
                        "screen.automobility_autoradio.speaker.state."
                                + snapshot.visualState().getSerializedName())
                : Component.translatable("screen.automobility_autoradio.speaker.state.redstone_muted");
        graphics.text(font, state, panelX + panelWidth - 18 - font.width(state), panelY + 14, stateColor);
        // A status message takes the footer line; the guest hint shows there only when there is no
        // status and the player cannot manage.
        if (!status.getString().isBlank()) {
            graphics.text(font, status, x, panelY + panelHeight - 47, ACCENT);
        } else if (!snapshot.canManage()) {
            graphics.text(
                    font,
                    Component.translatable("screen.automobility_autoradio.speaker.guest_hint"),
                    x,
                    panelY + panelHeight - 47,
                    MUTED);
        }
        // Called last so the widgets are drawn on top of the panel and text.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void cycleStation() {
        if (stations.isEmpty()) {
            return;
        }
        // stationIndex is at least -1, so adding size keeps the sum non-negative. From -1 the next
        // index is 0, and from the last index it wraps to 0.
        stationIndex = (stationIndex + 1 + stations.size()) % stations.size();
        RadioStation station = stations.get(stationIndex);
        draft = new SpeakerSettings(
                currentName(),
                draft.volume(),
                draft.audibleRadiusBlocks(),
                draft.accessMode(),
                draft.redstoneMode(),
                station.id());
        stationButton.setMessage(stationLabel());
        refreshWidgets();
    }

    private void togglePlayback() {
        if (!snapshot.enabled() || stations.isEmpty()) {
            return;
        }
        // With no chosen station, the controller's default station is used. Its index can still be
        // -1 if that station is not in the playable list.
        if (stationIndex < 0) {
            RadioStation station = controller.defaultStation();
            if (station == null) {
                return;
            }
            stationIndex = findStationIndex(station.id());
            draft = new SpeakerSettings(
                    currentName(),
                    draft.volume(),
                    draft.audibleRadiusBlocks(),
                    draft.accessMode(),
                    draft.redstoneMode(),
                    station.id());
        }
        // The draft is submitted first; playback only changes once the update was sent.
        if (!submit()) {
            return;
        }
        // If this client already controls the current emitter and plays the draft's station,
        // select(null) stops it; otherwise the draft's station is selected.
        RadioEmitterAnchor emitter = hosts.current(minecraft);
        boolean sameEmitterPlaying = emitter != null
                && controller.controlsEmitter(emitter)
                && draft.stationId().equals(controller.selectedStationId());
        controller.select(sameEmitterPlaying ? null : draft.stationId());
        playButton.setMessage(playLabel());
    }

    private void cycleAccess() {
        SpeakerAccessMode[] values = SpeakerAccessMode.values();
        // Advances to the next enum constant by ordinal, wrapping from the last to the first.
        SpeakerAccessMode next = values[(draft.accessMode().ordinal() + 1) % values.length];
        draft = new SpeakerSettings(
                currentName(),
                draft.volume(),
                draft.audibleRadiusBlocks(),
                next,
                draft.redstoneMode(),
                draft.stationId());
        accessButton.setMessage(accessLabel());
    }

    private void cycleRedstone() {
        SpeakerRedstoneMode[] values = SpeakerRedstoneMode.values();
        SpeakerRedstoneMode next = values[(draft.redstoneMode().ordinal() + 1) % values.length];
        draft = new SpeakerSettings(
                currentName(),
                draft.volume(),
                draft.audibleRadiusBlocks(),
                draft.accessMode(),
                next,
                draft.stationId());
        redstoneButton.setMessage(redstoneLabel());
    }

    private boolean submit() {
        String currentDimension =
                minecraft != null && minecraft.level != null
                        ? minecraft.level.dimension().identifier().toString()
                        : "";
        // If the player is no longer in the speaker's dimension, saving is refused and every
        // control is turned off.
        if (!dimensionId.equals(currentDimension)) {
            status = Component.translatable("screen.automobility_autoradio.speaker.save_unavailable");
            disableControls();
            return false;
        }
        // V2 is preferred. The legacy path is considered only when the server does not accept V2,
        // and chooseClientPath picks between them.
        boolean serverAcceptsV2 = ClientPlayNetworking.canSend(SpeakerSettingsUpdateV2Payload.TYPE);
        boolean serverAcceptsLegacyV1 = !serverAcceptsV2
                && ClientPlayNetworking.canSend(SpeakerSettingsUpdatePayload.TYPE);
        SpeakerSettingsProtocol.UpdatePath updatePath =
                SpeakerSettingsProtocol.chooseClientPath(serverAcceptsLegacyV1, serverAcceptsV2);
        // A second save while one is pending, or with no usable path, is refused without changing
        // the status.
        if (pendingExpectedRevision >= 0L
                || updatePath == SpeakerSettingsProtocol.UpdatePath.UNAVAILABLE) {
            return false;
        }
        // Rebuilding with the box's name lets the SpeakerSettings constructor reject an invalid
        // name before anything is sent.
        try {
            draft = new SpeakerSettings(
                    nameBox.getValue(),
                    draft.volume(),
                    draft.audibleRadiusBlocks(),
                    draft.accessMode(),
                    draft.redstoneMode(),
                    draft.stationId());
        } catch (IllegalArgumentException invalid) {
            status = Component.translatable("screen.automobility_autoradio.speaker.invalid_name");
            return false;
        }
        // The pending fields are filled before sending so a fast response can match them;
        // refreshWidgets then disables the controls.
        saveButton.active = false;
        status = Component.translatable("screen.automobility_autoradio.speaker.saving");
        pendingExpectedRevision = snapshot.revision();
        pendingUpdatePath = updatePath;
        // Only V2 updates carry a request id; legacy responses match by speaker and revision
        // alone.
        pendingRequestId = updatePath == SpeakerSettingsProtocol.UpdatePath.V2 ? nextRequestId() : 0L;
        pendingSinceNanos = System.nanoTime();
        refreshWidgets();
        // The same update payload is sent alone on the legacy path, or wrapped with the dimension
        // and request id on the V2 path.
        SpeakerSettingsUpdatePayload update = new SpeakerSettingsUpdatePayload(
                snapshot.blockPosition(), pendingExpectedRevision, draft);
        switch (updatePath) {
            case V2 -> ClientPlayNetworking.send(new SpeakerSettingsUpdateV2Payload(
                    dimensionId, pendingRequestId, update));
            case LEGACY_V1 -> ClientPlayNetworking.send(update);
            case UNAVAILABLE -> throw new IllegalStateException("unreachable update path");
        }
        return true;
    }

    private static long nextRequestId() {
        // The protocol step is applied atomically, so concurrent callers still get distinct ids.
        return REQUEST_IDS.updateAndGet(SpeakerSettingsProtocol::nextPositiveRequestId);
    }

    /**
     * Returns early before init, when the widgets do not yet exist.
     */
    private void refreshWidgets() {
        if (stationButton == null) {
            return;
        }
        // While an update is pending, ready is false and every control below is off.
        boolean ready = pendingExpectedRevision < 0L;
        // Station, playback and volume need control rights; name, radius, access and
        // redstone need manage rights.
        stationButton.setMessage(stationLabel());
        stationButton.active = ready && snapshot.canControl() && !stations.isEmpty();
        playButton.setMessage(playLabel());
        playButton.active = ready && snapshot.canControl() && snapshot.enabled() && !stations.isEmpty();
        nextButton.active = ready && snapshot.canControl() && snapshot.enabled()
                && ClientRadioControls.canNext(minecraft, hosts.current(minecraft));
        nameBox.active = ready && snapshot.canManage();
        volumeSlider.active = ready && snapshot.canControl();
        radiusSlider.active = ready && snapshot.canManage();
        accessButton.active = ready && snapshot.canManage();
        redstoneButton.active = ready && snapshot.canManage();
        accessButton.setMessage(accessLabel());
        redstoneButton.setMessage(redstoneLabel());
        // Save needs only control rights, since guests may still change station and volume.
        saveButton.active = snapshot.canControl() && pendingExpectedRevision < 0L;
    }

    /**
     * Each widget is null-checked so this also works when called before init.
     */
    private void disableControls() {
        if (nameBox != null) {
            nameBox.active = false;
        }
        if (stationButton != null) {
            stationButton.active = false;
        }
        if (playButton != null) {
            playButton.active = false;
        }
        if (nextButton != null) {
            nextButton.active = false;
        }
        if (volumeSlider != null) {
            volumeSlider.active = false;
        }
        if (radiusSlider != null) {
            radiusSlider.active = false;
        }
        if (accessButton != null) {
            accessButton.active = false;
        }
        if (redstoneButton != null) {
            redstoneButton.active = false;
        }
        if (saveButton != null) {
            saveButton.active = false;
        }
    }

    private Component stationLabel() {
        // Shows "none" for -1 or for an index outside the station list.
        if (stationIndex < 0 || stationIndex >= stations.size()) {
            return Component.translatable("screen.automobility_autoradio.speaker.station_none");
        }
        return Component.translatable(
                "screen.automobility_autoradio.speaker.station", stations.get(stationIndex).displayName());
    }

    private Component playLabel() {
        // minecraft is null before init, and then the label shows play.
        RadioEmitterAnchor emitter = minecraft == null ? null : hosts.current(minecraft);
        boolean playing = emitter != null
                && controller.controlsEmitter(emitter)
                && draft.stationId().equals(controller.selectedStationId());
        return Component.translatable(
                playing
                        ? "screen.automobility_autoradio.speaker.pause"
                        : "screen.automobility_autoradio.speaker.play");
    }

    private Component accessLabel() {
        return Component.translatable(
                "screen.automobility_autoradio.speaker.access", Component.translatable(draft.accessMode().translationKey()));
    }

    private Component redstoneLabel() {
        return Component.translatable(
                "screen.automobility_autoradio.speaker.redstone",
                Component.translatable(draft.redstoneMode().translationKey()));
    }

    private String currentName() {
        // Surrounding whitespace is stripped. Before init, and while the box holds an invalid name
        // (which submit reports), the draft's name is used.
        if (nameBox == null) {
            return draft.displayName();
        }
        try {
            return SpeakerSettings.normalizeName(nameBox.getValue());
        } catch (IllegalArgumentException invalid) {
            return draft.displayName();
        }
    }

    /**
     * Returns the first station with that id, or -1 when none matches, including when the list is
     * empty.
     */
    private int findStationIndex(String id) {
        for (int index = 0; index < stations.size(); index++) {
            if (stations.get(index).id().equals(id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The slider value is clamped to 0..1, scaled by 56 and rounded. For example, 0.5 gives the
     * minimum plus 28, and 0.51 gives the minimum plus 29.
     */
    private static int radiusFromSlider(double value) {
        int span = 56;
        return SpeakerSettings.MIN_RADIUS_BLOCKS + (int) Math.round(Math.clamp(value, 0.0D, 1.0D) * span);
    }

    private void drawPanel(GuiGraphicsExtractor graphics) {
        RadioUiTheme.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, ACCENT);
    }

    /**
     * A 20-pixel-high slider whose value is always in 0..1. The label function builds its text
     * from the value, and the consumer is called when the player moves it.
     */
    private static final class SpeakerSlider extends AbstractSliderButton {
        private final DoubleFunction<Component> label;
        private final DoubleConsumer changed;

        SpeakerSlider(int x, int y, int width, double value, DoubleFunction<Component> label, DoubleConsumer changed) {
            super(x, y, width, 20, Component.empty(), Math.clamp(value, 0.0D, 1.0D));
            this.label = label;
            this.changed = changed;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(label.apply(value));
        }

        @Override
        protected void applyValue() {
            changed.accept(value);
        }

        /**
         * Sets the position from server data without calling applyValue, so syncing does not
         * rebuild the draft.
         */
        void syncValue(double value) {
            this.value = Math.clamp(value, 0.0D, 1.0D);
            updateMessage();
        }
    }
}
