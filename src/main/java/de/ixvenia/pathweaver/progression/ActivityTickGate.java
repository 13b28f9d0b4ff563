/*
 * Keeps, per player, the server object and tick of the last call, so first returns true once per
 * player per tick. Another server instance counts as new even at the same tick.
 */
package de.ixvenia.pathweaver.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ActivityTickGate {
    private final Map<UUID, Stamp> observed = new HashMap<>();

    boolean first(Object server, UUID playerId, int currentTick) {
        Stamp previous = observed.put(playerId, new Stamp(server, currentTick));
        return previous == null || previous.server() != server || previous.tick() != currentTick;
    }

    void clear() {
        observed.clear();
    }

    private record Stamp(Object server, int tick) {}
}
