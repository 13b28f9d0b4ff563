// Stand-in for Minecraft's DamageType: a message id and the damage-type tags it belongs to.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.Identifier;

public record DamageType(String msgId, Set<Identifier> tags) {
}
