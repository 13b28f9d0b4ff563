/*
 * Defines the drinkable Renewal Tonic and the per-player finish frames that wrap the server's
 * completion of a drink. The caller opens a frame with enterNativeFinish. finishUsingItem then
 * asks CharacterProgressionOwner to prepare the reset into that frame. returnedNativeFinish
 * completes the reset, always closes the frame and sends the outcome message, while
 * abortedNativeFinish only closes the frame. Frames are tracked in SCOPES and in an unsynchronized
 * identity map from ticket to frame, and a frame can only be entered on the server thread.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.registry.ModItems;

import java.util.IdentityHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Drinkable item that resets the character skill tree. */
public final class RenewalTonicItem extends Item {
    static final int USE_TICKS = 32;
    private static final NativeTonicFinishScopes<ServerPlayer> SCOPES =
            new NativeTonicFinishScopes<>();
    /**
     * Keyed by ticket identity, so two tickets that compare equal still map to separate frames.
     */
    private static final IdentityHashMap<
            NativeTonicFinishScopes.Ticket<ServerPlayer>, NativeFinish>
            FRAMES = new IdentityHashMap<>();

    public RenewalTonicItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(
            Level level, Player player, InteractionHand hand) {
        // Spectators, players with infinite materials, dead players and any stack failing
        // plainTonic cannot start drinking.
        if (player.isSpectator()
                || player.hasInfiniteMaterials()
                || !player.isAlive()
                || !plainTonic(player.getItemInHand(hand))) {
            return InteractionResult.FAIL;
        }
        // Only starts using; the reset is prepared when the use finishes.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> consumer,
            TooltipFlag flag) {
        // Each name is appended to the key prefix, giving six gray tooltip lines in this order.
        for (String line : new String[] {
                "special", "reset", "refund", "keep", "use", "acquisition"}) {
            consumer.accept(
                    Component.translatable(
                                    "tooltip.b7_skills.renewal_tonic."
                                            + line)
                            .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.DRINK;
    }

    @Override
    public ItemStack finishUsingItem(
            ItemStack stack, Level level, LivingEntity entity) {
        // The client side does nothing. On the server the reset is prepared only when this player
        // has a current frame whose ticket can still complete.
        if (!level.isClientSide()
                && entity instanceof ServerPlayer player
                && player.level() == level) {
            NativeFinish finish =
                    FRAMES.get(SCOPES.current(player));
            if (finish != null
                    && SCOPES.canComplete(player, finish.ticket)) {
                // The prepared code is stored on the frame; without a frame no reset is prepared.
                finish.result =
                        CharacterProgressionOwner.prepareResetTonic(
                                player, stack, finish);
            }
        }
        // The stack is returned unchanged.
        return stack;
    }

    /** Opens a finish frame for the player, or returns null when none applies. */
    public static NativeFinish enterNativeFinish(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()) {
            return null;
        }
        // A nested finish, while a scope is already open, gets its own frame even if the use item
        // is not a plain tonic; otherwise only a plain tonic in use opens one.
        if (SCOPES.current(player) == null
                && !plainTonic(player.getUseItem())) {
            return null;
        }
        NativeFinish finish = new NativeFinish(player, SCOPES.enter(player));
        FRAMES.put(finish.ticket, finish);
        return finish;
    }

    /** Completes the reset, closes the frame and reports the outcome. */
    public static void returnedNativeFinish(
            ServerPlayer player, NativeFinish finish) {
        // A frame that is not the player's current one, such as a frame already closed, is
        // ignored.
        if (finish == null || !currentFrame(player, finish)) {
            return;
        }
        try {
            // Completion needs a prepared next state; without it, result keeps whatever code
            // preparation left.
            if (SCOPES.canComplete(player, finish.ticket)
                    && finish.next != null) {
                finish.result =
                        CharacterProgressionOwner.completeResetTonic(
                                player, finish);
            }
        } finally {
            // Closing in finally releases the frame even if completion throws.
            closeFrame(player, finish);
        }
        // The message goes out only if this player object is still the one online.
        if (!player.isRemoved()
                && player.level().getServer().getPlayerList()
                                .getPlayer(player.getUUID())
                        == player) {
            int cleared = 0;
            // The cleared count is the spent level points from the state before the reset, and
            // only for a confirmed reset; otherwise it is 0.
            if (finish.confirmed && finish.before != null) {
                cleared =
                        finish.before.treeOwnerData()
                                .orElseThrow().ledger()
                                .spentLevelPoints();
            }
            player.sendSystemMessage(
                    Component.translatable(
                            RenewalTonicFeedback.messageKey(
                                    finish.result,
                                    finish.confirmed,
                                    finish.debitStarted),
                            cleared));
        }
    }

    /** Closes the frame without completing the reset. */
    public static void abortedNativeFinish(
            ServerPlayer player, NativeFinish finish) {
        if (finish == null || !currentFrame(player, finish)) {
            return;
        }
        closeFrame(player, finish);
    }

    private static void closeFrame(
            ServerPlayer player, NativeFinish finish) {
        try {
            CharacterProgressionOwner.closeResetTonic(finish);
        } finally {
            // The map entry is dropped only when leave reports the ticket released.
            if (SCOPES.leave(player, finish.ticket)) {
                FRAMES.remove(finish.ticket);
            }
        }
    }

    static boolean currentFrame(
            ServerPlayer player, NativeFinish finish) {
        // A frame is current only if it belongs to this player, its ticket is the current one in
        // SCOPES, and the map still points that ticket at this very frame.
        return finish.player == player
                && SCOPES.isCurrent(player, finish.ticket)
                && FRAMES.get(finish.ticket) == finish;
    }

    static void clearFinishSessions() {
        SCOPES.clear();
        FRAMES.clear();
    }

    static boolean plainTonic(ItemStack stack) {
        // Stacks carrying consumable, food, use-remainder or use-cooldown components are refused.
        return !stack.isEmpty()
                && stack.is(ModItems.RENEWAL_TONIC.get())
                // Reject stacks above their maximum size.
                && stack.getCount() <= stack.getMaxStackSize()
                && !stack.has(DataComponents.CONSUMABLE)
                && !stack.has(DataComponents.FOOD)
                && !stack.has(DataComponents.USE_REMAINDER)
                && !stack.has(DataComponents.USE_COOLDOWN);
    }

    static boolean exactFinish(
            ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // The hand and the use item must both be this very stack object, and the use timer must
        // have run out.
        return player.isAlive()
                && !player.isSpectator()
                && !player.hasInfiniteMaterials()
                && player.isUsingItem()
                && player.getUseItemRemainingTicks() <= 0
                && player.getUsedItemHand() == hand
                && player.getItemInHand(hand) == stack
                && player.getUseItem() == stack
                && plainTonic(stack);
    }

    /** Checks that use ended and the hand still holds the expected tonic stack. */
    static boolean unchangedFinalHand(
            ServerPlayer player, NativeFinish finish) {
        // Use must have ended, and the hand must still pass CharacterTreeResetPolicy.unchangedHand
        // against the count and components recorded in itemBefore.
        return !player.isUsingItem()
                && player.getUseItem().isEmpty()
                && CharacterTreeResetPolicy.unchangedHand(
                        finish.stack,
                        player.getItemInHand(finish.hand),
                        finish.itemBefore.getCount(),
                        finish.stack.getCount(),
                        ItemStack.isSameItemSameComponents(
                                finish.stack, finish.itemBefore))
                && plainTonic(finish.stack);
    }

    /** Checks that exactly one tonic was removed from the hand's stack. */
    static boolean exactDebit(
            ServerPlayer player, NativeFinish finish) {
        // For example, 3 tonics before and 2 now with identical components passes. An emptied
        // stack passes only if exactly one tonic was held before.
        if (player.getItemInHand(finish.hand) != finish.stack
                || finish.stack.getCount()
                        != finish.itemBefore.getCount() - 1) {
            return false;
        }
        return finish.stack.isEmpty()
                ? finish.itemBefore.getCount() == 1
                : ItemStack.isSameItemSameComponents(
                        finish.stack, finish.itemBefore);
    }

    /** Holds one native frame's planning and debit state. */
    public static final class NativeFinish {
        private final NativeTonicFinishScopes.Ticket<ServerPlayer> ticket;
        final ServerPlayer player;
        CharacterProgressionStorage before;
        CharacterProgressionStorage next;
        ItemStack stack;
        ItemStack itemBefore;
        InteractionHand hand;
        boolean ownsWriter;
        boolean debitStarted;
        boolean confirmed;
        /**
         * Starts as UNAVAILABLE, so a frame that never prepares a reset reports the unavailable
         * message.
         */
        CharacterTreeResetPolicy.Code result =
                CharacterTreeResetPolicy.Code.UNAVAILABLE;

        private NativeFinish(
                ServerPlayer player,
                NativeTonicFinishScopes.Ticket<ServerPlayer> ticket) {
            this.player = player;
            this.ticket = ticket;
        }
    }
}
