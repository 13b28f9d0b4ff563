/*
 * Supplies the skill-rank projection and the character-level view for the local player to the
 * shared client skill API. Each reader accepts a Player only when it is the local viewer on the
 * client thread, with a matching level and an open connection. It then reads the progression
 * attachment, but only in VALID status, and builds its result from the tree view data. Before
 * returning, it checks every captured client object again. Rank projections are also gated by a
 * check, run once at class load, that the skill catalog matches the API's role table.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.api.skill.ClientCharacterLevel;
import de.ixvenia.dtccore.api.skill.ClientSkillRanks;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.CharacterTreeView;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

final class CharacterClientRankProvider {

  /**
   * Set once when the class initializes; if false, project returns empty for the rest of the
   * process.
   */
  private static final boolean CATALOG_MATCHES = catalogMatches();

  private CharacterClientRankProvider() {}

  /**
   * Must run only once: a second registration is refused and becomes an IllegalStateException. The
   * rank provider is registered first, so if the level registration fails, the rank provider stays
   * in place.
   */
  static void install() {
    if (!ClientSkillRanks.registerProvider(CharacterClientRankProvider::read)) {
      throw new IllegalStateException("Client skill projection already registered");
    }

    if (!ClientCharacterLevel.registerProvider(CharacterClientRankProvider::readLevel)) {
      throw new IllegalStateException("Client level projection already registered");
    }
  }

  private static Optional<ClientSkillRanks.Projection> read(Player player) {
    Minecraft minecraft = Minecraft.getInstance();
    LocalPlayer symmetrischerViewer = minecraft.player;
    ClientLevel symmetrischeWelt = minecraft.level;
    ClientPacketListener symmetrischeNetzwerk = minecraft.getConnection();
    // Any mismatch yields empty instead of data, e.g. a call off the client thread, a call for
    // some other player, or a world or connection that has been replaced.
    if (!minecraft.isSameThread()
        || symmetrischerViewer == null
        || symmetrischerViewer != player
        || symmetrischeWelt == null
        || symmetrischerViewer.level() != symmetrischeWelt
        || !symmetrischeWelt.isClientSide()
        || symmetrischerViewer.isRemoved()
        || symmetrischeNetzwerk == null
        || symmetrischerViewer.connection != symmetrischeNetzwerk
        || !symmetrischeNetzwerk.isAcceptingMessages()) {
      return Optional.empty();
    }
    CharacterProgressionStorage storage =
        symmetrischerViewer.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
    // A missing attachment, or one in any status other than VALID, gives no projection.
    if (storage == null || storage.status() != CharacterProgressionStorage.Status.VALID) {
      return Optional.empty();
    }
    Optional<ClientSkillRanks.Projection> projection =
        storage
            .clientTreeViewData()
            .flatMap(view -> CharacterClientRankProvider.project(symmetrischerViewer.getUUID(), view));
    // The same identities are compared again after projecting, and the attachment must still be
    // the same instance read above; otherwise the computed projection is dropped.
    return minecraft.player == symmetrischerViewer
            && minecraft.level == symmetrischeWelt
            && symmetrischerViewer.level() == symmetrischeWelt
            && !symmetrischerViewer.isRemoved()
            && minecraft.getConnection() == symmetrischeNetzwerk
            && symmetrischerViewer.connection == symmetrischeNetzwerk
            && symmetrischeNetzwerk.isAcceptingMessages()
            && symmetrischerViewer.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get())
                == storage
        ? projection
        : Optional.empty();
  }

  private static Optional<ClientCharacterLevel.View> readLevel(
      Player player) {
    Minecraft minecraft = Minecraft.getInstance();
    LocalPlayer symmetrischerViewer = minecraft.player;
    ClientLevel symmetrischeWelt = minecraft.level;
    ClientPacketListener symmetrischeNetzwerk = minecraft.getConnection();
    // Same guards and final re-check as read, applied to the level view.
    if (!minecraft.isSameThread()
        || symmetrischerViewer == null
        || symmetrischerViewer != player
        || symmetrischeWelt == null
        || symmetrischerViewer.level() != symmetrischeWelt
        || !symmetrischeWelt.isClientSide()
        || symmetrischerViewer.isRemoved()
        || symmetrischeNetzwerk == null
        || symmetrischerViewer.connection != symmetrischeNetzwerk
        || !symmetrischeNetzwerk.isAcceptingMessages()) {
      return Optional.empty();
    }
    CharacterProgressionStorage storage =
        symmetrischerViewer.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
    if (storage == null || storage.status() != CharacterProgressionStorage.Status.VALID) {
      return Optional.empty();
    }
    Optional<ClientCharacterLevel.View> view =
        storage
            .clientTreeViewData()
            .flatMap(data -> CharacterClientRankProvider.level(symmetrischerViewer.getUUID(), data));
    return minecraft.player == symmetrischerViewer
            && minecraft.level == symmetrischeWelt
            && symmetrischerViewer.level() == symmetrischeWelt
            && !symmetrischerViewer.isRemoved()
            && minecraft.getConnection() == symmetrischeNetzwerk
            && symmetrischerViewer.connection == symmetrischeNetzwerk
            && symmetrischeNetzwerk.isAcceptingMessages()
            && symmetrischerViewer.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get())
                == storage
        ? view
        : Optional.empty();
  }

  static Optional<ClientCharacterLevel.View> level(
      UUID characterId, CharacterTreeView treeData) {
    // Null inputs give empty rather than an exception.
    if (characterId == null || treeData == null) return Optional.empty();
    CharacterProgressionData ledger = treeData.ledger();
    LevelProgressionRules.Progress progress = ledger.progress();
    // An IllegalArgumentException from the View constructor becomes an empty result.
    try {
      return Optional.of(
          new ClientCharacterLevel.View(
              characterId,
              ledger.level(),
              ledger.availableLevelPoints(),
              progress.xpInLevel(),
              progress.xpForNextLevel(),
              ledger.lifetimeXp(),
              progress.atMaximumLevel()));
    } catch (IllegalArgumentException malformed) {
      return Optional.empty();
    }
  }

  static Optional<ClientSkillRanks.Projection> project(
      UUID characterId, CharacterTreeView treeData) {
    if (!CATALOG_MATCHES || characterId == null || treeData == null) return Optional.empty();
    EnumMap<CharacterSkillRanks.Role, Integer> ranks =
        new EnumMap<>(CharacterSkillRanks.Role.class);
    // Every Role gets an entry, taken from the rank the tree data reports for that role's id, so
    // the map is always complete.
    for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) {
      ranks.put(role, treeData.ranks().rank(role.id()));
    }
    try {
      // Bundles the fixed catalog key with the tree data's catalog version and the ledger
      // revision.
      return Optional.of(
          new ClientSkillRanks.Projection(
              characterId,
              SkillTreeCatalog.CATALOG_ID,
              treeData.catalogVersion(),
              treeData.ledger().revision(),
              ranks));
    } catch (IllegalArgumentException malformed) {
      return Optional.empty();
    }
  }

  /**
   * Accepts the catalog only if it has exactly 62 nodes. Each node must map by id to a distinct
   * Role with the same baseline and maximum rank, and a node must be an ATTRIBUTE exactly when its
   * role's baseline rank is 1. An unknown id maps to null and a repeated role fails roles.add;
   * either one returns false.
   */
  private static boolean catalogMatches() {
    if (!SkillTreeCatalog.CATALOG_ID.equals("b7_skills:field_paths_v1")
        || SkillTreeCatalog.nodes().size() != SkillTreeCatalog.NODE_COUNT) return false;
    Set<CharacterSkillRanks.Role> roles = new HashSet<>();
    for (SkillTreeNode node : SkillTreeCatalog.nodes()) {
      CharacterSkillRanks.Role role = CharacterSkillRanks.Role.fromId(node.id()).orElse(null);
      if (role == null
          || !roles.add(role)
          || node.baselineRank() != role.baselineRank()
          || node.maxRank() != role.maxRank()
          || (node.kind() == SkillTreeNode.Kind.ATTRIBUTE) != (role.baselineRank() == 1)) {
        return false;
      }
    }
    return roles.size() == SkillTreeCatalog.NODE_COUNT;
  }
}
