// Stand-in for Minecraft's RegistryAccess: one access over the built-in registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
