// Stand-in for the sibling mod b7_survival's HeavyAttackRules: the heavy-attack profile of a held item.
package com.ixnovik.survival.combat;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class HeavyAttackRules {
    private static final Map<Identifier, HeavyAttackProfile> PROFILES = new ConcurrentHashMap<>();

    private HeavyAttackRules() {}

    /** Gives an item a heavy attack (a plain setter for the stand-in game and tests); null removes it. */
    public static void define(Item item, HeavyAttackProfile profile) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        if (profile == null) PROFILES.remove(id);
        else PROFILES.put(id, profile);
    }

    public static void clear() {
        PROFILES.clear();
    }

    public static Optional<HeavyAttackProfile> resolve(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Optional.empty();
        return Optional.ofNullable(PROFILES.get(BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }

    public static boolean overridesNativeAirUse(ItemStack stack) {
        return resolve(stack).map(HeavyAttackProfile::overridesNativeAirUse).orElse(false);
    }
}
