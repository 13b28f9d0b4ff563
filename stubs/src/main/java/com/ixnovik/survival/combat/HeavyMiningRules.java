// Stand-in for the sibling mod b7_survival's HeavyMiningRules: which tools make a targeted block a heavy-mining target.
package com.ixnovik.survival.combat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class HeavyMiningRules {
    private static final Set<Identifier> TOOLS = ConcurrentHashMap.newKeySet();

    private HeavyMiningRules() {}

    /** Makes an item a heavy-mining tool (a plain setter for the stand-in game and tests). */
    public static void defineTool(Item item) {
        TOOLS.add(BuiltInRegistries.ITEM.getKey(item));
    }

    public static void clear() {
        TOOLS.clear();
    }

    /** A block under the crosshair is managed when a living player aims at it with a heavy-mining tool. */
    public static boolean managedBlock(Player player, BlockHitResult target, ItemStack stack) {
        return player != null && target != null && target.getType() == HitResult.Type.BLOCK
                && stack != null && !stack.isEmpty()
                && TOOLS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
