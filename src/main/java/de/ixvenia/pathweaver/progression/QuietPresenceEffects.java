/*
 * Gives a sneaking player a sneak-speed bonus and makes them less visible to mobs in dim light,
 * both scaled by the Quiet Presence rank. Both paths get the rank from trustedRank. It reads the
 * rank snapshot twice and accepts it only while the player is still the same live, online,
 * crouching player on the server thread; otherwise the rank counts as absent. The amounts come
 * from QuietPresenceRules.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.PathweaverProgression;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

/** Applies the Quiet Presence sneak bonus and visibility reduction. */
public final class QuietPresenceEffects {
    static final Identifier SNEAK = PathweaverProgression.id(
            "character/quiet_presence_sneak");
    /**
     * Set while a rank read is running on this thread, so a nested trustedRank call during the
     * snapshot read returns empty instead of recursing.
     */
    private static final ThreadLocal<Boolean> READING = new ThreadLocal<>();

    private QuietPresenceEffects() {}

    public static void refresh(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Runs only on the server thread and only for the player object the player list currently
        // holds.
        if (!server.isSameThread()
                || player.isRemoved()
                || server.getPlayerList().getPlayer(player.getUUID())
                        != player) {
            return;
        }
        AttributeInstance sneak = player.getAttribute(
                Attributes.SNEAKING_SPEED);
        if (sneak == null) {
            return;
        }
        OptionalInt rank = trustedRank(player);
        // An absent rank, which includes any time the player is not sneaking, removes the bonus,
        // so it lasts only while the conditions in current hold.
        if (rank.isEmpty()) {
            sneak.removeModifier(SNEAK);
        } else {
            applySneak(sneak, rank.getAsInt());
        }
    }

    public static void visibility(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLookingEntity() instanceof Mob mob)) {
            return;
        }
        ServerLevel level = player.level();
        if (!level.getServer().isSameThread()
                || mob.level() != level
                || mob.isRemoved()
                || !mob.isAlive()) {
            return;
        }
        // Captured once so the later recheck can tell whether the player moved during the rank
        // read.
        BlockPos localLightPos = player.blockPosition();
        // Block coordinates shifted right by 4 give chunk coordinates. getChunkNow returns null
        // for a chunk that is not loaded, and then the event is left alone.
        if (level.getChunkSource().getChunkNow(
                        localLightPos.getX() >> 4,
                        localLightPos.getZ() >> 4) == null) {
            return;
        }
        int light = level.getMaxLocalRawBrightness(localLightPos);
        double baseVisibility = event.getVisibilityModifier();
        // Light above 9 is skipped early because visibilityFactor returns 1.0 there; a non-finite
        // or negative base value is also left unchanged.
        if (!Double.isFinite(baseVisibility)
                || baseVisibility < 0.0
                || light < 0
                || light > 9) {
            return;
        }
        OptionalInt rank = trustedRank(player);
        // Rank 0 gives a factor of 1.0, so there is nothing to apply.
        if (rank.isEmpty() || rank.getAsInt() == 0) {
            return;
        }
        if (player.level() != level || mob.level() != level
                || mob.isRemoved() || !mob.isAlive()
                || event.getLookingEntity() != mob
                || !player.blockPosition().equals(localLightPos)
                || Double.compare(
                        baseVisibility,
                        event.getVisibilityModifier()) != 0) {
            // State or visibility value changed while the rank was read.
            return;
        }
        // For example, rank 3 at light 5 multiplies visibility by 1 - 0.39 = 0.61.
        event.modifyVisibility(
                QuietPresenceRules.visibilityFactor(rank.getAsInt(), light));
    }

    private static OptionalInt trustedRank(ServerPlayer player) {
        ServerLevel source = player.level();
        // The connection and tick count captured here let current detect a reconnect, a respawn or
        // a tick change between the start and the end of the read.
        ServerGamePacketListenerImpl originalConnection = player.connection;
        int tick = player.tickCount;
        if (Boolean.TRUE.equals(READING.get())
                || !current(player, source, originalConnection, tick)) {
            return OptionalInt.empty();
        }
        READING.set(true);
        try {
            // Read twice and accept the rank only if both reads agree.
            Optional<CharacterSkillRanks.Snapshot> snapshot =
                    CharacterProgressionApi.skillRanksSnapshot(
                            source.getServer(), player.getUUID());
            Optional<CharacterSkillRanks.Snapshot> confirmation =
                    CharacterProgressionApi.skillRanksSnapshot(
                            source.getServer(), player.getUUID());
            if (snapshot.isEmpty()
                    || !snapshot.equals(confirmation)
                    || !current(
                            player, source, originalConnection, tick)) {
                return OptionalInt.empty();
            }
            return OptionalInt.of(
                    snapshot.orElseThrow().rank(
                            CharacterSkillRanks.Role.QUIET_PRESENCE));
        } finally {
            // Removing the value rather than setting it to false leaves nothing behind on the
            // thread.
            READING.remove();
        }
    }

    /**
     * Both the shift key and the crouching pose must hold. Flying, creative building, riding,
     * elytra flight, sleeping and spectating each rule the bonus out.
     */
    private static boolean current(
            ServerPlayer player,
            ServerLevel source,
            ServerGamePacketListenerImpl originalConnection,
            int tick) {
        MinecraftServer server = source.getServer();
        return server.isSameThread()
                && player.level() == source
                && player.connection == originalConnection
                && player.tickCount == tick
                && server.getPlayerList().getPlayer(player.getUUID())
                        == player
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && !player.getAbilities().flying
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isSleeping()
                && player.isShiftKeyDown()
                && player.isCrouching();
    }

    static void applySneak(AttributeInstance instance, int rank) {
        // Rank 5 gives 0.5 under ADD_MULTIPLIED_BASE, which adds half the base sneak speed.
        double amount = QuietPresenceRules.sneakBonus(rank);
        if (amount == 0.0) {
            instance.removeModifier(SNEAK);
            return;
        }
        AttributeModifier existing = instance.getModifier(SNEAK);
        // The existing modifier is kept only if the operation and the exact amount match and it is
        // not a permanent modifier. Anything else is removed and replaced by a transient copy.
        if (existing != null
                && existing.operation()
                        == AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                && Double.compare(existing.amount(), amount) == 0
                && !instance.getPermanentModifiers().contains(existing)) {
            return;
        }
        instance.removeModifier(SNEAK);
        instance.addTransientModifier(new AttributeModifier(
                SNEAK,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
}
