// Stand-in for the sibling mod b7_survival's client entry point DtcSurvivalClient: its key category and the water-interaction check.
package com.ixnovik.survival.client;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@Mod(value = DtcSurvivalMod.MOD_ID, dist = Dist.CLIENT)
public final class DtcSurvivalClient {
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(DtcSurvivalMod.id("controls"));

    public DtcSurvivalClient(IEventBus modBus) {
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> event.registerCategory(CATEGORY));
    }

    /**
     * The hand with which the player would drink from or fill at water under the crosshair, or
     * null. The stand-in world has no fluids, so there is never such a hand.
     */
    public static InteractionHand waterInteractionHand(Minecraft minecraft) {
        return null;
    }
}
