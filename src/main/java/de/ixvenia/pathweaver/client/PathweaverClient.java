/*
 * Client-only entry point for the mod. It installs the rank providers, gives the shared skills API
 * the progression opener, and wires up keys, menu screens, result payloads and the config screen.
 * The open-menu key is polled every client tick. Both the key and the API route end in
 * openProgression, which only sends a request to the server. Result payloads either update an open
 * ProgressionScreen or show a translated system message, and the settings payload feeds
 * ClientServerSettings.
 */
package de.ixvenia.pathweaver.client;

import com.ixnovik.survival.client.HeavyAttackClient;
import com.ixnovik.survival.client.SelectedItemActionControls;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.mojang.blaze3d.platform.InputConstants;

import de.ixvenia.dtccore.api.CharacterSkillsClientApi;
import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.network.OpenProgressionPayload;
import de.ixvenia.pathweaver.network.PurchaseTreeResultPayload;
import de.ixvenia.pathweaver.network.ServerSettingsPayload;
import de.ixvenia.pathweaver.network.UndoResultPayload;
import de.ixvenia.pathweaver.network.UpgradeResultPayload;
import de.ixvenia.pathweaver.registry.ModMenus;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "b7_skills", dist = Dist.CLIENT)
public final class PathweaverClient {
  private static final KeyMapping.Category CATEGORY =
      new KeyMapping.Category(PathweaverProgression.id("controls"));

  /**
   * The same static instance is registered in registerKeys and polled in clientTick.
   */
  private static final KeyMapping OPEN_MENU =
      new KeyMapping(
          "key.b7_skills.open_menu", InputConstants.Type.KEYBOARD, InputConstants.KEY_P, CATEGORY);

  public PathweaverClient(IEventBus modEventBus, ModContainer container) {
    // Throws if providers are already registered, so this constructor must run only once.
    CharacterClientRankProvider.install();
    // The predicate lets the API recognise this mod's screen.
    CharacterSkillsClientApi.register(
        PathweaverClient::openProgression, screen -> screen instanceof ProgressionScreen);
    modEventBus.addListener(this::registerKeys);
    modEventBus.addListener(this::registerScreens);
    modEventBus.addListener(this::registerClientPayloads);
    NeoForge.EVENT_BUS.addListener(this::clientTick);
    modEventBus.addListener(SelectedItemActionControls::registerKeys);
    NeoForge.EVENT_BUS.addListener(SelectedItemActionControls::keyPressed);
    HeavyAttackClient.install(NeoForge.EVENT_BUS);
    container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
  }

  private void registerKeys(RegisterKeyMappingsEvent event) {
    event.registerCategory(CATEGORY);
    event.register(OPEN_MENU);
  }

  private void registerScreens(RegisterMenuScreensEvent event) {
    event.register(
        ModMenus.PROGRESSION.get(),
        (menu, inventory, title) -> new ProgressionScreen(menu, inventory, title));
  }

  private void registerClientPayloads(RegisterClientPayloadHandlersEvent event) {
    event.register(
        PurchaseTreeResultPayload.TYPE,
        (payload, context) -> {
          Minecraft minecraft = Minecraft.getInstance();
          // A purchase result is applied only when the local player is the recipient, a
          // ProgressionScreen is open, its menu is the player's open container, and that
          // container's id matches the payload. Results for a closed or replaced menu are dropped.
          if (minecraft.player == null
              || minecraft.player != context.player()
              || !(minecraft.gui.screen() instanceof ProgressionScreen screen)
              || minecraft.player.containerMenu != screen.getMenu()
              || screen.getMenu().containerId != payload.containerId()) return;
          // The code is passed as its lower-case enum name, e.g. a constant STATE_CHANGED becomes
          // "state_changed", the form SkillScreenStyle.noticeTone matches.
          screen.onTreePurchaseResult(
              payload.containerId(),
              payload.requestId(),
              payload.nodeId(),
              payload.code().name().toLowerCase(Locale.ROOT),
              payload.observedOwnerRevision());
        });

    // The code selects the key "message.b7_skills.<code>", with the level and the next cost as
    // arguments.
    event.register(
        UpgradeResultPayload.TYPE,
        (payload, context) ->
            context
                .player()
                .sendSystemMessage(
                    Component.translatable(
                        "message.b7_skills." + payload.code(),
                        payload.level(),
                        payload.nextCost())));

    // Same scheme as the upgrade result, with the refund amount as the second argument.
    event.register(
        UndoResultPayload.TYPE,
        (payload, context) ->
            context
                .player()
                .sendSystemMessage(
                    Component.translatable(
                        "message.b7_skills." + payload.code(),
                        payload.level(),
                        payload.refundAmount())));

    // b7_survival declares the feedback payload; its animation lives in HeavyAttackClient.
    event.register(
        HeavyAttackFeedbackPayload.TYPE, (payload, context) -> HeavyAttackClient.accept(payload));

    // The cap is clamped to 0..1 inside update.
    event.register(
        ServerSettingsPayload.TYPE,
        (payload, context) -> ClientServerSettings.update(payload.jumpMultiplierCap()));
  }

  private static boolean openProgression() {
    Minecraft minecraft = Minecraft.getInstance();
    // Returns false with no player or connection, so nothing is sent outside a world; true means
    // only that the request was sent.
    if (minecraft.player == null || minecraft.getConnection() == null) return false;
    ClientPacketDistributor.sendToServer(OpenProgressionPayload.INSTANCE);
    return true;
  }

  private void clientTick(ClientTickEvent.Post event) {
    // Drains every press queued since the last tick, sending one request per press.
    while (OPEN_MENU.consumeClick()) {
      openProgression();
    }
  }
}
