// Stand-in for the sibling mod b7_core's MissionRewardReceipt: one mission's reward claim inside a player's reward book.
package de.ixvenia.dtccore.api.mission;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Read view of one slot of a PlayerMissionRewardBook; all changes go through the book. */
public final class MissionRewardReceipt {
    private final Snapshot state;

    MissionRewardReceipt(Snapshot state) {
        this.state = Objects.requireNonNull(state, "state");
    }

    public Binding binding() {
        return state.binding();
    }

    public long revision() {
        return state.revision();
    }

    public Optional<Offer> offer() {
        return Optional.ofNullable(state.offer());
    }

    public Optional<Payload> payload() {
        return Optional.ofNullable(state.payload());
    }

    public XpState xpState() {
        return state.xp();
    }

    /** Accepted -> ready (offer known) -> selected (payload chosen) -> completed; or aborted / locked uncertain. */
    public enum Stage { ACCEPTED, READY, SELECTED, COMPLETED, ABORTED, LOCKED_UNCERTAIN }

    public enum XpState { NOT_RESERVED, RESERVED, APPLIED, AT_CAP, LOCKED_UNCERTAIN }

    /** NONE before a payload; READY = owed, nothing in flight; APPLYING = an attempt in flight; HELD = attempt interrupted. */
    public enum PhysicalState { NONE, READY, APPLYING, HELD, DELIVERED }

    /** Outside records that a completed mission must be written into. */
    public enum Projection { TRADER_STANDING, SETTLEMENT_RECORD }

    public enum MissionKind { FETCH, CLEAR, DELIVERY, BURIED_SUPPLIES, RESCUE }

    public enum Eligibility { NOT_ELIGIBLE, ELIGIBLE, MAXED }

    public record Key(UUID player, UUID epoch, long sequence, UUID mission) {
        public Key {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(epoch, "epoch");
            Objects.requireNonNull(mission, "mission");
            if (sequence < 1) {
                throw new IllegalArgumentException("Receipt sequence starts at 1");
            }
        }
    }

    public record Binding(UUID trader, UUID settlement, UUID poi, MissionKind kind, int tier, int contract,
            long missionRevision, MissionRewardLimits.Bytes sourceMissionDigest) {
        /** The only supported mission contract version. */
        public static final int CONTRACT = 3;

        public Binding {
            Objects.requireNonNull(trader, "trader");
            Objects.requireNonNull(settlement, "settlement");
            Objects.requireNonNull(poi, "poi");
            Objects.requireNonNull(kind, "kind");
            if (tier < 1 || tier > 6 || contract != CONTRACT || missionRevision < 1) {
                throw new IllegalArgumentException("Invalid mission binding");
            }
            MissionRewardLimits.digest(sourceMissionDigest);
        }
    }

    public record FrozenStack(String itemId, MissionRewardLimits.Bytes components) {
        public FrozenStack {
            if (itemId == null || itemId.isBlank()) {
                throw new IllegalArgumentException("Missing item id");
            }
            Objects.requireNonNull(components, "components");
        }
    }

    public record XpTerms(String profileId, long profileRevision, long baseXp, int bonusPercent) {
        public XpTerms {
            if (profileId == null || profileId.isBlank() || profileRevision < 1 || baseXp < 0
                    || baseXp > 1_000_000_000L || bonusPercent < 0
                    || bonusPercent > MissionRewardLimits.MAX_BONUS_PERCENT) {
                throw new IllegalArgumentException("Invalid XP terms");
            }
        }

        /** Base XP plus the bonus percentage, rounded down. */
        public long totalXp() {
            return baseXp + baseXp * bonusPercent / 100L;
        }
    }

    public record TierIntent(Eligibility eligibility, int tier, int threshold, long beforeRevision) {
        public TierIntent {
            Objects.requireNonNull(eligibility, "eligibility");
            if (tier < 1 || tier > 6 || threshold < 1 || beforeRevision < 0) {
                throw new IllegalArgumentException("Invalid tier intent");
            }
        }
    }

    /** Money before the CONTRACT_SENSE bonus and the rank stamped when the offer became ready. */
    public record ContractTerms(int baseMoney, int rank) {
        public ContractTerms {
            if (baseMoney < 1 || baseMoney > MissionRewardLimits.MAX_BASE_MONEY || rank < 0
                    || rank > MissionRewardLimits.MAX_CONTRACT_RANK) {
                throw new IllegalArgumentException("Invalid contract terms");
            }
        }

        /** +5 % per rank, rounded down: base 500 at rank 5 pays 625. */
        public int money() {
            return baseMoney * (100 + MissionRewardLimits.MONEY_PERCENT_PER_RANK * rank) / 100;
        }

        /** Rank 5 lets the player pick a second reward. */
        public boolean extraChoice() {
            return rank == MissionRewardLimits.MAX_CONTRACT_RANK;
        }
    }

    public record Offer(List<String> choices, int money, String profileId, long profileRevision, XpTerms xp,
            TierIntent tierIntent, ContractTerms contract) {
        public Offer {
            Objects.requireNonNull(choices, "choices");
            choices = List.copyOf(choices);
            if (choices.isEmpty() || choices.size() > MissionRewardLimits.MAX_CHOICES
                    || choices.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException("Offer needs 1 to 5 reward choices");
            }
            if (profileId == null || profileId.isBlank() || profileRevision < 1) {
                throw new IllegalArgumentException("Invalid offer profile");
            }
            Objects.requireNonNull(xp, "xp");
            Objects.requireNonNull(tierIntent, "tierIntent");
            Objects.requireNonNull(contract, "contract");
            if (money != contract.money()) {
                throw new IllegalArgumentException("Offer money disagrees with its contract terms");
            }
        }

        /** An offer as the mission source makes it: no contract rank yet, money = base money. */
        public Offer(List<String> choices, int baseMoney, String profileId, long profileRevision, XpTerms xp,
                TierIntent tierIntent) {
            this(choices, baseMoney, profileId, profileRevision, xp, tierIntent, new ContractTerms(baseMoney, 0));
        }

        public int baseMoney() {
            return contract.baseMoney();
        }

        /** Stamps the owner's CONTRACT_SENSE rank; money is recomputed from the base, XP is untouched. */
        public Offer withContractRank(int rank) {
            ContractTerms terms = new ContractTerms(contract.baseMoney(), rank);
            return new Offer(choices, terms.money(), profileId, profileRevision, xp, tierIntent, terms);
        }
    }

    /** The player's selection, frozen with everything it was made against. */
    public record Payload(Key key, Binding binding, Offer offer, int choice, FrozenStack item, FrozenStack currency,
            int extraChoice, FrozenStack extraItem) {
        public Payload {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(binding, "binding");
            if (offer == null) {
                throw new IllegalArgumentException("A payload needs the offer it was chosen from");
            }
            Objects.requireNonNull(item, "item");
            Objects.requireNonNull(currency, "currency");
            if (choice < 0 || choice >= offer.choices().size()) {
                throw new IllegalArgumentException("Choice outside the offer");
            }
            if (extraItem == null) {
                if (extraChoice != -1) {
                    throw new IllegalArgumentException("Extra choice without extra item");
                }
            } else if (!offer.contract().extraChoice() || extraChoice < 0
                    || extraChoice >= offer.choices().size() || extraChoice == choice) {
                throw new IllegalArgumentException("Invalid extra choice");
            }
        }

        /** SHA-256 over a fixed encoding of every field; commands echo it to prove what they act on. */
        public MissionRewardLimits.Bytes digest() {
            try {
                var bytes = new ByteArrayOutputStream();
                var out = new DataOutputStream(bytes);
                out.writeUTF("b7_core:mission_payload/1");
                key(out, key);
                out.writeLong(binding.trader().getMostSignificantBits());
                out.writeLong(binding.trader().getLeastSignificantBits());
                out.writeLong(binding.settlement().getMostSignificantBits());
                out.writeLong(binding.settlement().getLeastSignificantBits());
                out.writeLong(binding.poi().getMostSignificantBits());
                out.writeLong(binding.poi().getLeastSignificantBits());
                out.writeUTF(binding.kind().name());
                out.writeInt(binding.tier());
                out.writeInt(binding.contract());
                out.writeLong(binding.missionRevision());
                out.write(binding.sourceMissionDigest().copy());
                out.writeInt(offer.choices().size());
                for (String value : offer.choices()) {
                    text(out, value);
                }
                out.writeInt(offer.money());
                text(out, offer.profileId());
                out.writeLong(offer.profileRevision());
                text(out, offer.xp().profileId());
                out.writeLong(offer.xp().profileRevision());
                out.writeLong(offer.xp().baseXp());
                out.writeInt(offer.xp().bonusPercent());
                out.writeUTF(offer.tierIntent().eligibility().name());
                out.writeInt(offer.tierIntent().tier());
                out.writeInt(offer.tierIntent().threshold());
                out.writeLong(offer.tierIntent().beforeRevision());
                out.writeInt(offer.contract().baseMoney());
                out.writeInt(offer.contract().rank());
                out.writeInt(choice);
                stack(out, item);
                stack(out, currency);
                out.writeInt(extraChoice);
                out.writeBoolean(extraItem != null);
                if (extraItem != null) {
                    stack(out, extraItem);
                }
                out.flush();
                return MissionRewardLimits.sha256(bytes.toByteArray());
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        private static void key(DataOutputStream out, Key key) throws IOException {
            out.writeLong(key.player().getMostSignificantBits());
            out.writeLong(key.player().getLeastSignificantBits());
            out.writeLong(key.epoch().getMostSignificantBits());
            out.writeLong(key.epoch().getLeastSignificantBits());
            out.writeLong(key.sequence());
            out.writeLong(key.mission().getMostSignificantBits());
            out.writeLong(key.mission().getLeastSignificantBits());
        }

        private static void text(DataOutputStream out, String value) throws IOException {
            byte[] raw = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(raw.length);
            out.write(raw);
        }

        private static void stack(DataOutputStream out, FrozenStack stack) throws IOException {
            text(out, stack.itemId());
            byte[] raw = stack.components().copy();
            out.writeInt(raw.length);
            out.write(raw);
        }
    }

    public record XpCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, long beforeRevision,
            long afterRevision, XpState outcome, long acceptedXp) {
        public XpCompletion {
            Objects.requireNonNull(key, "key");
            MissionRewardLimits.digest(payloadDigest);
            Objects.requireNonNull(outcome, "outcome");
            if (beforeRevision < 0 || afterRevision <= beforeRevision || acceptedXp < 0) {
                throw new IllegalArgumentException("Invalid XP completion");
            }
            if (outcome == XpState.APPLIED ? acceptedXp == 0
                    : outcome != XpState.AT_CAP || acceptedXp != 0) {
                throw new IllegalArgumentException("XP completion outcome must be APPLIED (>0) or AT_CAP (0)");
            }
        }
    }

    public record ProjectionCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, Projection projection,
            long revision) {
        public ProjectionCompletion {
            Objects.requireNonNull(key, "key");
            MissionRewardLimits.digest(payloadDigest);
            Objects.requireNonNull(projection, "projection");
            if (revision < 0) {
                throw new IllegalArgumentException("Negative projection revision");
            }
        }
    }

    /**
     * Stored form of a receipt. The constructor checks that the stage, XP and physical parts fit
     * together, so a restored book never holds an impossible receipt.
     */
    public record Snapshot(Key key, Binding binding, long revision, Stage stage, Offer offer, Payload payload,
            XpState xp, long reservedOwnerRevision, XpCompletion xpCompletion, PhysicalState physical,
            MissionPhysicalProgress.Snapshot physicalProgress, Map<Projection, ProjectionCompletion> projections) {
        public Snapshot {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(binding, "binding");
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(xp, "xp");
            Objects.requireNonNull(physical, "physical");
            Objects.requireNonNull(projections, "projections");
            EnumMap<Projection, ProjectionCompletion> copy = new EnumMap<>(Projection.class);
            copy.putAll(projections);
            projections = Collections.unmodifiableMap(copy);
            if (revision < 0 || reservedOwnerRevision < -1) {
                throw invalid("revision");
            }
            boolean selectedOnce = payload != null;
            if (stage == Stage.ACCEPTED && offer != null || stage != Stage.ACCEPTED && stage != Stage.ABORTED
                    && stage != Stage.LOCKED_UNCERTAIN && offer == null) {
                throw invalid("offer");
            }
            if ((stage == Stage.SELECTED || stage == Stage.COMPLETED) && !selectedOnce
                    || (stage == Stage.ACCEPTED || stage == Stage.READY) && selectedOnce) {
                throw invalid("payload");
            }
            if (selectedOnce && (!payload.key().equals(key) || !payload.binding().equals(binding)
                    || !payload.offer().equals(offer))) {
                throw invalid("payload binding");
            }
            // XP part.
            switch (xp) {
                case NOT_RESERVED -> {
                    if (reservedOwnerRevision != -1 || xpCompletion != null) throw invalid("xp");
                }
                case RESERVED -> {
                    if (!selectedOnce || reservedOwnerRevision < 0 || xpCompletion != null) throw invalid("xp");
                }
                case APPLIED, AT_CAP -> {
                    if (!selectedOnce || xpCompletion == null || xpCompletion.outcome() != xp
                            || xpCompletion.beforeRevision() != reservedOwnerRevision
                            || !xpCompletion.key().equals(key)
                            || !xpCompletion.payloadDigest().equals(payload.digest())) throw invalid("xp");
                }
                case LOCKED_UNCERTAIN -> {
                    if (stage != Stage.LOCKED_UNCERTAIN || reservedOwnerRevision < 0 || xpCompletion != null) {
                        throw invalid("xp");
                    }
                }
            }
            // Physical part.
            if (physical == PhysicalState.NONE) {
                if (selectedOnce || physicalProgress != null) throw invalid("physical");
            } else {
                if (!selectedOnce || physicalProgress == null) throw invalid("physical");
                if (physicalProgress.moneyTotal() != offer.money()
                        || physicalProgress.extraItemTotal() != (payload.extraItem() == null ? 0 : 1)) {
                    throw invalid("physical totals");
                }
                boolean inFlight = physicalProgress.inFlight() != null;
                if ((physical == PhysicalState.APPLYING || physical == PhysicalState.HELD) != inFlight) {
                    throw invalid("in-flight");
                }
                if (inFlight && (!physicalProgress.inFlight().key().equals(key)
                        || !physicalProgress.inFlight().payloadDigest().equals(payload.digest()))) {
                    throw invalid("in-flight key");
                }
                if ((physical == PhysicalState.DELIVERED) != physicalProgress.complete()) {
                    throw invalid("delivered");
                }
            }
            for (Map.Entry<Projection, ProjectionCompletion> entry : projections.entrySet()) {
                if (!selectedOnce || entry.getValue().projection() != entry.getKey()
                        || !entry.getValue().key().equals(key)
                        || !entry.getValue().payloadDigest().equals(payload.digest())) {
                    throw invalid("projection");
                }
            }
            boolean settled = (xp == XpState.APPLIED || xp == XpState.AT_CAP) && physical == PhysicalState.DELIVERED
                    && projections.size() == Projection.values().length;
            if ((stage == Stage.COMPLETED) != (settled && stage != Stage.LOCKED_UNCERTAIN)) {
                throw invalid("completion");
            }
            if (stage == Stage.ABORTED && (xp != XpState.NOT_RESERVED || !projections.isEmpty()
                    || physicalProgress != null && (physicalProgress.moneyDelivered() != 0
                    || physicalProgress.itemDelivered() != 0 || physicalProgress.extraItemDelivered() != 0
                    || physical != PhysicalState.READY))) {
                throw invalid("abort after delivery");
            }
        }

        private static IllegalArgumentException invalid(String part) {
            return new IllegalArgumentException("Inconsistent mission receipt: " + part);
        }

        public boolean terminal() {
            return stage == Stage.COMPLETED || stage == Stage.ABORTED;
        }
    }
}
