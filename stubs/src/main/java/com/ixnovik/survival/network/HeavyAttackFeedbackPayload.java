// Stand-in for the sibling mod b7_survival's HeavyAttackFeedbackPayload: the server tells clients how an actor's heavy attack goes.
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.combat.HeavyAttackProfile;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HeavyAttackFeedbackPayload(
        int actorId, Phase phase, HeavyAttackProfile.Style style, int windupTicks, int recoveryTicks, Impact impact)
        implements CustomPacketPayload {
    public enum Phase { WINDUP, IMPACT, CANCEL }

    public enum Impact { ENTITY, BLOCK, MISS, NONE }

    public static final CustomPacketPayload.Type<HeavyAttackFeedbackPayload> TYPE =
            new CustomPacketPayload.Type<>(DtcSurvivalMod.id("heavy_attack_feedback"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HeavyAttackFeedbackPayload> STREAM_CODEC =
            StreamCodec.ofMember(HeavyAttackFeedbackPayload::write, HeavyAttackFeedbackPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(actorId);
        buf.writeInt(phase.ordinal());
        buf.writeInt(style.ordinal());
        buf.writeInt(windupTicks);
        buf.writeInt(recoveryTicks);
        buf.writeInt(impact.ordinal());
    }

    private static HeavyAttackFeedbackPayload read(RegistryFriendlyByteBuf buf) {
        return new HeavyAttackFeedbackPayload(buf.readInt(), constant(Phase.values(), buf.readInt()),
                constant(HeavyAttackProfile.Style.values(), buf.readInt()), buf.readInt(), buf.readInt(),
                constant(Impact.values(), buf.readInt()));
    }

    static <E> E constant(E[] values, int ordinal) {
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException("Bad enum ordinal " + ordinal);
        return values[ordinal];
    }

    @Override
    public CustomPacketPayload.Type<HeavyAttackFeedbackPayload> type() {
        return TYPE;
    }
}
