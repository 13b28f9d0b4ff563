/*
 * Custom payload reporting the outcome of a skill upgrade: a success flag, a result code, the
 * skill id, a level and the next cost. The static from method copies a
 * ProgressionService.UpgradeResult field for field, and STREAM_CODEC writes and reads those five
 * values in that same component order.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.progression.ProgressionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpgradeResultPayload(
    boolean success,
    String code,
    String skillId,
    int level,
    int nextCost
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpgradeResultPayload> TYPE =
        new CustomPacketPayload.Type<>(PathweaverProgression.id("upgrade_result"));
    /**
     * Both strings are capped at 64 characters by stringUtf8(64), and a longer one makes encoding
     * fail. The two ints use VarInt, so a small level such as 3 takes one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeResultPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL,
            UpgradeResultPayload::success,
            ByteBufCodecs.stringUtf8(64),
            UpgradeResultPayload::code,
            ByteBufCodecs.stringUtf8(64),
            UpgradeResultPayload::skillId,
            ByteBufCodecs.VAR_INT,
            UpgradeResultPayload::level,
            ByteBufCodecs.VAR_INT,
            UpgradeResultPayload::nextCost,
            UpgradeResultPayload::new
        );

    /**
     * Argument order must match the record components, because each value is taken from the
     * accessor of the same name.
     */
    public static UpgradeResultPayload from(final ProgressionService.UpgradeResult result) {
        return new UpgradeResultPayload(
            result.success(),
            result.code(),
            result.skillId(),
            result.level(),
            result.nextCost()
        );
    }

    @Override
    public CustomPacketPayload.Type<UpgradeResultPayload> type() {
        return TYPE;
    }
}
