/*
 * Turns a player's route-finding rank, read from the core progression API, into a transient
 * jump-strength modifier and into gentler fall landings, on the server thread only. refresh
 * recomputes the jump modifier, and falling rewrites a LivingFallEvent's distance and damage
 * multiplier. Both get the rank from trustedRank, which returns one only while current() holds
 * before and after the read. So flying, swimming, riding or instabuild play give no rank.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.PathweaverProgression;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/** Applies server-side route-finding ranks to jump strength and fall landings. */
public final class RouteFindingEffects {
  static final Identifier TREE_JUMP = PathweaverProgression.id("character/jump_technique");
  static final Identifier LEGACY_JUMP = PathweaverProgression.legacyId("skill/highbound");
  static final Identifier LEGACY_FALL = PathweaverProgression.legacyId("skill/surefoot");
  /**
   * Marks a read in progress on this thread, so a nested trustedRank call returns empty instead of
   * reading again.
   */
  private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

  private RouteFindingEffects() {}

  public static void refresh(ServerPlayer player) {
    MinecraftServer server = player.level().getServer();
    // Only the registered, live player object on the server thread is changed; a stale or removed
    // player object is left as it is.
    if (!server.isSameThread() || player.isRemoved() || server.getPlayerList().getPlayer(player.getUUID()) != player) return;
    AttributeInstance attribute = player.getAttribute(Attributes.JUMP_STRENGTH);
    if (attribute == null) return;
    OptionalInt rank = trustedRank(player);
    // Without a trusted rank, which includes every state current() rejects, the tree jump modifier
    // is dropped until a later refresh finds a rank again.
    if (rank.isEmpty()) {
      attribute.removeModifier(TREE_JUMP);
      return;
    }
    applyJump(attribute, rank.getAsInt());
    AttributeInstance fallAttribute = player.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER);
    if (fallAttribute != null) fallAttribute.removeModifier(LEGACY_FALL);
  }

  public static void falling(LivingFallEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;
    double distance = event.getDistance();
    float multiplier = event.getDamageMultiplier();
    if (!Double.isFinite(distance) || distance < 0.0D || !Float.isFinite(multiplier) || multiplier <= 0.0F) return;
    OptionalInt captured = trustedRank(player);
    // Rank 0 changes nothing. If the event was cancelled, or its distance or multiplier changed
    // during the rank read, the captured values are stale and nothing is written.
    if (captured.isEmpty() || captured.getAsInt() == 0 || event.isCanceled()
        || Double.compare(distance, event.getDistance()) != 0 || Float.compare(multiplier, event.getDamageMultiplier()) != 0) return;
    RouteFindingRules.Landing landing = RouteFindingRules.landing(distance, multiplier, captured.getAsInt());
    event.setDistance(landing.distance());
    event.setDamageMultiplier(landing.damageMultiplier());
  }

  private static OptionalInt trustedRank(ServerPlayer player) {
    ServerLevel level = player.level();
    ServerGamePacketListenerImpl connection = player.connection;
    int sessionTick = player.tickCount;
    // Level, connection and tick count are captured first so that current() can detect any change
    // across the read.
    if (Boolean.TRUE.equals(READING.get()) || !current(player, level, connection, sessionTick)) return OptionalInt.empty();
    READING.set(true);
    try {
      Optional<CharacterSkillRanks.Snapshot> snapshot = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
      // Two consecutive snapshots must both be present and equal; if the two reads differ, no rank
      // is returned.
      Optional<CharacterSkillRanks.Snapshot> recheck = CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
      if (snapshot.isEmpty() || !snapshot.equals(recheck) || !current(player, level, connection, sessionTick)) return OptionalInt.empty();
      return OptionalInt.of(snapshot.orElseThrow().rank(CharacterSkillRanks.Role.ROUTE_FINDING));
    } finally {
      READING.remove();
    }
  }

  /**
   * True only on the server thread, for the same level, connection and tick as captured, and only
   * for the registered, alive, non-removed player. The player must also not be spectating,
   * instabuild, flying, riding, fall-flying or sleeping, and not be in water, in lava or on a
   * climbable.
   */
  private static boolean current(ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection, int sessionTick) {
    MinecraftServer server = level.getServer();
    return server.isSameThread() && player.level() == level && player.connection == connection
        && player.tickCount == sessionTick && server.getPlayerList().getPlayer(player.getUUID()) == player
        && player.isAlive() && !player.isRemoved() && !player.isSpectator()
        && !player.getAbilities().instabuild && !player.getAbilities().flying
        && !player.isPassenger() && !player.isFallFlying() && !player.isSleeping()
        && !player.isInWater() && !player.isInLava() && !player.onClimbable();
  }

  static void applyJump(AttributeInstance attribute, int rank) {
    double value = RouteFindingRules.jumpStrengthBonus(rank);
    attribute.removeModifier(LEGACY_JUMP);
    AttributeModifier current = attribute.getModifier(TREE_JUMP);
    // Rank 0 or 1 yields 0 and no modifier; rank 4, for example, adds 0.75 × base jump strength.
    // The modifier is replaced only when it is missing, has another operation or amount, or is
    // permanent. So refreshing an unchanged rank leaves it in place.
    if (value == 0.0D) {
      attribute.removeModifier(TREE_JUMP);
    } else if (current == null || current.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        || Double.compare(current.amount(), value) != 0 || attribute.getPermanentModifiers().contains(current)) {
      attribute.removeModifier(TREE_JUMP);
      attribute.addTransientModifier(new AttributeModifier(TREE_JUMP, value, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
  }
}
