// Stand-in for Minecraft's WorldData: world-wide saved settings (the single-player owner here).
package net.minecraft.world.level.storage;

import java.util.UUID;

public interface WorldData {
    UUID getSinglePlayerUUID();
}
