// Stand-in for the sibling mod b7_core's LegacyRewardCutover: evidence about old money/item reward stores at enrollment.
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;
import java.util.UUID;

public final class LegacyRewardCutover {
    private LegacyRewardCutover() {
    }

    /** Where the mission state at cutover came from. */
    public enum Origin { VERIFIED_ABSENT, DECODED_VALID, GUARDED_NEW, DECODE_FAILED, UNVERIFIED }

    /** What was found in one legacy store. */
    public enum State { NONE_OBSERVED, HELD_UNATTRIBUTED, ATTRIBUTED, CONFLICTED }

    public enum Channel { MONEY, ITEMS }

    public record Descriptor(UUID player, Channel channel, State state, String sourceFormat, long sourceGeneration,
            long unitsOrRows, MissionRewardLimits.Bytes originalDigest, MissionRewardLimits.Bytes observedDigest) {
        public Descriptor {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(channel, "channel");
            Objects.requireNonNull(state, "state");
            if (sourceFormat == null || sourceFormat.isBlank() || sourceGeneration < 0 || unitsOrRows < 0) {
                throw new IllegalArgumentException("Invalid legacy descriptor");
            }
            MissionRewardLimits.digest(originalDigest);
            MissionRewardLimits.digest(observedDigest);
            if (state == State.NONE_OBSERVED && unitsOrRows != 0) {
                throw new IllegalArgumentException("Nothing observed but units recorded");
            }
        }
    }

    /** Both legacy stores of one player. */
    public record View(Descriptor money, Descriptor items) {
        public View {
            Objects.requireNonNull(money, "money");
            Objects.requireNonNull(items, "items");
            if (money.channel() != Channel.MONEY || items.channel() != Channel.ITEMS
                    || !money.player().equals(items.player())) {
                throw new IllegalArgumentException("Legacy view mixes channels or players");
            }
        }
    }
}
