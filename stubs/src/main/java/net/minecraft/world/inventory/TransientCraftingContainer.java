// Stand-in for Minecraft's TransientCraftingContainer: a plain crafting grid.
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final int width;
    private final int height;
    private final ItemStack[] items;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.width = width;
        this.height = height;
        this.items = new ItemStack[width * height];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The menu argument is ignored; the game's grid tells its menu that the slots changed
        // after each set.
        items[slot] = stack;
    }
}
