// Stand-in for the sibling mod b7_survival's server side of heavy attacks: answers requests with windup, then impact feedback.
package com.ixnovik.survival.combat;

import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One swing per player: a request with a profiled main-hand item sends WINDUP, and once the windup
 * ticks have passed on the server an IMPACT follows. The stand-in has no hit detection, so every
 * impact is a MISS. A request without a profile is answered with CANCEL; one while a swing runs is
 * ignored.
 */
public final class HeavyAttackService {
    private static final Map<ServerPlayer, Swing> SWINGS = new LinkedHashMap<>();

    private HeavyAttackService() {}

    private static final class Swing {
        private final HeavyAttackProfile profile;
        private int ticksToImpact;

        private Swing(HeavyAttackProfile profile) {
            this.profile = profile;
            this.ticksToImpact = profile.windupTicks();
        }
    }

    public static void request(HeavyAttackRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;
        if (SWINGS.containsKey(player)) return;
        Optional<HeavyAttackProfile> profile = HeavyAttackRules.resolve(player.getMainHandItem());
        if (profile.isEmpty()) {
            send(player, new HeavyAttackFeedbackPayload(player.getId(), HeavyAttackFeedbackPayload.Phase.CANCEL,
                    HeavyAttackProfile.Style.BALANCED, 0, 0, HeavyAttackFeedbackPayload.Impact.NONE));
            return;
        }
        HeavyAttackProfile p = profile.orElseThrow();
        SWINGS.put(player, new Swing(p));
        send(player, new HeavyAttackFeedbackPayload(player.getId(), HeavyAttackFeedbackPayload.Phase.WINDUP,
                p.style(), p.windupTicks(), p.recoveryTicks(), HeavyAttackFeedbackPayload.Impact.NONE));
    }

    /** Runs once per server tick. */
    public static void tick() {
        List<Runnable> impacts = new ArrayList<>();
        Iterator<Map.Entry<ServerPlayer, Swing>> it = SWINGS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerPlayer, Swing> entry = it.next();
            ServerPlayer player = entry.getKey();
            Swing swing = entry.getValue();
            if (!player.isAlive()) {
                it.remove();
                continue;
            }
            if (--swing.ticksToImpact > 0) continue;
            it.remove();
            HeavyAttackProfile p = swing.profile;
            impacts.add(() -> send(player, new HeavyAttackFeedbackPayload(player.getId(),
                    HeavyAttackFeedbackPayload.Phase.IMPACT, p.style(), p.windupTicks(), p.recoveryTicks(),
                    HeavyAttackFeedbackPayload.Impact.MISS)));
        }
        impacts.forEach(Runnable::run);
    }

    /** Drops a running swing (the player left). */
    public static void forget(ServerPlayer player) {
        SWINGS.remove(player);
    }

    /** True while the player's swing waits for its impact. */
    public static boolean swinging(ServerPlayer player) {
        return SWINGS.containsKey(player);
    }

    private static void send(ServerPlayer player, HeavyAttackFeedbackPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
