/*
 * Payload asking to upgrade one skill. It carries the skill id and the rank and revision the
 * sender expects, written as a string of at most 64 characters, a fixed four-byte int and a long.
 */
package de.ixvenia.pathweaver.network;

import de.ixvenia.pathweaver.PathweaverProgression;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpgradeSkillPayload(String skillId, int expectedRank, long expectedRevision) implements CustomPacketPayload {
    public static final Type<UpgradeSkillPayload> TYPE = new Type<>(PathweaverProgression.id("upgrade_skill"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeSkillPayload> STREAM_CODEC =
            StreamCodec.ofMember(UpgradeSkillPayload::encode, UpgradeSkillPayload::decode);

    /**
     * Field order here must match decode exactly, or every field after the mismatch is misread.
     */
    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(skillId, 64);
        buf.writeInt(expectedRank);
        buf.writeLong(expectedRevision);
    }

    private static UpgradeSkillPayload decode(RegistryFriendlyByteBuf buf) {
        return new UpgradeSkillPayload(buf.readUtf(64), buf.readInt(), buf.readLong());
    }

    @Override
    public Type<UpgradeSkillPayload> type() {
        return TYPE;
    }
}
