// Stand-in for the sibling mod b7_survival's SelectedItemActionPayload: a USE or EQUIP request for a stack selected in a container screen.
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * @param menuSlot the menu slot index for {@link Source#MENU_SLOT}, -1 for the carried stack
 * @param stack the stack the client saw, checked by the server
 */
public record SelectedItemActionPayload(int containerId, Source source, int menuSlot, Action action, ItemStack stack)
        implements CustomPacketPayload {
    public enum Action { USE, EQUIP }

    public enum Source { CARRIED, MENU_SLOT }

    public static final CustomPacketPayload.Type<SelectedItemActionPayload> TYPE =
            new CustomPacketPayload.Type<>(DtcSurvivalMod.id("selected_item_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectedItemActionPayload> STREAM_CODEC =
            StreamCodec.ofMember(SelectedItemActionPayload::write, SelectedItemActionPayload::read);

    public static SelectedItemActionPayload carried(int containerId, Action action, ItemStack stack) {
        return new SelectedItemActionPayload(containerId, Source.CARRIED, -1, action, stack.copy());
    }

    public static SelectedItemActionPayload menuSlot(int containerId, int menuSlot, Action action, ItemStack stack) {
        return new SelectedItemActionPayload(containerId, Source.MENU_SLOT, menuSlot, action, stack.copy());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(containerId);
        buf.writeInt(source.ordinal());
        buf.writeInt(menuSlot);
        buf.writeInt(action.ordinal());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
    }

    private static SelectedItemActionPayload read(RegistryFriendlyByteBuf buf) {
        return new SelectedItemActionPayload(buf.readInt(),
                HeavyAttackFeedbackPayload.constant(Source.values(), buf.readInt()), buf.readInt(),
                HeavyAttackFeedbackPayload.constant(Action.values(), buf.readInt()),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
    }

    @Override
    public CustomPacketPayload.Type<SelectedItemActionPayload> type() {
        return TYPE;
    }
}
