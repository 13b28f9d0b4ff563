// Stand-in for the sibling mod b7_core's ConfirmedItemReceipt: records that a player really received items.
package de.ixvenia.dtccore.api;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ConfirmedItemReceipt {
    private ConfirmedItemReceipt() {
    }

    public record Acquisition(ServerPlayer player, ItemStack stack, int count) {
        public Acquisition {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(stack, "stack");
            if (count < 1) {
                throw new IllegalArgumentException("Acquisition needs a positive count");
            }
        }
    }

    public static Acquisition confirmedPlayerAcquisition(ServerPlayer player, ItemStack stack, int count) {
        return new Acquisition(player, stack, count);
    }
}
