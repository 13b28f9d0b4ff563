// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe matching its ingredients in any arrangement.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final List<Item> ingredients;

    public ShapelessRecipe(ItemStack result, List<Item> ingredients) {
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Matches exact items only, while the game's ingredients can each accept several items.
        List<Item> left = new ArrayList<>(ingredients);
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty() && !left.remove(stack.getItem())) {
                return false;
            }
        }
        return left.isEmpty();
    }
}
