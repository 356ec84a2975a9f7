/*
 * Decides whether shared custom audio from the current multiplayer server may play, asking the
 * player at most once per pending request. beginServerSession captures the server identity and
 * availability. request() then checks a per-session policy first and falls back to the persisted
 * store. It runs the callback at once on ALLOW, drops it on DENY, and otherwise parks it in a
 * pending request. tick() turns the queued request into the active one and opens
 * SharedAudioConsentScreen; that screen settles it through decide() or cancel(), which notify the
 * permission listener and run or drop the waiting callbacks. Store writes run on one daemon worker
 * thread, and setCurrentServerPolicy hands its in-memory update back through client.execute.
 */
package dev.dorletix.automobility.autoradio.client;

import dev.dorletix.automobility.autoradio.sharing.SharedAudioConsentStore;
import dev.dorletix.automobility.autoradio.sharing.SharedTrackDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Runtime mediation between server-scoped audio sharing and manual playback.
 *
 * <p>The persisted permission is keyed by a hashed server identity.
 * A single-player world maps to one local identity.</p>
 */
public final class SharedAudioConsentManager implements AutoCloseable {
    private final SharedAudioConsentStore store;
    private final Logger logger;
    private final ExecutorService persistenceWorker;
    /**
     * In-memory answers for this session, keyed by hashed server key. They are checked before the
     * store and cleared by resetSession.
     */
    private final Map<String, SharedAudioConsentStore.Policy> sessionPolicies = new HashMap<>();

    /**
     * A no-op default lets the listener be called without a null check.
     */
    private Consumer<Boolean> playbackPermissionListener = ignored -> {
    };
    private ServerIdentity currentServer;
    private boolean sharedAudioAvailable;
    /**
     * At most one waiting request and one on screen. Each gathers every callback for its server.
     */
    private PendingRequest queued;
    private PendingRequest active;

    public SharedAudioConsentManager(Path configRoot, Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.store = new SharedAudioConsentStore(configRoot);
        try {
            // A failed load is only logged, and the manager continues with whatever the store
            // holds.
            store.load();
        } catch (IOException failure) {
            logger.warn("Could not load shared-radio consent settings; Custom audio will ask again", failure);
        }
        // A single thread keeps writes in submission order, and the daemon flag keeps the thread
        // from holding the JVM open.
        this.persistenceWorker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Automobility Autoradio consent settings");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void beginServerSession(Minecraft client, boolean sharedAudioAvailable) {
        Objects.requireNonNull(client, "client");
        // A single-player world never counts as having shared audio available.
        beginServerSession(ServerIdentity.current(client), sharedAudioAvailable && !client.isLocalServer());
    }

    void beginServerSession(ServerIdentity server, boolean sharedAudioAvailable) {
        // Resets first, so queued callbacks and session answers from the previous server never
        // carry over.
        resetSession();
        this.currentServer = Objects.requireNonNull(server, "server");
        this.sharedAudioAvailable = sharedAudioAvailable;
    }

    public SharedAudioConsentStore.Policy currentServerPolicy(Minecraft client) {
        Objects.requireNonNull(client, "client");
        return store.policy(ServerIdentity.current(client).key());
    }

    public boolean sharingAvailable(Minecraft client) {
        Objects.requireNonNull(client, "client");
        ServerIdentity server = ServerIdentity.current(client);
        // Reports true only while the identity computed now matches the one captured at session
        // start.
        return !client.isLocalServer()
                && sharedAudioAvailable
                && currentServer != null
                && currentServer.key().equals(server.key());
    }

    public CompletableFuture<Void> setCurrentServerPolicy(
            Minecraft client,
            SharedAudioConsentStore.Policy policy) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(policy, "policy");
        ServerIdentity server = ServerIdentity.current(client);
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The write happens off the calling thread. A failure completes the future exceptionally
        // and skips both the session update and the listener.
        persistenceWorker.execute(() -> {
            try {
                store.set(server.key(), policy);
            } catch (IOException failure) {
                result.completeExceptionally(failure);
                return;
            }
            client.execute(() -> {
                // Any stored policy other than ALLOW is held as DENY for the rest of the session.
                SharedAudioConsentStore.Policy sessionPolicy = policy == SharedAudioConsentStore.Policy.ALLOW
                        ? SharedAudioConsentStore.Policy.ALLOW
                        : SharedAudioConsentStore.Policy.DENY;
                sessionPolicies.put(server.key(), sessionPolicy);
                // The listener fires only if the player is still on the same server when the write
                // finishes.
                if (ServerIdentity.current(client).key().equals(server.key())) {
                    playbackPermissionListener.accept(sessionPolicy == SharedAudioConsentStore.Policy.ALLOW);
                }
                result.complete(null);
            });
        });
        return result;
    }

    public void setPlaybackPermissionListener(Consumer<Boolean> listener) {
        this.playbackPermissionListener = Objects.requireNonNull(listener, "listener");
    }

    /**
     * The descriptor is only null-checked; the outcome depends on the server alone.
     */
    public void request(Minecraft client, SharedTrackDescriptor descriptor, Runnable onAllowed) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(onAllowed, "onAllowed");
        ServerIdentity server = ServerIdentity.current(client);
        request(server, onAllowed);
    }

    void request(ServerIdentity server, Runnable onAllowed) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(onAllowed, "onAllowed");
        // Requests are silently dropped when sharing is unavailable or come from a server other
        // than the session's.
        if (!sharedAudioAvailable || currentServer == null || !currentServer.key().equals(server.key())) {
            return;
        }
        // A session answer overrides the store. For example, after a cancel the session DENY wins
        // even when the store holds no answer.
        SharedAudioConsentStore.Policy policy = sessionPolicies.getOrDefault(server.key(), store.policy(server.key()));
        if (policy == SharedAudioConsentStore.Policy.ALLOW) {
            onAllowed.run();
            return;
        }
        if (policy == SharedAudioConsentStore.Policy.DENY) {
            return;
        }
        // Repeat requests join the pending one, so a single dialog answers all of them, and
        // callbacks run in arrival order.
        if (active != null && active.server().key().equals(server.key())) {
            active.callbacks().add(onAllowed);
            return;
        }
        if (queued != null && queued.server().key().equals(server.key())) {
            queued.callbacks().add(onAllowed);
            return;
        }
        // The list must be mutable, because later requests add to it.
        queued = new PendingRequest(server, new ArrayList<>(List.of(onAllowed)));
    }

    /**
     * Shows the consent screen for the queued request once no request is
     * active and no other screen is open.
     */
    public void tick(Minecraft client) {
        // Waits until no request is on screen and no other screen is open, so the dialog never
        // replaces another screen.
        if (active != null || MinecraftScreenCompat.screen(client) != null || queued == null) {
            return;
        }
        active = queued;
        queued = null;
        MinecraftScreenCompat.setScreen(client, new SharedAudioConsentScreen(this, active));
    }

    void decide(PendingRequest request, Decision decision) {
        // The reference check ignores a screen whose request was already settled or dropped by
        // resetSession.
        if (request != active) {
            return;
        }
        active = null;
        // Only ALLOW_ALWAYS allows. Either answer is stored for the session and persisted.
        boolean allowed = decision == Decision.ALLOW_ALWAYS;
        if (allowed) {
            sessionPolicies.put(request.server().key(), SharedAudioConsentStore.Policy.ALLOW);
            persist(request.server().key(), SharedAudioConsentStore.Policy.ALLOW);
        } else {
            sessionPolicies.put(request.server().key(), SharedAudioConsentStore.Policy.DENY);
            persist(request.server().key(), SharedAudioConsentStore.Policy.DENY);
        }
        playbackPermissionListener.accept(allowed);
        if (allowed) {
            request.callbacks().forEach(Runnable::run);
        }
        // A queued request for the same server takes this answer instead of opening a second
        // dialog.
        resolveQueued(request.server().key(), allowed);
    }

    void cancel(PendingRequest request) {
        if (request != active) {
            return;
        }
        active = null;
        // Dismissing denies for this session only; nothing is persisted, so a stored answer is
        // unchanged.
        sessionPolicies.put(request.server().key(), SharedAudioConsentStore.Policy.DENY);
        playbackPermissionListener.accept(false);
        resolveQueued(request.server().key(), false);
    }

    public void resetSession() {
        active = null;
        queued = null;
        sessionPolicies.clear();
        currentServer = null;
        sharedAudioAvailable = false;
    }

    boolean hasPendingRequest() {
        return queued != null || active != null;
    }

    private void resolveQueued(String serverKey, boolean allowed) {
        PendingRequest waiting = queued;
        // A queued request for another server stays queued for the next tick.
        if (waiting == null || !waiting.server().key().equals(serverKey)) {
            return;
        }
        queued = null;
        if (allowed) {
            waiting.callbacks().forEach(Runnable::run);
        }
    }

    private void persist(String serverKey, SharedAudioConsentStore.Policy policy) {
        persistenceWorker.execute(() -> {
            try {
                store.set(serverKey, policy);
            } catch (IOException failure) {
                logger.warn("Could not save shared-radio consent setting", failure);
            }
        });
    }

    @Override
    public void close() {
        resetSession();
        // shutdown lets already-submitted writes finish while accepting no new ones.
        persistenceWorker.shutdown();
    }

    enum Decision {
        ALLOW_ALWAYS,
        DENY_ALWAYS
    }

    record PendingRequest(ServerIdentity server, List<Runnable> callbacks) {
    }

    /**
     * The key is the SHA-256 hex of a raw identity string; displayName is what the consent screen
     * shows.
     */
    record ServerIdentity(String key, String displayName) {
        static ServerIdentity current(Minecraft client) {
            String raw;
            String display;
            if (client.isLocalServer()) {
                raw = "integrated-server";
                display = "Singleplayer";
            } else if (client.getCurrentServer() != null) {
                // The address is trimmed and lower-cased, so case and whitespace variants hash to
                // the same key.
                raw = "remote:" + client.getCurrentServer().ip.strip().toLowerCase(Locale.ROOT);
                display = client.getCurrentServer().name.strip();
                if (display.isEmpty()) {
                    display = "Multiplayer server";
                }
            } else {
                // With neither a local server nor server data, every such session shares one
                // identity.
                raw = "unknown-server";
                display = "Multiplayer server";
            }
            return new ServerIdentity(sha256(raw), display);
        }

        private static String sha256(String value) {
            try {
                return HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256")
                                .digest(value.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException("SHA-256 unavailable", impossible);
            }
        }
    }
}
