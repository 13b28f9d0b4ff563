/*
 * Holds a single-use ticket weakly tied to four objects and a tick number. claim succeeds at most
 * once, and only when the same four objects, compared by identity, and the same tick are
 * presented.
 */
package de.ixvenia.pathweaver.progression;

/** One-shot claim bound to the identities and tick it was created with. */
final class CharacterMissionAdoption {
    /**
     * Once a referent is collected, get() returns null and claim can no longer match.
     */
    private final java.lang.ref.WeakReference<Object> player;
    private final java.lang.ref.WeakReference<Object> connection;
    private final java.lang.ref.WeakReference<Object> level;
    private final java.lang.ref.WeakReference<Object> storage;
    private final int tick;
    private boolean consumed;

    CharacterMissionAdoption(Object player, Object connection, Object level, Object storage, int tick) {
        this.player = new java.lang.ref.WeakReference<>(java.util.Objects.requireNonNull(player));
        this.connection = new java.lang.ref.WeakReference<>(java.util.Objects.requireNonNull(connection));
        this.level = new java.lang.ref.WeakReference<>(java.util.Objects.requireNonNull(level));
        this.storage = new java.lang.ref.WeakReference<>(java.util.Objects.requireNonNull(storage));
        this.tick = tick;
    }

    /**
     * The first call uses up the ticket whether or not it matches, so a mismatched attempt also
     * spends it.
     */
    boolean claim(Object player, Object connection, Object level, Object storage, int tick) {
        if (consumed) return false;
        consumed = true;
        return player != null && connection != null && level != null && storage != null
            && this.player.get() == player && this.connection.get() == connection
            && this.level.get() == level && this.storage.get() == storage && this.tick == tick;
    }
}
