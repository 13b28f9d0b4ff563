// Stand-in for the sibling mod b7_core's PlayerMissionRewardBook: the per-player mission reward state machine.
package de.ixvenia.dtccore.api.mission;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Immutable book of up to two open reward receipts. Sequences closedThrough+1..lastAllocated are
 * exactly the slots. Every transition checks the book revision and the receipt revision it was
 * given, returns this very instance when the request is already satisfied (a replay), and
 * otherwise a new book whose revision and changed receipt revision are one higher. Requests that
 * contradict the stored state throw IllegalArgumentException / IllegalStateException.
 */
public final class PlayerMissionRewardBook {
    private final Snapshot state;

    private PlayerMissionRewardBook(Snapshot state) {
        this.state = state;
    }

    public record Snapshot(int schema, UUID player, UUID epoch, long revision, long closedThrough,
            long lastAllocated, List<MissionRewardReceipt.Snapshot> slots) {
        public static final int SCHEMA = 1;

        public Snapshot {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(epoch, "epoch");
            Objects.requireNonNull(slots, "slots");
            slots = List.copyOf(slots);
        }
    }

    /** Validates a stored book completely and rebuilds it. */
    public static PlayerMissionRewardBook restore(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (snapshot.schema() != Snapshot.SCHEMA || snapshot.revision() < 0 || snapshot.closedThrough() < 0
                || snapshot.lastAllocated() < snapshot.closedThrough()
                || snapshot.slots().size() > MissionRewardLimits.MAX_SLOTS
                || snapshot.lastAllocated() - snapshot.closedThrough() != snapshot.slots().size()) {
            throw new IllegalArgumentException("Invalid mission reward book frame");
        }
        long expected = snapshot.closedThrough();
        var missions = new java.util.HashSet<UUID>();
        for (MissionRewardReceipt.Snapshot slot : snapshot.slots()) {
            expected++;
            if (!slot.key().player().equals(snapshot.player()) || !slot.key().epoch().equals(snapshot.epoch())
                    || slot.key().sequence() != expected || !missions.add(slot.key().mission())
                    || slot.revision() > snapshot.revision()) {
                throw new IllegalArgumentException("Mission reward slot does not belong to this book");
            }
        }
        return new PlayerMissionRewardBook(snapshot);
    }

    public static PlayerMissionRewardBook verifiedEmpty(UUID player, UUID bookId) {
        return new PlayerMissionRewardBook(new Snapshot(Snapshot.SCHEMA, Objects.requireNonNull(player),
                Objects.requireNonNull(bookId), 0L, 0L, 0L, List.of()));
    }

    /** A new book whose sequence 1 is the mission that was already running, as observed. */
    public static PlayerMissionRewardBook verifiedPreEnrollment(UUID player, UUID bookId,
            MissionPreEnrollment preEnrollment) {
        Objects.requireNonNull(preEnrollment, "preEnrollment");
        if (preEnrollment.complete()) {
            throw new IllegalArgumentException("A new pre-enrollment cannot already be complete");
        }
        var key = new MissionRewardReceipt.Key(player, bookId, MissionPreEnrollment.SEQUENCE,
                preEnrollment.mission());
        var offer = preEnrollment.existingOffer().orElse(null);
        var slot = new MissionRewardReceipt.Snapshot(key, preEnrollment.binding(), 0L,
                offer == null ? MissionRewardReceipt.Stage.ACCEPTED : MissionRewardReceipt.Stage.READY, offer, null,
                MissionRewardReceipt.XpState.NOT_RESERVED, -1L, null, MissionRewardReceipt.PhysicalState.NONE, null,
                Map.of());
        var book = restore(new Snapshot(Snapshot.SCHEMA, player, bookId, 0L, 0L, 1L, List.of(slot)));
        preEnrollment.validate(book);
        return book;
    }

    public UUID player() {
        return state.player();
    }

    public long revision() {
        return state.revision();
    }

    public long closedThrough() {
        return state.closedThrough();
    }

    public long lastAllocated() {
        return state.lastAllocated();
    }

    public Snapshot snapshot() {
        return state;
    }

    /** The open receipt for key; throws for a key of another book or a closed or unknown sequence. */
    public MissionRewardReceipt receipt(MissionRewardReceipt.Key key) {
        return new MissionRewardReceipt(slot(key));
    }

    private MissionRewardReceipt.Snapshot slot(MissionRewardReceipt.Key key) {
        Objects.requireNonNull(key, "key");
        for (MissionRewardReceipt.Snapshot slot : state.slots()) {
            if (slot.key().equals(key)) {
                return slot;
            }
        }
        throw new IllegalArgumentException("No open mission receipt for " + key);
    }

    private void checkBook(long bookRevision) {
        if (bookRevision != state.revision()) {
            throw new IllegalStateException("Stale mission book revision " + bookRevision + " != " + state.revision());
        }
    }

    private MissionRewardReceipt.Snapshot checked(long bookRevision, MissionRewardReceipt.Key key,
            long receiptRevision) {
        checkBook(bookRevision);
        MissionRewardReceipt.Snapshot slot = slot(key);
        if (slot.revision() != receiptRevision) {
            throw new IllegalStateException("Stale mission receipt revision " + receiptRevision + " != " + slot.revision());
        }
        return slot;
    }

    private static void open(MissionRewardReceipt.Snapshot slot) {
        if (slot.terminal() || slot.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN) {
            throw new IllegalStateException("Mission receipt is " + slot.stage());
        }
    }

    /** Writes one changed slot with the next receipt and book revision; the stage follows what is settled. */
    private PlayerMissionRewardBook with(MissionRewardReceipt.Snapshot slot, Change change) {
        long nextRevision = Math.addExact(state.revision(), 1L);
        List<MissionRewardReceipt.Snapshot> slots = new ArrayList<>(state.slots());
        int index = slots.indexOf(slot);
        slots.set(index, change.build(slot, Math.addExact(slot.revision(), 1L)));
        return restore(new Snapshot(Snapshot.SCHEMA, state.player(), state.epoch(), nextRevision,
                state.closedThrough(), state.lastAllocated(), slots));
    }

    @FunctionalInterface
    private interface Change {
        MissionRewardReceipt.Snapshot build(MissionRewardReceipt.Snapshot slot, long revision);
    }

    private static MissionRewardReceipt.Snapshot settle(MissionRewardReceipt.Snapshot s, long revision,
            MissionRewardReceipt.Stage stage, MissionRewardReceipt.Offer offer, MissionRewardReceipt.Payload payload,
            MissionRewardReceipt.XpState xp, long reserved, MissionRewardReceipt.XpCompletion completion,
            MissionRewardReceipt.PhysicalState physical, MissionPhysicalProgress.Snapshot progress,
            Map<MissionRewardReceipt.Projection, MissionRewardReceipt.ProjectionCompletion> projections) {
        if (stage == MissionRewardReceipt.Stage.SELECTED
                && (xp == MissionRewardReceipt.XpState.APPLIED || xp == MissionRewardReceipt.XpState.AT_CAP)
                && physical == MissionRewardReceipt.PhysicalState.DELIVERED
                && projections.size() == MissionRewardReceipt.Projection.values().length) {
            stage = MissionRewardReceipt.Stage.COMPLETED;
        }
        return new MissionRewardReceipt.Snapshot(s.key(), s.binding(), revision, stage, offer, payload, xp, reserved,
                completion, physical, progress, projections);
    }

    /** Opens a receipt for a newly accepted mission; closed receipts at the front make room first. */
    public PlayerMissionRewardBook accept(long bookRevision, UUID mission, MissionRewardReceipt.Binding binding) {
        checkBook(bookRevision);
        Objects.requireNonNull(mission, "mission");
        Objects.requireNonNull(binding, "binding");
        for (MissionRewardReceipt.Snapshot slot : state.slots()) {
            if (slot.key().mission().equals(mission)) {
                if (slot.binding().equals(binding)) {
                    return this;
                }
                throw new IllegalArgumentException("Mission already accepted with another binding");
            }
        }
        List<MissionRewardReceipt.Snapshot> slots = new ArrayList<>(state.slots());
        long closedThrough = state.closedThrough();
        while (!slots.isEmpty() && slots.get(0).terminal()) {
            slots.remove(0);
            closedThrough++;
        }
        if (slots.size() >= MissionRewardLimits.MAX_SLOTS) {
            throw new IllegalStateException("Mission reward book is full");
        }
        long sequence = Math.addExact(state.lastAllocated(), 1L);
        var key = new MissionRewardReceipt.Key(state.player(), state.epoch(), sequence, mission);
        slots.add(new MissionRewardReceipt.Snapshot(key, binding, 0L, MissionRewardReceipt.Stage.ACCEPTED, null, null,
                MissionRewardReceipt.XpState.NOT_RESERVED, -1L, null, MissionRewardReceipt.PhysicalState.NONE, null,
                Map.of()));
        return restore(new Snapshot(Snapshot.SCHEMA, state.player(), state.epoch(),
                Math.addExact(state.revision(), 1L), closedThrough, sequence, slots));
    }

    /** Records the offer; the same offer again is a replay, another offer a conflict. */
    public PlayerMissionRewardBook ready(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision,
            MissionRewardReceipt.Offer offer) {
        var slot = checked(bookRevision, key, receiptRevision);
        Objects.requireNonNull(offer, "offer");
        if (slot.offer() != null) {
            if (slot.offer().equals(offer)) {
                return this;
            }
            throw new IllegalArgumentException("Mission offer already fixed");
        }
        if (slot.stage() != MissionRewardReceipt.Stage.ACCEPTED) {
            throw new IllegalStateException("Mission receipt is " + slot.stage());
        }
        return with(slot, (s, revision) -> settle(s, revision, MissionRewardReceipt.Stage.READY, offer, null,
                s.xp(), s.reservedOwnerRevision(), null, s.physical(), null, s.projections()));
    }

    /** Freezes the player's choice; physical delivery becomes owed. */
    public PlayerMissionRewardBook select(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision,
            int choice, MissionRewardReceipt.FrozenStack item, MissionRewardReceipt.FrozenStack currency,
            int extraChoice, MissionRewardReceipt.FrozenStack extraItem) {
        var slot = checked(bookRevision, key, receiptRevision);
        if (slot.offer() == null) {
            throw new IllegalStateException("Mission has no offer yet");
        }
        var payload = new MissionRewardReceipt.Payload(slot.key(), slot.binding(), slot.offer(), choice, item,
                currency, extraChoice, extraItem);
        if (slot.payload() != null) {
            if (slot.payload().equals(payload)) {
                return this;
            }
            throw new IllegalArgumentException("Mission reward already selected");
        }
        if (slot.stage() != MissionRewardReceipt.Stage.READY) {
            throw new IllegalStateException("Mission receipt is " + slot.stage());
        }
        var progress = new MissionPhysicalProgress.Snapshot(slot.offer().money(), 0, 0, null, null,
                extraItem == null ? 0 : 1, 0);
        return with(slot, (s, revision) -> settle(s, revision, MissionRewardReceipt.Stage.SELECTED, s.offer(),
                payload, s.xp(), s.reservedOwnerRevision(), null, MissionRewardReceipt.PhysicalState.READY, progress,
                s.projections()));
    }

    /** Marks the XP as being written at the given owner revision. */
    public PlayerMissionRewardBook reserveXp(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision,
            long ownerRevision) {
        var slot = checked(bookRevision, key, receiptRevision);
        if (ownerRevision < 0) {
            throw new IllegalArgumentException("Negative owner revision");
        }
        if (slot.xp() == MissionRewardReceipt.XpState.RESERVED && slot.reservedOwnerRevision() == ownerRevision) {
            return this;
        }
        open(slot);
        if (slot.payload() == null || slot.xp() != MissionRewardReceipt.XpState.NOT_RESERVED) {
            throw new IllegalStateException("Mission XP cannot be reserved in state " + slot.xp());
        }
        return with(slot, (s, revision) -> settle(s, revision, s.stage(), s.offer(), s.payload(),
                MissionRewardReceipt.XpState.RESERVED, ownerRevision, null, s.physical(), s.physicalProgress(),
                s.projections()));
    }

    /** Stores the outcome of a reserved XP award. */
    public PlayerMissionRewardBook recordXp(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision,
            MissionRewardReceipt.XpCompletion completion) {
        var slot = checked(bookRevision, key, receiptRevision);
        Objects.requireNonNull(completion, "completion");
        if (completion.equals(slot.xpCompletion())) {
            return this;
        }
        open(slot);
        if (slot.xp() != MissionRewardReceipt.XpState.RESERVED || !completion.key().equals(slot.key())
                || !completion.payloadDigest().equals(slot.payload().digest())
                || completion.beforeRevision() != slot.reservedOwnerRevision()) {
            throw new IllegalArgumentException("XP completion does not match the reservation");
        }
        return with(slot, (s, revision) -> settle(s, revision, s.stage(), s.offer(), s.payload(),
                completion.outcome(), s.reservedOwnerRevision(), completion, s.physical(), s.physicalProgress(),
                s.projections()));
    }

    /** Starts delivering what is still owed on one channel. */
    public PlayerMissionRewardBook beginPhysical(long bookRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionPhysicalProgress.Channel channel) {
        var slot = checked(bookRevision, key, receiptRevision);
        Objects.requireNonNull(channel, "channel");
        var progress = slot.physicalProgress();
        if (slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING
                && progress.inFlight().channel() == channel) {
            return this;
        }
        open(slot);
        if (slot.physical() != MissionRewardReceipt.PhysicalState.READY) {
            throw new IllegalStateException("Mission delivery is " + slot.physical());
        }
        int remaining = progress.remaining(channel);
        if (remaining <= 0) {
            throw new IllegalArgumentException("Nothing owed on " + channel);
        }
        var attempt = new MissionPhysicalProgress.Attempt(slot.key(), slot.payload().digest(),
                Math.addExact(slot.revision(), 1L), channel, progress.delivered(channel), remaining);
        var next = new MissionPhysicalProgress.Snapshot(progress.moneyTotal(), progress.moneyDelivered(),
                progress.itemDelivered(), attempt, progress.lastCompletion(), progress.extraItemTotal(),
                progress.extraItemDelivered());
        return with(slot, (s, revision) -> settle(s, revision, s.stage(), s.offer(), s.payload(), s.xp(),
                s.reservedOwnerRevision(), s.xpCompletion(), MissionRewardReceipt.PhysicalState.APPLYING, next,
                s.projections()));
    }

    /** Books what the in-flight (or held) attempt actually inserted. */
    public PlayerMissionRewardBook recordPhysical(long bookRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionPhysicalProgress.Completion completion) {
        var slot = checked(bookRevision, key, receiptRevision);
        Objects.requireNonNull(completion, "completion");
        var progress = slot.physicalProgress();
        if (progress != null && progress.inFlight() == null && completion.equals(progress.lastCompletion())) {
            return this;
        }
        if (slot.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN || slot.terminal()) {
            throw new IllegalStateException("Mission receipt is " + slot.stage());
        }
        if (slot.physical() != MissionRewardReceipt.PhysicalState.APPLYING
                && slot.physical() != MissionRewardReceipt.PhysicalState.HELD
                || !completion.attempt().equals(progress.inFlight())) {
            throw new IllegalArgumentException("Delivery completion does not match the attempt in flight");
        }
        var attempt = completion.attempt();
        int delivered = attempt.deliveredBefore() + completion.inserted();
        int money = progress.moneyDelivered();
        int item = progress.itemDelivered();
        int extra = progress.extraItemDelivered();
        switch (attempt.channel()) {
            case MONEY -> money = delivered;
            case ITEM -> item = delivered;
            case EXTRA_ITEM -> extra = delivered;
        }
        var next = new MissionPhysicalProgress.Snapshot(progress.moneyTotal(), money, item, null, completion,
                progress.extraItemTotal(), extra);
        var physical = next.complete() ? MissionRewardReceipt.PhysicalState.DELIVERED
                : MissionRewardReceipt.PhysicalState.READY;
        return with(slot, (s, revision) -> settle(s, revision, s.stage(), s.offer(), s.payload(), s.xp(),
                s.reservedOwnerRevision(), s.xpCompletion(), physical, next, s.projections()));
    }

    /** Records that one outside record was written for the selected payload. */
    public PlayerMissionRewardBook project(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision,
            MissionRewardReceipt.ProjectionCompletion completion) {
        var slot = checked(bookRevision, key, receiptRevision);
        Objects.requireNonNull(completion, "completion");
        var existing = slot.projections().get(completion.projection());
        if (existing != null) {
            if (existing.equals(completion)) {
                return this;
            }
            throw new IllegalArgumentException("Projection already recorded differently");
        }
        open(slot);
        if (slot.payload() == null || !completion.key().equals(slot.key())
                || !completion.payloadDigest().equals(slot.payload().digest())) {
            throw new IllegalArgumentException("Projection does not match the selected payload");
        }
        var projections = new EnumMap<MissionRewardReceipt.Projection, MissionRewardReceipt.ProjectionCompletion>(
                MissionRewardReceipt.Projection.class);
        projections.putAll(slot.projections());
        projections.put(completion.projection(), completion);
        return with(slot, (s, revision) -> settle(s, revision, s.stage(), s.offer(), s.payload(), s.xp(),
                s.reservedOwnerRevision(), s.xpCompletion(), s.physical(), s.physicalProgress(), projections));
    }

    /** Gives the mission up; only possible while nothing of the reward has been applied. */
    public PlayerMissionRewardBook abort(long bookRevision, MissionRewardReceipt.Key key, long receiptRevision) {
        var slot = checked(bookRevision, key, receiptRevision);
        if (slot.stage() == MissionRewardReceipt.Stage.ABORTED) {
            return this;
        }
        open(slot);
        var progress = slot.physicalProgress();
        if (slot.xp() != MissionRewardReceipt.XpState.NOT_RESERVED || !slot.projections().isEmpty()
                || progress != null && (progress.inFlight() != null || progress.moneyDelivered() != 0
                || progress.itemDelivered() != 0 || progress.extraItemDelivered() != 0)) {
            throw new IllegalStateException("Mission reward already partly applied");
        }
        return with(slot, (s, revision) -> new MissionRewardReceipt.Snapshot(s.key(), s.binding(), revision,
                MissionRewardReceipt.Stage.ABORTED, s.offer(), s.payload(), s.xp(), s.reservedOwnerRevision(), null,
                s.physical(), s.physicalProgress(), s.projections()));
    }

    /** Freezes a receipt whose outcome cannot be known any more; it then needs recovery. */
    public PlayerMissionRewardBook lockUncertain(long bookRevision, MissionRewardReceipt.Key key,
            long receiptRevision) {
        var slot = checked(bookRevision, key, receiptRevision);
        if (slot.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN) {
            return this;
        }
        open(slot);
        var xp = slot.xp() == MissionRewardReceipt.XpState.RESERVED ? MissionRewardReceipt.XpState.LOCKED_UNCERTAIN
                : slot.xp();
        return with(slot, (s, revision) -> new MissionRewardReceipt.Snapshot(s.key(), s.binding(), revision,
                MissionRewardReceipt.Stage.LOCKED_UNCERTAIN, s.offer(), s.payload(), xp, s.reservedOwnerRevision(),
                s.xpCompletion(), s.physical(), s.physicalProgress(), s.projections()));
    }

    /** After a restart: every delivery still APPLYING is parked as HELD in one new book revision. */
    public PlayerMissionRewardBook holdInterruptedPhysical(long bookRevision) {
        checkBook(bookRevision);
        boolean any = false;
        List<MissionRewardReceipt.Snapshot> slots = new ArrayList<>();
        for (MissionRewardReceipt.Snapshot s : state.slots()) {
            if (s.physical() == MissionRewardReceipt.PhysicalState.APPLYING) {
                any = true;
                s = new MissionRewardReceipt.Snapshot(s.key(), s.binding(), Math.addExact(s.revision(), 1L), s.stage(),
                        s.offer(), s.payload(), s.xp(), s.reservedOwnerRevision(), s.xpCompletion(),
                        MissionRewardReceipt.PhysicalState.HELD, s.physicalProgress(), s.projections());
            }
            slots.add(s);
        }
        if (!any) {
            return this;
        }
        return restore(new Snapshot(Snapshot.SCHEMA, state.player(), state.epoch(),
                Math.addExact(state.revision(), 1L), state.closedThrough(), state.lastAllocated(), slots));
    }

    @Override
    public String toString() {
        return "PlayerMissionRewardBook" + state;
    }
}
