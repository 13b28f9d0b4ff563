// Stand-in for the sibling mod b7_survival's DtcSurvivalMod: its entry point, registering its attachments, payloads and server listeners.
package com.ixnovik.survival;

import com.ixnovik.survival.combat.HeavyAttackService;
import com.ixnovik.survival.inventory.SelectedItemActionService;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;
import com.ixnovik.survival.network.SelectedItemActionPayload;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.vehiclebuild.VehicleBuildRules;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DtcSurvivalMod.MOD_ID)
public final class DtcSurvivalMod {
    public static final String MOD_ID = "b7_survival";

    public DtcSurvivalMod(IEventBus modBus) {
        ModAttachments.REGISTRY.register(modBus);
        // The vehicle-build parts, as plain items.
        DeferredRegister.Items items = DeferredRegister.createItems(MOD_ID);
        VehicleBuildRules.PARTS.forEach(part ->
                items.registerItem(Identifier.parse(part.itemId()).getPath(), Item::new, properties -> properties));
        items.register(modBus);
        modBus.addListener(RegisterPayloadHandlersEvent.class, DtcSurvivalMod::registerPayloads);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, DtcSurvivalMod::loggedIn);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> HeavyAttackService.tick());
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) HeavyAttackService.forget(player);
        });
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(HeavyAttackRequestPayload.TYPE, HeavyAttackRequestPayload.STREAM_CODEC,
                HeavyAttackService::request);
        // Declared here; the client handler is registered by whoever shows the animation.
        registrar.playToClient(HeavyAttackFeedbackPayload.TYPE, HeavyAttackFeedbackPayload.STREAM_CODEC);
        registrar.playToServer(SelectedItemActionPayload.TYPE, SelectedItemActionPayload.STREAM_CODEC,
                SelectedItemActionService::handle);
    }

    /** Every player carries a survival state from its first login on. */
    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getData(ModAttachments.SURVIVAL_STATE.get());
        }
    }
}
