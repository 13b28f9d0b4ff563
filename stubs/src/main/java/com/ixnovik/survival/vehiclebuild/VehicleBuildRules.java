// Stand-in for the sibling mod b7_survival's VehicleBuildRules: which items are vehicle builds, their gates, and the iron refund.
package com.ixnovik.survival.vehiclebuild;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VehicleBuildRules {
    /** Share of the iron in a build's ingredients that is paid back. */
    public static final int REFUND_PERCENT = 50;

    /** The requirements for a refund on one vehicle-build item. */
    public record Gate(String itemId, int minVehicleRank, int minAntriebPoints) {}

    private static final Map<String, Gate> GATES = new ConcurrentHashMap<>();
    /** Iron content in nuggets per item id. */
    private static final Map<String, Integer> NUGGETS = new ConcurrentHashMap<>(Map.of(
            "minecraft:iron_nugget", 1,
            "minecraft:iron_ingot", 9,
            "minecraft:iron_block", 81));

    private VehicleBuildRules() {}

    /** Makes an item a vehicle build (a plain setter for the stand-in game and tests). */
    public static void define(String itemId, int minVehicleRank, int minAntriebPoints) {
        GATES.put(itemId, new Gate(itemId, minVehicleRank, minAntriebPoints));
    }

    public static void clear() {
        GATES.clear();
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
        return total <= 0 ? 0 : total * REFUND_PERCENT / 100;
    }
}
