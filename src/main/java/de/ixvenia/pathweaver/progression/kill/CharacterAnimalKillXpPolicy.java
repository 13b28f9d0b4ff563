/*
 * Maps a killed vanilla animal to base kill XP. It gives 0 unless the animal spawned naturally or
 * with chunk generation and came from neither a spawner nor a spawn egg.
 */
package de.ixvenia.pathweaver.progression.kill;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;

/** Small vanilla-animal rewards; only naturally spawned or world-generated animals earn anything. */
public final class CharacterAnimalKillXpPolicy {
  private CharacterAnimalKillXpPolicy() {}

  public static int baseExperience(String entityId, Class<?> entityClass, EntitySpawnReason reason,
      boolean spawnerSpawned, boolean spawnEggSpawned) {
    // A null id or class, or either spawn flag, yields 0 before the spawn reason is even checked.
    if (entityId == null || entityClass == null || spawnerSpawned || spawnEggSpawned) return 0;
    if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) return 0;
    // The id must also match the exact runtime class, so a subclass reporting a vanilla id earns
    // 0. For example, "minecraft:wolf" with Wolf.class gives 400, and any unlisted id gives 0.
    return switch (entityId) {
      case "minecraft:sheep" -> entityClass == Sheep.class ? 245 : 0;
      case "minecraft:pig" -> entityClass == Pig.class ? 245 : 0;
      case "minecraft:cow" -> entityClass == Cow.class ? 245 : 0;
      case "minecraft:chicken" -> entityClass == Chicken.class ? 130 : 0;
      case "minecraft:rabbit" -> entityClass == Rabbit.class ? 130 : 0;
      case "minecraft:wolf" -> entityClass == Wolf.class ? 400 : 0;
      case "minecraft:polar_bear" -> entityClass == PolarBear.class ? 750 : 0;
      default -> 0;
    };
  }
}
