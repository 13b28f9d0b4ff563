/*
 * Registers the single progression menu type in the b7_skills namespace.
 */
package de.ixvenia.pathweaver.registry;

import de.ixvenia.pathweaver.menu.ProgressionMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> REGISTRY =
            DeferredRegister.create(Registries.MENU, "b7_skills");

    /**
     * ProgressionMenu::new serves as the client-side factory when a server opens this menu, and
     * the default feature flags keep the type always enabled.
     */
    public static final Supplier<MenuType<ProgressionMenu>> PROGRESSION =
            REGISTRY.register("progression", () -> new MenuType<>(ProgressionMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private ModMenus() {}
}
