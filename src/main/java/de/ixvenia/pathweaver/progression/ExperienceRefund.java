/*
 * Lets code on the current thread check whether a grant is running as an experience refund for a
 * given player. run marks the player in a thread-local for the duration of the grant, and active
 * answers the question for a given id.
 */
package de.ixvenia.pathweaver.progression;

import java.util.Objects;
import java.util.UUID;

/** Marks the current thread as refunding experience to one player while a grant runs. */
public final class ExperienceRefund {
    private static final ThreadLocal<UUID> REFUNDING_PLAYER = new ThreadLocal<>();

    private ExperienceRefund() {
    }

    public static boolean active(UUID playerId) {
        // The id must not be null, because equals is called on it; the result is true only inside
        // run for the same id on this thread.
        return playerId.equals(REFUNDING_PLAYER.get());
    }

    public static void run(UUID playerId, Runnable grant) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(grant, "grant");
        // The previous value is saved so that nested runs restore the outer player afterwards.
        // When there was none, the entry is removed, so no value is left on the thread.
        UUID previous = REFUNDING_PLAYER.get();
        REFUNDING_PLAYER.set(playerId);
        try {
            grant.run();
        } finally {
            if (previous == null) {
                REFUNDING_PLAYER.remove();
            } else {
                REFUNDING_PLAYER.set(previous);
            }
        }
    }
}
