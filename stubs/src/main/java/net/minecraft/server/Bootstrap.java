// Stand-in for Minecraft's Bootstrap: fills the built-in registries with the vanilla entries the stand-in has.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        // Touching one field of each holder class runs its static registration.
        Object[] touched = {DataComponents.DAMAGE, Attributes.MAX_HEALTH, Items.AIR, EntityType.PLAYER,
                MenuType.GENERIC_9x3, SoundEvents.EXPERIENCE_ORB_PICKUP};
    }
}
