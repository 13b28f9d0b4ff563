// Stand-in for the sibling mod b7_survival's VehicleBuildRules: which items are vehicle builds, their gates, and the iron refund.
package com.ixnovik.survival.vehiclebuild;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VehicleBuildRules {
    /** A third of the iron in a build's ingredients is paid back. */
    public static final int REFUND_DIVISOR = 3;

    /** The requirements for a refund on one vehicle-build item. */
    public record Gate(String itemId, int minVehicleRank, int minAntriebPoints) {}

    /**
     * b7_survival's vehicle builds: frames, handlebars and seats of the bicycle and motorcycle from
     * VEHICLE_SERVICE rank 3 with ANTRIEB 45, the pickup's chassis and body from rank 4 with ANTRIEB 70.
     */
    public static final List<Gate> PARTS = List.of(
            part("bicycle_frame", 3, 45), part("bicycle_handlebar", 3, 45), part("bicycle_seat", 3, 45),
            part("motorcycle_frame", 3, 45), part("motorcycle_handlebar", 3, 45), part("motorcycle_seat", 3, 45),
            part("pickup_chassis", 4, 70), part("pickup_body", 4, 70));

    private static final Map<String, Gate> GATES = new ConcurrentHashMap<>();
    /** Iron content in nuggets per item id. */
    private static final Map<String, Integer> NUGGETS = new ConcurrentHashMap<>(Map.of(
            "minecraft:iron_nugget", 1,
            "minecraft:iron_ingot", 9,
            "minecraft:iron_block", 81));

    static {
        clear();
    }

    private VehicleBuildRules() {}

    /** Makes an item a vehicle build (a plain setter for the stand-in game and tests). */
    public static void define(String itemId, int minVehicleRank, int minAntriebPoints) {
        GATES.put(itemId, new Gate(itemId, minVehicleRank, minAntriebPoints));
    }

    /** Back to b7_survival's own builds. */
    public static void clear() {
        GATES.clear();
        PARTS.forEach(gate -> GATES.put(gate.itemId(), gate));
    }

    private static Gate part(String name, int minVehicleRank, int minAntriebPoints) {
        return new Gate("b7_survival:" + name, minVehicleRank, minAntriebPoints);
    }

    /** The gate of a vehicle-build item, null for every other item. */
    public static Gate gate(String itemId) {
        return itemId == null ? null : GATES.get(itemId);
    }

    public static boolean eligible(String itemId, int vehicleRank, int antriebPoints) {
        Gate gate = gate(itemId);
        return gate != null && vehicleRank >= gate.minVehicleRank() && antriebPoints >= gate.minAntriebPoints();
    }

    /** Iron content of one item in nuggets; 0 for items without iron. */
    public static int nuggets(String itemId) {
        return itemId == null ? 0 : NUGGETS.getOrDefault(itemId, 0);
    }

    /** Nuggets paid back for a build holding the given iron; rounded down. */
    public static int refundNuggets(int total) {
        return total <= 0 ? 0 : total / REFUND_DIVISOR;
    }
}
