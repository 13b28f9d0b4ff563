// Stand-in for Minecraft's BuiltInRegistries: the live registries, and the list the loader fires RegisterEvent for.
package net.minecraft.core.registries;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class BuiltInRegistries {
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final Registry<Attribute> ATTRIBUTE = new MappedRegistry<>(Registries.ATTRIBUTE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = new MappedRegistry<>(Registries.TEST_FUNCTION);
    public static final Registry<TestEnvironmentDefinition<?>> TEST_ENVIRONMENT = new MappedRegistry<>(Registries.TEST_ENVIRONMENT);
    /**
     * Minecraft loads damage types from data packs into a dynamic registry; here they sit in a
     * built-in one that code registers into.
     */
    public static final Registry<DamageType> DAMAGE_TYPE = new MappedRegistry<>(Registries.DAMAGE_TYPE);

    private BuiltInRegistries() {}

    /** Every registry a DeferredRegister can target, in the order RegisterEvent is fired. */
    public static List<Registry<?>> all() {
        return List.of(NeoForgeRegistries.ATTACHMENT_TYPES, SOUND_EVENT, ATTRIBUTE, DATA_COMPONENT_TYPE, ITEM,
                ENTITY_TYPE, MENU, CREATIVE_MODE_TAB, DAMAGE_TYPE, TEST_ENVIRONMENT, TEST_FUNCTION);
    }

    /** The registry with this key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        for (Registry<?> registry : all()) {
            if (registry.key() == key) return (Registry<T>) registry;
        }
        return null;
    }
}
