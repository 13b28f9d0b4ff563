// Stand-in for Minecraft's Stats: the custom statistics the project and the death path name.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final Identifier DEATHS = Identifier.withDefaultNamespace("deaths");

    private Stats() {
    }
}
