// Stand-in for Minecraft's DamageSources: factories for the common damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    private static final Identifier IS_FIRE = Identifier.withDefaultNamespace("is_fire");
    private static final Identifier IS_PROJECTILE = Identifier.withDefaultNamespace("is_projectile");
    private static final Identifier IS_FALL = Identifier.withDefaultNamespace("is_fall");
    private static final Identifier BYPASSES_ARMOR = Identifier.withDefaultNamespace("bypasses_armor");

    /**
     * One shared instance serves every entity, whereas Minecraft builds DamageSources from each
     * level's registry access.
     */
    public static final DamageSources INSTANCE = new DamageSources();

    /**
     * Tags are fixed in code per type here; in Minecraft they come from damage-type tag data,
     * which data packs can change.
     */
    private final Holder<DamageType> generic = type("generic", Set.of());
    private final Holder<DamageType> fall = type("fall", Set.of(IS_FALL, BYPASSES_ARMOR));
    private final Holder<DamageType> inFire = type("inFire", Set.of(IS_FIRE));
    /**
     * onFire, lava and mob have no factory method in this stub.
     */
    private final Holder<DamageType> onFire = type("onFire", Set.of(IS_FIRE, BYPASSES_ARMOR));
    private final Holder<DamageType> lava = type("lava", Set.of(IS_FIRE));
    private final Holder<DamageType> player = type("player", Set.of());
    private final Holder<DamageType> mob = type("mob", Set.of());
    private final Holder<DamageType> arrow = type("arrow", Set.of(IS_PROJECTILE));

    private DamageSources() {
    }

    private static Holder<DamageType> type(String msgId, Set<Identifier> tags) {
        return Holder.direct(new DamageType(msgId, tags));
    }

    public DamageSource generic() {
        return new DamageSource(generic);
    }

    public DamageSource fall() {
        return new DamageSource(fall);
    }

    public DamageSource inFire() {
        return new DamageSource(inFire);
    }

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource(player, attacker);
    }

    public DamageSource arrow(Entity arrowEntity, Entity owner) {
        return new DamageSource(arrow, arrowEntity, owner);
    }
}
