// Stand-in for Minecraft's Attributes: the attributes the project names, registered under minecraft ids.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only these fourteen attributes exist in this stub, while Minecraft registers many more, such as
 * luck, scale and step height.
 */
public final class Attributes {
    private static final List<Holder<Attribute>> ALL = new ArrayList<>();

    public static final Holder<Attribute> ARMOR = register("armor", 0.0D, 0.0D, 30.0D);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0D, 0.0D, 20.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("block_break_speed", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> BURNING_TIME = register("burning_time", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("fall_damage_multiplier", 1.0D, 0.0D, 100.0D);
    public static final Holder<Attribute> GRAVITY = register("gravity", 0.08D, -1.0D, 1.0D);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42D, 0.0D, 32.0D);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0D, 1.0D, 1024.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", 3.0D, -1024.0D, 1024.0D);
    public static final Holder<Attribute> SNEAKING_SPEED = register("sneaking_speed", 0.3D, 0.0D, 1.0D);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("water_movement_efficiency", 0.0D, 0.0D, 1.0D);

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, double def, double min, double max) {
        Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.register(
                Identifier.withDefaultNamespace(name), new Attribute("attribute.name." + name, def, min, max));
        ALL.add(holder);
        return holder;
    }

    /** Host use: every attribute, for building an entity's attribute map. */
    public static List<Holder<Attribute>> all() {
        return List.copyOf(ALL);
    }
}
