// Stand-in for the sibling mod b7_survival's HeavyAttackRequestPayload: the client asks the server for a heavy attack.
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HeavyAttackRequestPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HeavyAttackRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(DtcSurvivalMod.id("heavy_attack_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HeavyAttackRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new HeavyAttackRequestPayload());

    @Override
    public CustomPacketPayload.Type<HeavyAttackRequestPayload> type() {
        return TYPE;
    }
}
