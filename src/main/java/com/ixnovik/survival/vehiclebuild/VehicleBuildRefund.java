/*
 * Refunds iron when a player crafts a vehicle-build item. Each crafted event is filtered to live,
 * non-creative server players crafting from a grid. The grid is then matched again against the
 * crafting recipes, and the player's vehicle-service rank and ANTRIEB knowledge are checked.
 * Per-ingredient nugget values are summed and paid out as ingots and nuggets. Everything before
 * the payout runs inside one try, so any runtime failure skips the refund.
 */
package com.ixnovik.survival.vehiclebuild;

import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "b7_skills")
public final class VehicleBuildRefund {
	private VehicleBuildRefund() {}

	@SubscribeEvent
	public static void crafted(PlayerEvent.ItemCraftedEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getInventory() instanceof CraftingContainer grid)) return;
		ItemStack output = event.getCrafting();
		if (output.isEmpty()) return;
		Identifier result = BuiltInRegistries.ITEM.getKey(output.getItem());
		String resultId = result.toString();
		if (VehicleBuildRules.gate(resultId) == null) return;
		ServerLevel level = player.level();
		MinecraftServer server = level.getServer();
		// Recipe lookup and inventory changes run only on the server thread. Creative players,
		// dead players and spectators receive nothing.
		if (!server.isSameThread() || player.getAbilities().instabuild || !player.isAlive() || player.isSpectator()) return;

		int refunded;
		try {
			CraftingInput input = grid.asCraftInput();
			Optional<? extends RecipeHolder<?>> currentRecipe = server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
			// The matched recipe's id must be the same string as the output item's id, so a recipe
			// with a different id that yields the same item gives no refund.
			if (currentRecipe.isEmpty() || !currentRecipe.get().id().identifier().toString().equals(resultId)) return;
			// A player with no rank snapshot counts as rank 0.
			int vehicleRank = CharacterProgressionApi.skillRanksSnapshot(server, player.getUUID())
					.map(ranks -> ranks.rank(CharacterSkillRanks.Role.VEHICLE_SERVICE)).orElse(0);
			if (!VehicleBuildRules.eligible(resultId, vehicleRank, KnowledgeService.data(player).points(KnowledgeSeries.ANTRIEB))) return;

			int total = 0;
			for (int slot = 0; slot < grid.getContainerSize(); slot++) {
				ItemStack ingredient = grid.getItem(slot);
				// Each non-empty slot adds its item's nugget value once, whatever the stack count.
				if (!ingredient.isEmpty()) total += VehicleBuildRules.nuggets(BuiltInRegistries.ITEM.getKey(ingredient.getItem()).toString());
			}
			refunded = VehicleBuildRules.refundNuggets(total);
		} catch (RuntimeException ignored) {
			return;
		}
		// Whole ingots are paid first and the remainder as nuggets; for example, 20 nuggets pay
		// out as 2 ingots and 2 nuggets.
		give(player, Items.IRON_INGOT, refunded / 9);
		give(player, Items.IRON_NUGGET, refunded % 9);
	}

	private static void give(ServerPlayer player, Item item, int count) {
		// A zero count is skipped, so no empty stack is ever placed.
		if (count > 0) player.getInventory().placeItemBackInInventory(new ItemStack(item, count), Prediction.SERVER_ONLY);
	}
}
