// Stand-in for Minecraft's EntityType: a factory with a size, registered under a minecraft id.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F);
    /**
     * Husk, drowned and zombie villager build plain Zombie objects here, while Minecraft has Husk,
     * Drowned and ZombieVillager classes for them.
     */
    public static final EntityType<Zombie> HUSK = register("husk", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Zombie> DROWNED = register("drowned", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = register("zombie_villager", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new, 0.9F, 1.3F);
    public static final EntityType<Pig> PIG = register("pig", Pig::new, 0.9F, 0.9F);
    public static final EntityType<Cow> COW = register("cow", Cow::new, 0.9F, 1.4F);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken::new, 0.4F, 0.7F);
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit::new, 0.49F, 0.6F);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6F, 0.85F);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F);
    public static final EntityType<PolarBear> POLAR_BEAR = register("polar_bear", PolarBear::new, 1.4F, 1.4F);

    private final String name;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    private EntityType(String name, EntityFactory<T> factory, float width, float height) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(name, factory, width, height);
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), type);
        return type;
    }

    /** Creates a new entity of this type (not yet added to the level); null for players. */
    public T create(Level level, EntitySpawnReason reason) {
        if (factory == null) {
            return null;
        }
        T entity = factory.create(this, level);
        if (entity instanceof Mob mob) {
            mob.setSpawnType(reason);
        }
        return entity;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String toShortString() {
        return name;
    }

    @Override
    public String toString() {
        return "entity.minecraft." + name;
    }
}
