// Stand-in for Minecraft's Inventory: 36 main slots, armour, off hand and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) {
            items[slot] = stack == null ? ItemStack.EMPTY : stack;
        }
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // A slot outside 0 to 8 is clamped here, whereas Minecraft throws
        // IllegalArgumentException.
        this.selected = Math.clamp(slot, 0, 8);
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public ItemStack getOffhand() {
        return items[SLOT_OFFHAND];
    }

    /** Adds the stack into matching stacks, then empty main slots; what is added leaves the given stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Matching stacks are filled in slot order 0 to 35 only, unlike Minecraft, which tries the
        // selected slot and the off hand first.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = items[i];
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items[i] = stack.copyWithCount(moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    /** Puts the stack into the inventory; whatever does not fit is dropped (lost in this stand-in). */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
    }

    public void replaceWith(Inventory other) {
        System.arraycopy(other.items, 0, items, 0, items.length);
        selected = other.selected;
    }

    public void clearContent() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }
}
