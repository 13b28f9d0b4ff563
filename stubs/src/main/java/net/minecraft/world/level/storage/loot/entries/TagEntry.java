// Stand-in for Minecraft's TagEntry: a loot-pool entry that yields the items of a tag.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;

public class TagEntry {
    private final HolderSet<Item> tag;

    public TagEntry(HolderSet<Item> tag) {
        this.tag = tag;
    }
}
