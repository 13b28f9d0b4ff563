/*
 * Common entry point for the b7_skills mod. Its constructor registers attachments, items under
 * both namespaces, creative tabs, menus and game-test functions on the mod event bus. It then adds
 * the network, data-generation and game-test listeners and registers a LOCAL config whose file
 * name carries the legacy name.
 */
package de.ixvenia.pathweaver;

import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.data.PathweaverDataGenerators;
import de.ixvenia.pathweaver.gametest.ProgressionGameTests;
import de.ixvenia.pathweaver.network.PathweaverNetwork;
import de.ixvenia.pathweaver.registry.ModAttachments;
import de.ixvenia.pathweaver.registry.ModCreativeTabs;
import de.ixvenia.pathweaver.registry.ModItems;
import de.ixvenia.pathweaver.registry.ModMenus;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod("b7_skills")
public final class PathweaverProgression {
  public static final String MOD_ID = "b7_skills";
  /**
   * Namespace used by legacyId, next to the current MOD_ID.
   */
  public static final String LEGACY_MOD_ID = "pathweaver_progression";

  public PathweaverProgression(IEventBus modEventBus, ModContainer container) {
    // Registries go on the mod bus in the constructor so they are attached before the bus fires
    // its registration events.
    ModAttachments.REGISTRY.register(modEventBus);
    ModItems.REGISTRY.register(modEventBus);
    ModItems.LEGACY_REGISTRY.register(modEventBus);
    ModCreativeTabs.REGISTRY.register(modEventBus);
    ModMenus.REGISTRY.register(modEventBus);
    ProgressionGameTests.TEST_FUNCTIONS.register(modEventBus);
    modEventBus.addListener(PathweaverNetwork::registerPayloads);
    modEventBus.addListener(PathweaverDataGenerators::gatherData);
    modEventBus.addListener(ProgressionGameTests::register);
    container.registerConfig(
        ModConfig.Type.LOCAL, ProgressionConfig.SPEC, "pathweaver_progression-common.toml");
  }

  /**
   * E.g. id("controls") gives b7_skills:controls, which is the key category used on the client.
   */
  public static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath(MOD_ID, path);
  }

  public static Identifier legacyId(String path) {
    return Identifier.fromNamespaceAndPath(LEGACY_MOD_ID, path);
  }
}
