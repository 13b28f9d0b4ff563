// Stand-in for Minecraft's Options: the client options b7_skills reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Fixed values; the game's Options loads them from file and has setCameraType.
 */
public final class Options {
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Boolean> toggleUse = new OptionInstance<>(false);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public final KeyMapping keyAttack =
            new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse =
            new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);

    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Boolean> toggleUse() { return toggleUse; }
    public CameraType getCameraType() { return cameraType; }
}
