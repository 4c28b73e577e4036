package com.pelrovio.admin_rest;

import java.util.Collection;

/**
 * Reader presence and connect-timing policy. Pure and free of Android types
 * (device fingerprints are strings, timestamps are passed in) so the decisions
 * can be unit-tested on the JVM.
 */
public final class ReaderLiveness {

    /** Collect silence threshold, in milliseconds. */
    public static final long COLLECT_SILENCE_MS = 45_000L;

    /**
     * Minimum age of a search that the user cannot see before
     * {@link #shouldFlagSilentCancel} flags it.
     */
    public static final long SILENT_CANCEL_MIN_MS = 60_000L;

    /**
     * Time after an open starts before {@link #openVerdict} may retry, and the
     * number of retries allowed before it gives up.
     */
    public static final long OPEN_HANDSHAKE_RETRY_MS = 6_000L;
    public static final int OPEN_HANDSHAKE_MAX_RETRIES = 10;

    /**
     * Liveness of the owner's USB session key against the currently enumerated
     * session keys. SKIP when the reader is not USB or no keys are available.
     */
    public enum SessionVerdict { SKIP, ALIVE, GONE, REENUMERATED }

    /**
     * Checks run in order: a non-USB type, a missing owner key or a null key collection all give
     * SKIP before membership is tested, so an empty owner key is never looked up.
     */
    public static SessionVerdict sessionVerdict(String readerType, String ownerSessionKey,
            Collection<String> currentSessionKeys) {
        if (!isUsbReaderType(readerType)) return SessionVerdict.SKIP;
        if (ownerSessionKey == null || ownerSessionKey.isEmpty()) return SessionVerdict.SKIP;
        if (currentSessionKeys == null) return SessionVerdict.SKIP;
        // Membership is by equals, so keys must be built the same way as deviceKey builds them; a
        // key differing only by a null versus empty serial still matches.
        if (currentSessionKeys.contains(ownerSessionKey)) return SessionVerdict.ALIVE;
        // Owner key missing: nothing enumerated means unplugged, other keys
        // present means the device came back under a different identity.
        return currentSessionKeys.isEmpty() ? SessionVerdict.GONE : SessionVerdict.REENUMERATED;
    }

    /** True for verdicts that must close the port / drop the owner. */
    public static boolean isDead(SessionVerdict verdict) {
        // SKIP and ALIVE both count as not dead, so a caller that cannot enumerate keys keeps the
        // owner.
        return verdict == SessionVerdict.GONE || verdict == SessionVerdict.REENUMERATED;
    }

    public enum CollectVerdict { ALIVE, SILENT }

    /** True for the Moby USB reader type, ignoring surrounding whitespace. */
    public static boolean isUsbReaderType(String readerType) {
        // Trimming lets " 10 " match; a null type stays null and never equals a constant, so it is
        // not USB.
        String t = readerType == null ? null : readerType.trim();
        return READER_TYPE_MOBY_USB.equals(t);
    }

    /** True for the Moby Bluetooth or Moby USB reader types, ignoring surrounding whitespace. */
    public static boolean isMobyReaderType(String readerType) {
        String t = readerType == null ? null : readerType.trim();
        return READER_TYPE_MOBY_BT.equals(t)
                || READER_TYPE_MOBY_USB.equals(t);
    }

    /**
     * Whether the clientId blocks a Moby search: USB readers are never blocked;
     * otherwise a missing clientId or one without a "-" separated suffix blocks.
     */
    public static boolean clientIdBlocksMobySearch(String readerType, String clientId) {
        if (isUsbReaderType(readerType)) return false;
        if (clientId == null) return true;
        // split drops trailing empty strings, so "abc-" yields one part and still blocks, while
        // "-abc" yields two and does not.
        String[] parts = clientId.split("-");
        return parts.length <= 1;
    }

    /**
     * Identity of one enumerated USB device as vendorId:productId:serialNumber;
     * a null serial gives an empty last segment.
     */
    public static String deviceKey(int vendorId, int productId, String serialNumber) {
        // Example: vendor 9969, product 22192, serial null gives "9969:22192:".
        return vendorId + ":" + productId + ":" + (serialNumber == null ? "" : serialNumber);
    }

    /**
     * Session key to bind a record to: the only key when exactly one non-empty
     * key is present, otherwise null.
     */
    public static String sessionKeyToRecord(Collection<String> rawSessionKeys) {
        // Two or more keys are ambiguous and return null, as do an empty collection and a single
        // null or empty key.
        if (rawSessionKeys != null && rawSessionKeys.size() == 1) {
            String only = rawSessionKeys.iterator().next();
            if (only != null && !only.isEmpty()) return only;
        }
        return null;
    }

    /**
     * Collect-liveness policy: exempt owners and the never-collected case are
     * ALIVE; otherwise SILENT once silenceMs have passed since lastCollectAtMs.
     */
    public static CollectVerdict collectVerdict(boolean moby5500CollectExempt,
                                                long lastCollectAtMs,
                                                long nowMs,
                                                long silenceMs) {
        if (moby5500CollectExempt) return CollectVerdict.ALIVE;
        // A zero or negative timestamp means no collect has been recorded yet and is never treated
        // as silent.
        if (lastCollectAtMs <= 0) return CollectVerdict.ALIVE;
        // Strict less-than: at exactly silenceMs after the last collect the verdict is already
        // SILENT. With 45000 ms, a collect at 10000 and now at 55000 gives SILENT.
        if (nowMs - lastCollectAtMs < silenceMs) return CollectVerdict.ALIVE;
        return CollectVerdict.SILENT;
    }

    public enum OpenVerdict { WAIT, RETRY, GIVE_UP }

    /**
     * Initial-open handshake retry. Non-USB readers, opens not yet started or
     * younger than {@link #OPEN_HANDSHAKE_RETRY_MS}, and devices missing from
     * enumeration WAIT; otherwise RETRY until {@link #OPEN_HANDSHAKE_MAX_RETRIES}
     * retries are used, then GIVE_UP.
     */
    public static OpenVerdict openVerdict(String readerType,
                                          boolean usbPresentInEnumeration,
                                          long openStartedAtMs, long nowMs,
                                          int handshakeRetriesUsed) {
        // An unset start time of zero or less waits instead of retrying immediately.
        if (!isUsbReaderType(readerType) || openStartedAtMs <= 0) return OpenVerdict.WAIT;
        if (nowMs - openStartedAtMs < OPEN_HANDSHAKE_RETRY_MS) return OpenVerdict.WAIT;
        // Presence is checked after the age test, so a device absent from enumeration keeps
        // waiting and uses up no retries.
        if (!usbPresentInEnumeration) return OpenVerdict.WAIT;
        // With a maximum of 10, retries used 0 to 9 give RETRY and the tenth used gives GIVE_UP;
        // counting retries is left to the caller.
        if (handshakeRetriesUsed >= OPEN_HANDSHAKE_MAX_RETRIES) return OpenVerdict.GIVE_UP;
        return OpenVerdict.RETRY;
    }

    /** True when the vendor and product ids are those of the Moby 5500 USB reader. */
    public static boolean isMobyUsbDevice(int vendorId, int productId) {
        return vendorId == MOBY5500_VENDOR_ID && productId == MOBY5500_PRODUCT_ID;
    }

    /**
     * Flags a search that is running, not visible to the user, and has been
     * going for at least {@link #SILENT_CANCEL_MIN_MS}.
     */
    public static boolean shouldFlagSilentCancel(boolean cashierSearching,
                                                 boolean userVisible,
                                                 long searchStartedMs,
                                                 long nowMs) {
        if (!cashierSearching) return false;
        if (userVisible) return false;
        if (searchStartedMs <= 0) return false;
        // The check is inclusive: exactly 60000 ms after the start is flagged.
        return nowMs - searchStartedMs >= SILENT_CANCEL_MIN_MS;
    }

    public static final int MOBY5500_VENDOR_ID = 9969;
    public static final int MOBY5500_PRODUCT_ID = 22192;

    /**
     * Reader types are compared as numeric strings, not ints.
     */
    private static final String READER_TYPE_MOBY_BT = "9";
    private static final String READER_TYPE_MOBY_USB = "10";

    private ReaderLiveness() {
    }
}
