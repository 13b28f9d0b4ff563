/*
 * Exposes the HolderSet a TagEntry draws from, so VehicleMagazineTagMixin can read its tag key and
 * members.
 */
package com.ixnovik.survival.mixin;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.entries.TagEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lesezugriff auf den Tag eines Tag-Loot-Eintrags. */
@Mixin(TagEntry.class)
public interface VehicleMagazineTagAccessor {
    @Accessor("tag")
    HolderSet<Item> dtc$tag();
}
