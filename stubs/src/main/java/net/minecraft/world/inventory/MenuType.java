// Stand-in for Minecraft's MenuType: a registered factory for client-side menus.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }

    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", ChestMenu::threeRows);

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> supplier) {
        MenuType<T> type = new MenuType<>(supplier, net.minecraft.world.flag.FeatureFlags.VANILLA_SET);
        net.minecraft.core.registries.BuiltInRegistries.MENU.register(net.minecraft.resources.Identifier.withDefaultNamespace(name), type);
        return type;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }
}
