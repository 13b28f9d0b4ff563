/*
 * Crafts, on the server, a recipe that needs the 3x3 grid but does not fit the 2x2 grid, straight
 * from the open DTCCharacterMenu. A temporary CraftingMenu on the player's inventory does the
 * ingredient placement and supplies the result slot. vorab wraps vorabIntern and turns a
 * RuntimeException or LinkageError into null. vorabIntern checks player and menu state, resolves
 * the recipe with rezept, filters it with grossesRaster and kleinesRaster, and applies the
 * knowledge gates. It then places ingredients, takes and stores the result through ablegen, and in
 * its finally block always hands leftover grid items back.
 */
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.knowledge.KnowledgeCraftingGuard;
import com.ixnovik.survival.knowledge.KnowledgeGuardedResultSlot;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGateManager;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.network.InventoryRecipeCraftPayload;
import com.ixnovik.survival.station.WorkbenchLockpickOwner;
import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.gamerules.GameRules;

/** Stellt Rezepte des 3x3-Rasters, die nicht ins kleine Raster passen, direkt aus dem Charaktermenue her. */
public final class B7Raster {
    /**
     * Station key a recipe gate must carry for this path to craft the recipe; a gate naming any
     * other station makes vorabIntern return UNAVAILABLE.
     */
    private static final String STATION = "knowledge.station.b7_survival.crafting";
    /**
     * Container id of the temporary CraftingMenu; the menu is only used locally and is never
     * assigned to the player's containerMenu here.
     */
    private static final int FREMD_ID = 23408;
    /**
     * Reflective handle for moveInventoryRecipeResult, looked up on the first ablegen call and
     * reused afterwards.
     */
    private static Method verschieben;
    /**
     * Set by the first failure, so later failures in vorab still return null but are no longer
     * logged.
     */
    private static boolean gemeldet;

    private B7Raster() {
    }

    /**
     * Returns vorabIntern's result unchanged, except that any RuntimeException or LinkageError
     * becomes null, the same value used for requests this class does not handle.
     */
    public static InventoryRecipeCraftService.Result vorab(
            ServerPlayer spieler,
            InventoryRecipeCraftPayload nutzlast
    ) {
        try {
            return vorabIntern(spieler, nutzlast);
        } catch (RuntimeException | LinkageError problem) {
            if (!gemeldet) {
                gemeldet = true;
                LogUtils.getLogger().warn("B7_RASTER Herstellen im Inventar fehlgeschlagen", problem);
            }
            return null;
        }
    }

    private static InventoryRecipeCraftService.Result vorabIntern(
            ServerPlayer spieler,
            InventoryRecipeCraftPayload nutzlast
    ) {
        // Every check here returns null: server thread, living non-spectator, open menu is the
        // DTCCharacterMenu named by the payload's container id and still valid, nothing on the
        // cursor, and an empty crafting grid in that menu.
        if (!spieler.level().getServer().isSameThread()
                || !spieler.isAlive()
                || spieler.isSpectator()
                || !(spieler.containerMenu instanceof DTCCharacterMenu menu)
                || menu.containerId != nutzlast.containerId()
                || !menu.stillValid(spieler)
                || !menu.getCarried().isEmpty()
                || menu.getInputGridSlots().stream().anyMatch(Slot::hasItem)) {
            return null;
        }

        RecipeHolder<?> treffer = rezept(spieler, nutzlast);
        // Only 3x3 recipes that don't fit 2x2 pass, e.g. a shaped 1-wide, 3-high recipe: 3 slots,
        // height 3, so kleinesRaster is false while grossesRaster is true; a shaped 2x2 recipe
        // gives null.
        if (treffer == null || !(treffer.value() instanceof CraftingRecipe rezept) || !grossesRaster(rezept)
                || kleinesRaster(rezept)) {
            return null;
        }
        // Recipes that WorkbenchLockpickOwner marks as blocking instant crafting are also left
        // with null.
        if (WorkbenchLockpickOwner.blocksInstant(treffer)) {
            return null;
        }
        // An ungated recipe passes this check; only a gate bound to a different station yields
        // UNAVAILABLE.
        Optional<KnowledgeRecipeGate> gate = KnowledgeRecipeGateManager.gate(treffer.id().identifier());
        if (gate.isPresent() && !STATION.equals(gate.orElseThrow().stationTranslationKey())) {
            return InventoryRecipeCraftService.Result.UNAVAILABLE;
        }
        // Because && binds tighter than ||, the recipe is LOCKED if the knowledge guard denies it,
        // or if limited crafting is on and the recipe book lacks the recipe.
        if (!KnowledgeCraftingGuard.evaluate(spieler, treffer).allowed()
                || spieler.level().getGameRules().get(GameRules.LIMITED_CRAFTING)
                && !spieler.getRecipeBook().contains(treffer.id())) {
            return InventoryRecipeCraftService.Result.LOCKED;
        }

        // Temporary crafting menu whose grid draws from and returns to the player's inventory.
        CraftingMenu fremd = new CraftingMenu(FREMD_ID, spieler.getInventory());
        Slot ergebnis = fremd.getResultSlot();
        // A result slot that is not already guarded is swapped for a KnowledgeGuardedResultSlot on
        // the same grid, result container, container slot and position, so taking the result goes
        // through that slot.
        if (!(ergebnis instanceof KnowledgeGuardedResultSlot)
                && fremd.getInputGridSlots().getFirst().container instanceof CraftingContainer raster
                && ergebnis.container instanceof ResultContainer ergebnisse) {
            KnowledgeGuardedResultSlot geschuetzt = new KnowledgeGuardedResultSlot(
                    spieler,
                    raster,
                    ergebnisse,
                    ergebnis.getContainerSlot(),
                    ergebnis.x,
                    ergebnis.y
            );
            // Copying the index makes set replace the old slot at the same position in the slots
            // list.
            geschuetzt.index = ergebnis.index;
            fremd.slots.set(geschuetzt.index, geschuetzt);
            ergebnis = geschuetzt;
        }

        try {
            // Fills the temporary grid from the inventory; a ghost placement or an empty grid
            // means the inventory lacked ingredients, so MISSING_MATERIALS.
            RecipeBookMenu.PostPlaceAction action = fremd.handlePlacement(false, false, treffer,
                    spieler.level(), spieler.getInventory());
            if (action == RecipeBookMenu.PostPlaceAction.PLACE_GHOST_RECIPE
                    || fremd.getInputGridSlots().stream().noneMatch(Slot::hasItem)) {
                return InventoryRecipeCraftService.Result.MISSING_MATERIALS;
            }

            ResultContainer ausgabe = (ResultContainer) ergebnis.container;
            RecipeHolder<?> bestaetigt = ausgabe.getRecipeUsed();
            // The result container must report the requested recipe as used and the slot must
            // allow pickup; otherwise the placed items produced something else, giving
            // UNAVAILABLE.
            if (bestaetigt == null || !bestaetigt.id().equals(treffer.id()) || !ergebnis.mayPickup(spieler)) {
                return InventoryRecipeCraftService.Result.UNAVAILABLE;
            }
            ItemStack vorschau = ergebnis.getItem();
            if (vorschau.isEmpty()) {
                return InventoryRecipeCraftService.Result.UNAVAILABLE;
            }
            // The space check runs before the result is taken; on INVENTORY_FULL the finally block
            // still returns every placed ingredient.
            if (!menu.canStoreInventoryRecipeResult(vorschau)) {
                return InventoryRecipeCraftService.Result.INVENTORY_FULL;
            }

            ItemStack mitgenommen = ergebnis.safeTake(vorschau.getCount(), Integer.MAX_VALUE, spieler);
            if (mitgenommen.isEmpty()) {
                return InventoryRecipeCraftService.Result.UNAVAILABLE;
            }
            // The copy keeps the full crafted count for the receipt, since ablegen and the
            // inventory add below may shrink mitgenommen to empty.
            ItemStack kopie = mitgenommen.copy();
            boolean eingeordnet = ablegen(menu, mitgenommen);
            // Whatever ablegen leaves, or all of it if ablegen fails, goes into the main
            // inventory, and anything that still doesn't fit is dropped server-side at the player.
            if (!eingeordnet || !mitgenommen.isEmpty()) {
                if (!mitgenommen.isEmpty() && !spieler.getInventory().add(mitgenommen)) {
                    spieler.drop(mitgenommen, false, Prediction.SERVER_ONLY);
                }
            }
            try {
                ConfirmedItemReceipt.confirmedPlayerAcquisition(spieler, kopie, kopie.getCount());
            } catch (RuntimeException | LinkageError ignoriert) {
                // Ein Fehler der Empfangsbestaetigung macht das Herstellen nicht rueckgaengig.
            }
            return InventoryRecipeCraftService.Result.CRAFTED;
        } finally {
            // Runs on every outcome, including exceptions: each grid slot is emptied back into the
            // inventory, e.g. eight placed items after an INVENTORY_FULL return all go back, and
            // broadcastChanges then sends the inventory changes.
            for (Slot eingang : fremd.getInputGridSlots()) {
                ItemStack verbraucht = eingang.container.removeItemNoUpdate(eingang.getContainerSlot());
                if (!verbraucht.isEmpty()) {
                    spieler.getInventory().placeItemBackInInventory(verbraucht, Prediction.SERVER_ONLY);
                }
            }
            menu.broadcastChanges();
        }
    }

    /**
     * Hands the stack to DTCCharacterMenu's moveInventoryRecipeResult by reflection and returns
     * its boolean; any lookup or invocation failure yields false, and the caller then routes the
     * whole stack to the inventory. The caller relies on the method shrinking rest in place.
     */
    private static boolean ablegen(DTCCharacterMenu menu, ItemStack rest) {
        try {
            Method methode = verschieben;
            if (methode == null) {
                methode = DTCCharacterMenu.class.getDeclaredMethod(
                        "moveInventoryRecipeResult",
                        ItemStack.class
                );
                methode.setAccessible(true);
                verschieben = methode;
            }
            return (boolean) methode.invoke(menu, rest);
        } catch (ReflectiveOperationException | RuntimeException ignoriert) {
            return false;
        }
    }

    /**
     * With an explicit recipe id, only ids that have a knowledge gate are looked up, and an
     * ungated id gives null. Otherwise the display id's parent recipe is used, but only if it is
     * in the player's recipe book.
     */
    private static RecipeHolder<?> rezept(ServerPlayer spieler, InventoryRecipeCraftPayload nutzlast) {
        RecipeManager verzeichnis = spieler.level().getServer().getRecipeManager();
        if (nutzlast.recipeId().isPresent()) {
            Identifier id = nutzlast.recipeId().orElseThrow();
            return KnowledgeRecipeGateManager.gate(id).isEmpty()
                    ? null
                    : verzeichnis.byKey(ResourceKey.create(Registries.RECIPE, id)).orElse(null);
        }

        RecipeManager.ServerDisplayInfo anzeige =
                verzeichnis.getRecipeFromDisplay(new RecipeDisplayId(nutzlast.displayId()));
        return anzeige != null && spieler.getRecipeBook().contains(anzeige.parent().id())
                ? anzeige.parent()
                : null;
    }

    /**
     * True for recipes with at most 4 slot entries that, if shaped, are at most 2x2. A shapeless
     * 4-ingredient recipe counts as small, while a shaped 1x3 recipe with 3 slots does not,
     * because its height is 3.
     */
    private static boolean kleinesRaster(CraftingRecipe rezept) {
        return rezept.placementInfo().slotsToIngredientIndex().size() <= 4
                && (!(rezept instanceof ShapedRecipe form)
                || form.getWidth() <= 2 && form.getHeight() <= 2);
    }

    /**
     * Accepts only plain, non-special crafting recipes that can be placed, have ingredients, use
     * at most 9 slot entries and, if shaped, are at most 3x3.
     */
    private static boolean grossesRaster(CraftingRecipe rezept) {
        if (rezept.getType() != RecipeType.CRAFTING || rezept.isSpecial()) {
            return false;
        }
        PlacementInfo place = rezept.placementInfo();
        return !place.isImpossibleToPlace()
                && !place.ingredients().isEmpty()
                && place.slotsToIngredientIndex().size() <= 9
                && (!(rezept instanceof ShapedRecipe form) || form.getWidth() <= 3 && form.getHeight() <= 3);
    }
}
