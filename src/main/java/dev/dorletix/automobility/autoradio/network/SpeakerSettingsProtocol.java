package dev.dorletix.automobility.autoradio.network;

import java.util.Objects;

/** Pure compatibility policy for legacy snapshot writes and the correlated speaker result. */
public final class SpeakerSettingsProtocol {
  /**
   * Ten seconds, expressed in nanoseconds.
   */
  public static final long UPDATE_TIMEOUT_NANOS = 10_000_000_000L;
  /**
   * The same cap is used for validation and as the wire string limit in the refresh payload.
   */
  public static final int MAX_DIMENSION_ID_LENGTH = 160;
  private SpeakerSettingsProtocol() {}

  /**
   * Each path records which server replies it expects: a legacy snapshot, or a refresh plus a
   * result.
   */
  public enum UpdatePath {
    UNAVAILABLE(new ServerReplies(false, false, false)),
    LEGACY_V1(new ServerReplies(true, false, false)),
    V2(new ServerReplies(false, true, true));

    private final ServerReplies serverReplies;

    UpdatePath(ServerReplies serverReplies) {
      this.serverReplies = serverReplies;
    }

    public ServerReplies serverReplies() {
      return serverReplies;
    }
  }

  public enum SnapshotCompletion {
    NONE,
    SAVED,
    CONFLICT
  }

  /**
   * V2 is preferred whenever the server accepts it, even if legacy is also accepted.
   */
  public static UpdatePath chooseClientPath(
      boolean serverAcceptsLegacyV1, boolean serverAcceptsV2) {
    if (serverAcceptsV2) {
      return UpdatePath.V2;
    }
    if (serverAcceptsLegacyV1) {
      return UpdatePath.LEGACY_V1;
    }
    return UpdatePath.UNAVAILABLE;
  }

  /**
   * Decides how an authoritative server snapshot completes a pending legacy update; other paths
   * are never completed by a snapshot.
   */
  public static SnapshotCompletion snapshotCompletion(
      UpdatePath pendingPath, boolean authoritativeSettingsMatchSubmission) {
    if (pendingPath != UpdatePath.LEGACY_V1) {
      return SnapshotCompletion.NONE;
    }
    return authoritativeSettingsMatchSubmission
        ? SnapshotCompletion.SAVED
        : SnapshotCompletion.CONFLICT;
  }

  /** Only the V2 path completes from a result; legacy completion is snapshot-based. */
  public static boolean resultCompletesPending(UpdatePath pendingPath) {
    return pendingPath == UpdatePath.V2;
  }

  /**
   * Returns the next positive request id, restarting at 1 after Long.MAX_VALUE or a non-positive
   * previous value.
   */
  public static long nextPositiveRequestId(long previous) {
    // For example, 5 becomes 6, while Long.MAX_VALUE, 0 and -3 all become 1, so the id never
    // overflows to a negative value.
    return previous > 0L && previous != Long.MAX_VALUE ? previous + 1L : 1L;
  }

  /** Rejects non-positive request ids before they reach the wire. */
  public static long requireRequestId(long requestId) {
    if (requestId <= 0L) {
      throw new IllegalArgumentException("invalid speaker request id");
    }
    return requestId;
  }

  /**
   * Pairs a request-bearing result to its originating V2 refresh.
   */
  public static boolean responseMatchesPending(
      UpdatePath pendingPath, long pendingRequestId, long responseRequestId) {
    // Requiring pendingRequestId > 0 keeps an unset id of 0 from matching a response.
    return pendingPath == UpdatePath.V2
        && pendingRequestId > 0L
        && responseRequestId == pendingRequestId;
  }

  /**
   * Accepts only a normalized namespaced location suitable for a bounded dimension key.
   */
  public static String requireDimensionId(String dimensionId) {
    String value = Objects.requireNonNull(dimensionId, "dimensionId").strip();
    // The value must be lowercase namespace:path, such as "minecraft:the_nether", with no
    // surrounding whitespace and at most 160 characters.
    if (value.isEmpty()
        || value.length() > MAX_DIMENSION_ID_LENGTH
        || value.codePoints().anyMatch(Character::isISOControl)
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid speaker dimension id");
    }
    return value;
  }

  public static boolean updateTimedOut(long startedNanos, long nowNanos) {
    // Comparing the difference rather than the raw values stays correct if the nanosecond counter
    // overflows between the two readings.
    return nowNanos - startedNanos >= UPDATE_TIMEOUT_NANOS;
  }

  public record ServerReplies(boolean legacySnapshot, boolean refresh, boolean result) {}
}
