// Stand-in for Minecraft's CraftingContainer: the crafting grid's items.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();

    default CraftingInput asCraftInput() {
        java.util.List<ItemStack> items = new java.util.ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) {
            items.add(getItem(i));
        }
        return CraftingInput.of(getWidth(), getHeight(), items);
    }
}
