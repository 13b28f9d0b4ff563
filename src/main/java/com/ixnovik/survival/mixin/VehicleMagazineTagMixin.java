/*
 * Wraps addExpandedEntries inside expandRaw. For an entry whose class is exactly TagEntry and
 * whose holder set has a tag key, it swaps the output consumer for one that passes each emitted
 * entry, with the tag, the next holder of the set and the loot context, to
 * PublicationLootService.entry and forwards that result. The pairing assumes entries are emitted
 * one per holder, in the set's iteration order.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.publicationloot.PublicationLootService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Iterator;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.ExpandableContainerBase;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.TagEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Leitet beim Aufklappen eines Tag-Loot-Eintrags jeden erzeugten Eintrag samt Tag und Holder durch den PublicationLootService. */
@Mixin(ExpandableContainerBase.class)
abstract class VehicleMagazineTagMixin {
    @WrapOperation(
            method = "expandRaw(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/storage/loot/entries/ExpandableContainerBase;addExpandedEntries(Ljava/util/function/Consumer;)Z"),
            require = 1,
            allow = 1
    )
    private boolean dtc$vehicleManualWeight(
            ExpandableContainerBase entry,
            Consumer<LootPoolEntry> output,
            Operation<Boolean> original,
            LootContext context,
            Consumer<LootPoolEntry> rawOutput
    ) {
        // Nur genau TagEntry wird umgeleitet; Unterklassen bleiben unveraendert.
        if (entry.getClass() != TagEntry.class) {
            return original.call(entry, output);
        }

        // The cast works because VehicleMagazineTagAccessor is mixed into TagEntry.
        HolderSet<Item> set = ((VehicleMagazineTagAccessor) entry).dtc$tag();
        Optional<TagKey<Item>> maybeTag = set.unwrapKey();
        // A holder set without a tag key passes through unchanged.
        if (maybeTag.isEmpty()) {
            return original.call(entry, output);
        }

        TagKey<Item> tag = maybeTag.get();
        Iterator<Holder<Item>> walker = set.iterator();
        // The iterator is shared across calls, so the n-th emitted entry is paired with the n-th
        // holder of the set.
        Consumer<LootPoolEntry> weighted = entry_ ->
                output.accept(PublicationLootService.entry(tag, walker.next(), context, entry_));
        return original.call(entry, weighted);
    }
}
