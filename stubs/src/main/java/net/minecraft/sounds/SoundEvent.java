// Stand-in for Minecraft's SoundEvent: a named sound (sound is not played in the stand-in).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
