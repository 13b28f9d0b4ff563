// Stand-in for Minecraft's DataComponents: the component types the project names.
package net.minecraft.core.component;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.component.Weapon;

public final class DataComponents {
    /**
     * Types here carry no persistent or network codec, unlike Minecraft's, so none of these
     * components can be encoded.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.register("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.register("max_damage");
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.register("damage");
    public static final DataComponentType<Rarity> RARITY = DataComponentType.register("rarity");
    public static final DataComponentType<Weapon> WEAPON = DataComponentType.register("weapon");
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.register("food");
    public static final DataComponentType<Consumable> CONSUMABLE = DataComponentType.register("consumable");
    public static final DataComponentType<UseRemainder> USE_REMAINDER = DataComponentType.register("use_remainder");
    public static final DataComponentType<UseCooldown> USE_COOLDOWN = DataComponentType.register("use_cooldown");

    private DataComponents() {
    }
}
