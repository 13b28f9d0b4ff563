// Stand-in for Minecraft's SoundEvents: the sounds the project names.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // The sound carries only its id, with no hearing range, unlike Minecraft's sound events.
        SoundEvent sound = new SoundEvent(id);
        BuiltInRegistries.SOUND_EVENT.register(id, sound);
        return sound;
    }
}
