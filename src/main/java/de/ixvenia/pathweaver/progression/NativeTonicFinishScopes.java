/*
 * Tracks nested scopes per key, compared by identity rather than equals, as a stack of tickets
 * linked through their parent. enter pushes a ticket, leave pops it only when it is the current
 * top, and canComplete is true only for an outermost ticket under which nothing was ever entered.
 */
package de.ixvenia.pathweaver.progression;

import java.util.IdentityHashMap;
import java.util.Objects;

final class NativeTonicFinishScopes<T> {
    private final IdentityHashMap<T, Ticket<T>> current = new IdentityHashMap<>();

    Ticket<T> enter(T key) {
        Objects.requireNonNull(key);
        Ticket<T> parent = current.get(key);
        if (parent != null) {
            // The flag is never reset, so after a nested scope has been entered the outer ticket
            // can never complete, even once the inner one has left.
            parent.nested = true;
        }
        Ticket<T> ticket = new Ticket<>(key, parent);
        current.put(key, ticket);
        return ticket;
    }

    Ticket<T> current(T key) {
        return current.get(key);
    }

    boolean isCurrent(T key, Ticket<T> ticket) {
        return ticket != null && !ticket.closed && ticket.identity == key && current.get(key) == ticket;
    }

    boolean canComplete(T key, Ticket<T> ticket) {
        return isCurrent(key, ticket) && !ticket.nested && ticket.parent == null;
    }

    boolean leave(T key, Ticket<T> ticket) {
        // Leaving out of order, twice, or with a ticket for another key is refused and changes
        // nothing.
        if (!isCurrent(key, ticket)) {
            return false;
        }
        ticket.closed = true;
        if (ticket.parent == null) {
            current.remove(key);
        } else {
            current.put(key, ticket.parent);
        }
        return true;
    }

    void clear() {
        current.clear();
    }

    static final class Ticket<T> {
        private final T identity;
        private final Ticket<T> parent;
        private boolean nested;
        private boolean closed;

        private Ticket(T identity, Ticket<T> parent) {
            this.identity = identity;
            this.parent = parent;
        }
    }
}
