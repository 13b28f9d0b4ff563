/*
 * Pure decision helpers for the tree-purchase handler, plus a per-player rate gate. The helpers
 * take plain booleans and ints rather than game objects.
 */
package de.ixvenia.pathweaver.network;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

final class TreePurchaseAdmission {
    /**
     * That is 250 ms, so a player is accepted at most four times per second.
     */
    static final long MIN_INTERVAL_NANOS = 250_000_000L;

    private TreePurchaseAdmission() {
    }

    static Optional<PurchaseTreeResultPayload.Code> player(
            boolean sameServerThread,
            boolean listedPlayer,
            boolean spectator) {
        return sameServerThread && listedPlayer && !spectator
                ? Optional.empty()
                : Optional.of(PurchaseTreeResultPayload.Code.UNAVAILABLE);
    }

    static boolean menu(boolean progressionMenu, int serverId, int payloadId) {
        // A negative payload id never matches.
        return progressionMenu && payloadId >= 0 && serverId == payloadId;
    }

    static boolean elapsed(long previous, long now) {
        // Uses the difference rather than comparing timestamps directly, as System.nanoTime values
        // require. For example, previous 0 and now 249,999,999 give false.
        return now - previous >= MIN_INTERVAL_NANOS;
    }

    static final class RateGate {
        /**
         * Entries are scanned linearly and hold players only weakly, so a player that is no longer
         * referenced is pruned during a later scan.
         */
        private final List<Entry> entries = new ArrayList<>();

        /**
         * A player's first request is always accepted. A rejected request does not update the
         * stored time, so spacing counts from the last accepted request. An early return can leave
         * cleared entries later in the list until a future scan reaches them.
         */
        boolean acquire(Object player, long now) {
            Objects.requireNonNull(player);
            var iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                Object candidate = entry.identity.get();
                if (candidate == null) {
                    iterator.remove();
                } else if (candidate == player) {
                    if (!elapsed(entry.last, now)) {
                        return false;
                    }
                    entry.last = now;
                    return true;
                }
            }
            entries.add(new Entry(player, now));
            return true;
        }

        private static final class Entry {
            final WeakReference<Object> identity;
            long last;

            Entry(Object identity, long last) {
                this.identity = new WeakReference<>(identity);
                this.last = last;
            }
        }
    }
}
