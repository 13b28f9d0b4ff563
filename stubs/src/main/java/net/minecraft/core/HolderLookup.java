// Stand-in for Minecraft's HolderLookup: access to registries by key.
package net.minecraft.core;



public interface HolderLookup {
    interface Provider {
    }
}
