// Stand-in for Minecraft's Mob: a living entity with a spawn reason.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private EntitySpawnReason spawnType;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }

    public void setSpawnType(EntitySpawnReason reason) {
        this.spawnType = reason;
    }
}
