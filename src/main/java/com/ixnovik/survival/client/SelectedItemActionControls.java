/*
 * Registers two GUI-context key bindings and turns their presses in container screens into
 * requests to use or equip a selected item. keyPressed first checks that the screen is still the
 * one shown, that the player's open menu is that screen's menu, that no text field has focus, and
 * that bulk readiness holds. USE is handled by the character screen itself or, in other
 * containers, by a hovered-item lookup that sends a payload to the server. EQUIP works only on the
 * character screen. The key's display names are exposed for on-screen hints.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.api.InventoryBulkReadinessApi;
import com.ixnovik.survival.inventory.SelectedItemUseMenus;
import com.ixnovik.survival.network.SelectedItemActionPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public final class SelectedItemActionControls {
    private static final KeyMapping USE = new KeyMapping(
            "key.b7_survival.selected_action.use",
            KeyConflictContext.GUI,
            InputConstants.Type.KEYBOARD,
            InputConstants.KEY_A,
            DtcSurvivalClient.CATEGORY);
    private static final KeyMapping EQUIP = new KeyMapping(
            "key.b7_survival.selected_action.equip",
            KeyConflictContext.GUI,
            InputConstants.Type.KEYBOARD,
            InputConstants.KEY_W,
            DtcSurvivalClient.CATEGORY);

    private SelectedItemActionControls() {
    }

    /**
     * Both bindings must be registered through this event to exist as configurable controls that
     * matches can test.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(USE);
        event.register(EQUIP);
    }

    public static void keyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // These guards skip stale events and menus, so a request never carries an outdated
        // container id, and typing into a text field never triggers an action.
        if (minecraft.gui.screen() != screen
                || minecraft.player == null
                || minecraft.player.containerMenu != screen.getMenu()
                || InventoryBulkControls.hasFocusedTextInput(screen)
                || !InventoryBulkReadinessApi.isReady(screen)) {
            return;
        }
        // Short-circuiting means a request is tried only when the key matches. The event is
        // cancelled only when a request was actually made, so an unhandled press still reaches the
        // screen.
        if (matches(USE, event)
                && (screen instanceof DtcCharacterScreen characterScreen
                        ? characterScreen.requestSelectedAction(SelectedItemActionPayload.Action.USE)
                        : requestHoveredUse(screen))) {
            event.setCanceled(true);
        } else if (screen instanceof DtcCharacterScreen characterScreen
                && matches(EQUIP, event)
                && characterScreen.requestSelectedAction(SelectedItemActionPayload.Action.EQUIP)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true only after a payload is sent. Unapproved menus, no current selection, or a
     * stack that does not support USE all return false without sending anything.
     */
    private static boolean requestHoveredUse(AbstractContainerScreen<?> screen) {
        AbstractContainerMenu menu = screen.getMenu();
        if (Minecraft.getInstance().player == null || !SelectedItemUseMenus.isApprovedLootMenu(menu)) {
            return false;
        }
        SelectedItemSelection.Reference selected = LootItemSelection.current(screen);
        if (selected == null || !DtcCharacterScreen.supports(selected.stack(), SelectedItemActionPayload.Action.USE)) {
            return false;
        }
        // A carried stack is addressed by the container id alone, while a slot stack also carries
        // its menu slot index; both send the stack seen on the client.
        ClientPacketDistributor.sendToServer(selected.source() == SelectedItemActionPayload.Source.CARRIED
                ? SelectedItemActionPayload.carried(
                        menu.containerId,
                        SelectedItemActionPayload.Action.USE,
                        selected.stack())
                : SelectedItemActionPayload.menuSlot(
                        menu.containerId,
                        selected.menuSlot(),
                        SelectedItemActionPayload.Action.USE,
                        selected.stack()));
        return true;
    }

    /**
     * Reads the binding's current key, so the name follows any rebinding by the player.
     */
    static Component useKeyName() {
        return USE.getTranslatedKeyMessage();
    }

    static Component equipKeyName() {
        return EQUIP.getTranslatedKeyMessage();
    }

    /**
     * Converts the screen's key event into an input key; isActiveAndMatches also requires the
     * binding's GUI conflict context to be active.
     */
    private static boolean matches(KeyMapping binding, ScreenEvent.KeyPressed.Pre event) {
        return binding.isActiveAndMatches(InputConstants.getKey(event.getKeyEvent()));
    }
}
