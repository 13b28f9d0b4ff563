// Stand-in for the sibling mod b7_core's MissionPhysicalProgress: delivery of a mission's money and items into the world.
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;

public final class MissionPhysicalProgress {
    private MissionPhysicalProgress() {
    }

    public enum Channel { MONEY, ITEM, EXTRA_ITEM }

    /** One delivery try: what was owed on the channel when it started. */
    public record Attempt(MissionRewardReceipt.Key key, MissionRewardLimits.Bytes payloadDigest, long startedRevision,
            Channel channel, int deliveredBefore, int requested) {
        public Attempt {
            Objects.requireNonNull(key, "key");
            MissionRewardLimits.digest(payloadDigest);
            Objects.requireNonNull(channel, "channel");
            if (startedRevision < 1 || deliveredBefore < 0 || requested < 1
                    || requested > MissionRewardLimits.MAX_MONEY || deliveredBefore > MissionRewardLimits.MAX_MONEY) {
                throw new IllegalArgumentException("Invalid delivery attempt");
            }
        }
    }

    /** What one attempt actually inserted; the rest stays owed. */
    public record Completion(Attempt attempt, int inserted, int remainder) {
        public Completion {
            Objects.requireNonNull(attempt, "attempt");
            if (inserted < 0 || remainder < 0 || inserted + remainder != attempt.requested()) {
                throw new IllegalArgumentException("Completion must account for the whole request");
            }
        }
    }

    public record Snapshot(int moneyTotal, int moneyDelivered, int itemDelivered, Attempt inFlight,
            Completion lastCompletion, int extraItemTotal, int extraItemDelivered) {
        public Snapshot {
            if (moneyTotal < 1 || moneyTotal > MissionRewardLimits.MAX_MONEY
                    || moneyDelivered < 0 || moneyDelivered > moneyTotal
                    || itemDelivered < 0 || itemDelivered > 1
                    || extraItemTotal < 0 || extraItemTotal > 1
                    || extraItemDelivered < 0 || extraItemDelivered > extraItemTotal) {
                throw new IllegalArgumentException("Invalid physical progress");
            }
            if (inFlight != null && inFlight.deliveredBefore() != delivered(inFlight.channel(), moneyDelivered,
                    itemDelivered, extraItemDelivered)) {
                throw new IllegalArgumentException("In-flight attempt disagrees with delivered amount");
            }
        }

        static int delivered(Channel channel, int money, int item, int extra) {
            return switch (channel) {
                case MONEY -> money;
                case ITEM -> item;
                case EXTRA_ITEM -> extra;
            };
        }

        public int delivered(Channel channel) {
            return delivered(channel, moneyDelivered, itemDelivered, extraItemDelivered);
        }

        public int total(Channel channel) {
            return switch (channel) {
                case MONEY -> moneyTotal;
                case ITEM -> 1;
                case EXTRA_ITEM -> extraItemTotal;
            };
        }

        public int remaining(Channel channel) {
            return total(channel) - delivered(channel);
        }

        public boolean complete() {
            return remaining(Channel.MONEY) == 0 && remaining(Channel.ITEM) == 0 && remaining(Channel.EXTRA_ITEM) == 0;
        }
    }
}
