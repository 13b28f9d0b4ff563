/*
 * Converts a character's mission state (reward book, receipts, enrollment proof) to and from a
 * Minecraft NBT compound, and derives a canonical byte form from it. Encoding walks the state
 * top-down through writer helpers. Decoding mirrors it with reader overloads of the same names
 * that demand an exact key set, correct tag types, printable-ASCII text and inclusive numeric
 * ranges, and throw IllegalArgumentException on any deviation. Optional sub-records are stored as
 * empty compounds or omitted keys, and readers use the presence of a marker key to pick the key
 * set they require. Encoding and ACTIVE decoding also cap the serialized NBT size at 262144 bytes.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionPreEnrollment;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Exact bounded NBT representation of the complete mission-owned character state. */
final class CharacterMissionBookCodec {
    private CharacterMissionBookCodec() {
    }

    /**
     * Writes slot_schema and mode first, then one of two layouts. Outside DISABLED, the book and
     * the enrollment proof must both be present, or orElseThrow throws NoSuchElementException
     * before anything else is written.
     */
    static CompoundTag encode(CharacterTreeOwnerData.MissionXpState state) {
        var tag = new CompoundTag();
        tag.putInt("slot_schema", state.slotSchema());
        tag.putString("mode", state.mode().name());
        // The disabled layout is a fixed zero sequence and an empty slot compound. decode accepts
        // it back only when slot_schema is 1.
        if (state.mode() == CharacterTreeOwnerData.MissionMode.DISABLED) {
            tag.putLong("closed_through_sequence", 0L);
            tag.put("slot", new CompoundTag());
        } else {
            tag.put("book", book(state.book().orElseThrow()));
            tag.put("enrollment", proof(state.enrollment().orElseThrow()));
        }
        // The size check runs on the finished tag, so an oversized book fails here with
        // IllegalArgumentException instead of producing a tag.
        boundEnvelope(tag);
        return tag;
    }

    /**
     * slot_schema must be 1 or 2 and mode must be printable text of at most 16 characters. Schema
     * 1 admits only the disabled layout and schema 2 only the ACTIVE layout. Every other
     * combination, such as schema 2 with mode DISABLED, throws.
     */
    static CharacterTreeOwnerData.MissionXpState decode(CompoundTag tag) {
        var slotSchema = number(tag, "slot_schema", 1, 2);
        var mode = text(tag, "mode", 16);
        if (slotSchema == 1) {
            keys(tag, "slot_schema", "mode", "closed_through_sequence", "slot");
            // The range 0..0 means only a stored zero is accepted.
            number(tag, "closed_through_sequence", 0, 0);
            if (mode.equals("DISABLED") && compound(tag, "slot").isEmpty()) {
                return CharacterTreeOwnerData.MissionXpState.disabled();
            }
            throw invalid();
        }
        keys(tag, "slot_schema", "mode", "book", "enrollment");
        if (mode.equals("DISABLED")) {
            throw invalid();
        } else if (mode.equals("ACTIVE")) {
            // The book snapshot is fully parsed and then passed to PlayerMissionRewardBook.restore
            // before the enrollment proof is read.
            var book = PlayerMissionRewardBook.restore(book(compound(tag, "book")));
            var enrollment = proof(compound(tag, "enrollment"));
            // On the read side the size bound is applied only after every field has been parsed
            // and range-checked.
            boundEnvelope(tag);
            return CharacterTreeOwnerData.MissionXpState.enrolled(book, enrollment);
        } else {
            throw invalid();
        }
    }

    /**
     * Re-encodes the state, so the same bounds and size check apply, then streams the tag tree
     * through canonicalTag into memory. The byte array is the only output, and IOException from
     * the in-memory streams is rethrown unchecked.
     */
    static byte[] canonicalBytes(CharacterTreeOwnerData.MissionXpState state) {
        try {
            var bytes = new ByteArrayOutputStream();
            var output = new DataOutputStream(bytes);
            canonicalTag(encode(state), output);
            // Flushes the data stream before the buffer is read, so no written byte is left out of
            // the result.
            output.flush();
            return bytes.toByteArray();
        } catch (IOException error) {
            throw new IllegalStateException("In-memory mission archive failed", error);
        }
    }

    /**
     * Emits the tag's id byte, then a body whose length is always prefixed. Compounds write their
     * key count and then key/value pairs in sorted key order; lists write their size and then
     * children in list order. For example, a compound holding b=Int 7 and a=Byte 1 becomes: id,
     * count 2, length 1 and "a", Byte id and 1, length 1 and "b", Int id and 7.
     */
    private static void canonicalTag(Tag tag, DataOutputStream out) throws IOException {
        out.writeByte(tag.getId());
        if (tag instanceof CompoundTag compound) {
            // Sorting makes the output independent of the compound's internal map order, so two
            // equal states always yield identical bytes. For the printable-ASCII keys used here,
            // String order matches byte order.
            var keys = compound.keySet().stream().sorted().toList();
            out.writeInt(keys.size());
            for (var key : keys) {
                canonicalText(key, out);
                canonicalTag(compound.get(key), out);
            }
        } else if (tag instanceof ListTag list) {
            out.writeInt(list.size());
            for (var child : list) {
                canonicalTag(child, out);
            }
        } else if (tag instanceof StringTag text) {
            canonicalText(text.value(), out);
        } else if (tag instanceof ByteArrayTag bytes) {
            var raw = bytes.getAsByteArray();
            out.writeInt(raw.length);
            out.write(raw);
        } else if (tag instanceof ByteTag byte_) {
            out.writeByte(byte_.value());
        } else if (tag instanceof IntTag int_) {
            out.writeInt(int_.value());
        } else if (tag instanceof LongTag long_) {
            out.writeLong(long_.value());
        } else {
            throw new IllegalArgumentException("Unsupported canonical mission tag");
        }
    }

    /**
     * Writes a 4-byte length and then standard UTF-8 bytes. This differs from writeUTF, which uses
     * a 2-byte length and modified UTF-8.
     */
    private static void canonicalText(String value, DataOutputStream out) throws IOException {
        var raw = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(raw.length);
        out.write(raw);
    }

    private static CompoundTag book(PlayerMissionRewardBook.Snapshot book) {
        var tag = new CompoundTag();
        tag.putInt("schema", book.schema());
        uuid(tag, "player", book.player());
        uuid(tag, "epoch", book.epoch());
        tag.putLong("revision", book.revision());
        tag.putLong("closed_through", book.closedThrough());
        tag.putLong("last_allocated", book.lastAllocated());
        var slots = new ListTag();
        // Appending at the current size keeps slots in the snapshot's order, which the reader
        // preserves.
        book.slots().forEach(slot -> slots.add(slots.size(), receipt(slot)));
        tag.put("slots", slots);
        return tag;
    }

    /**
     * Accepts at most two slots, each of which must be a compound. schema must be exactly 1, and
     * revision, closed_through and last_allocated must each be at least zero.
     */
    private static PlayerMissionRewardBook.Snapshot book(CompoundTag tag) {
        keys(tag, "schema", "player", "epoch", "revision", "closed_through", "last_allocated", "slots");
        var slots = new ArrayList<MissionRewardReceipt.Snapshot>();
        for (var value : list(tag, "slots", 2)) {
            if (!(value instanceof CompoundTag slot)) {
                throw invalid();
            }
            slots.add(receipt(slot));
        }
        return new PlayerMissionRewardBook.Snapshot((int) number(tag, "schema", 1, 1), uuid(tag, "player"),
                uuid(tag, "epoch"), nonnegative(tag, "revision"), nonnegative(tag, "closed_through"),
                nonnegative(tag, "last_allocated"), slots);
    }

    /**
     * A null offer and a null payload are both stored as empty compounds, which the reader turns
     * back into null. xp_completion and physical_progress follow the same rule through their own
     * writers.
     */
    private static CompoundTag receipt(MissionRewardReceipt.Snapshot value) {
        var tag = new CompoundTag();
        tag.put("key", key(value.key()));
        tag.put("binding", binding(value.binding()));
        tag.putLong("revision", value.revision());
        tag.putString("stage", value.stage().name());
        tag.put("offer", value.offer() == null ? new CompoundTag() : offer(value.offer()));
        var payload = new CompoundTag();
        if (value.payload() != null) {
            payload.putInt("choice", value.payload().choice());
            payload.put("item", stack(value.payload().item()));
            payload.put("currency", stack(value.payload().currency()));
            // The extra pair is written only with an extra item, and the reader uses the presence
            // of extra_choice to decide which of the two key sets it requires.
            if (value.payload().extraItem() != null) {
                payload.putInt("extra_choice", value.payload().extraChoice());
                payload.put("extra_item", stack(value.payload().extraItem()));
            }
        }
        tag.put("payload", payload);
        tag.putString("xp", value.xp().name());
        tag.putLong("reserved_owner_revision", value.reservedOwnerRevision());
        tag.put("xp_completion", xp(value.xpCompletion()));
        tag.putString("physical", value.physical().name());
        tag.put("physical_progress", physical(value.physicalProgress()));
        var projections = new CompoundTag();
        // Each projection is keyed by its enum constant name, and its completion record is nested
        // under that name.
        value.projections().forEach((projection, completion) ->
                projections.put(projection.name(), projection(completion)));
        tag.put("projections", projections);
        return tag;
    }

    /**
     * key, binding and offer are decoded before the payload because the Payload constructor takes
     * all three. choice must lie in 0..4. Without the extra pair, extra choice becomes -1 and the
     * extra item null.
     */
    private static MissionRewardReceipt.Snapshot receipt(CompoundTag tag) {
        keys(tag, "key", "binding", "revision", "stage", "offer", "payload", "xp",
                "reserved_owner_revision", "xp_completion", "physical", "physical_progress",
                "projections");
        var key = key(compound(tag, "key"));
        var binding = binding(compound(tag, "binding"));
        var offerTag = compound(tag, "offer");
        var offer = offerTag.isEmpty() ? null : offer(offerTag);
        var payloadTag = compound(tag, "payload");
        MissionRewardReceipt.Payload payload = null;
        if (!payloadTag.isEmpty()) {
            var extended = payloadTag.contains("extra_choice");
            keys(payloadTag, extended ? new String[]{"choice", "item", "currency", "extra_choice",
                    "extra_item"} : new String[]{"choice", "item", "currency"});
            payload = new MissionRewardReceipt.Payload(key, binding, offer,
                    (int) number(payloadTag, "choice", 0, 4),
                    stack(compound(payloadTag, "item")), stack(compound(payloadTag, "currency")),
                    extended ? (int) number(payloadTag, "extra_choice", 0, 4) : -1,
                    extended ? stack(compound(payloadTag, "extra_item")) : null);
        }
        var projections = new EnumMap<MissionRewardReceipt.Projection, MissionRewardReceipt.ProjectionCompletion>(
                MissionRewardReceipt.Projection.class);
        var projectionTags = compound(tag, "projections");
        // Compound keys are unique, so more entries than enum constants would mean at least one
        // key that is not a constant name. Such input is rejected before any lookup.
        if (projectionTags.size() > MissionRewardReceipt.Projection.values().length) {
            throw invalid();
        }
        for (var name : projectionTags.keySet()) {
            // An unknown name makes Enum.valueOf throw IllegalArgumentException, the same
            // exception type that invalid() produces.
            var projection = MissionRewardReceipt.Projection.valueOf(name);
            projections.put(projection, projection(compound(projectionTags, name)));
        }
        // reserved_owner_revision alone admits -1 as its lower bound. The other revisions here
        // must be at least zero.
        return new MissionRewardReceipt.Snapshot(key, binding, nonnegative(tag, "revision"),
                MissionRewardReceipt.Stage.valueOf(text(tag, "stage", 32)), offer, payload,
                MissionRewardReceipt.XpState.valueOf(text(tag, "xp", 32)),
                number(tag, "reserved_owner_revision", -1, Long.MAX_VALUE),
                xp(compound(tag, "xp_completion")),
                MissionRewardReceipt.PhysicalState.valueOf(text(tag, "physical", 32)),
                physical(compound(tag, "physical_progress")), projections);
    }

    private static CompoundTag key(MissionRewardReceipt.Key value) {
        var tag = new CompoundTag();
        uuid(tag, "player", value.player());
        uuid(tag, "epoch", value.epoch());
        tag.putLong("sequence", value.sequence());
        uuid(tag, "mission", value.mission());
        return tag;
    }

    /**
     * sequence must be at least 1, so a stored zero or a negative sequence is rejected.
     */
    private static MissionRewardReceipt.Key key(CompoundTag tag) {
        keys(tag, "player", "epoch", "sequence", "mission");
        return new MissionRewardReceipt.Key(uuid(tag, "player"), uuid(tag, "epoch"),
                number(tag, "sequence", 1, Long.MAX_VALUE), uuid(tag, "mission"));
    }

    private static CompoundTag binding(MissionRewardReceipt.Binding value) {
        var tag = new CompoundTag();
        uuid(tag, "trader", value.trader());
        uuid(tag, "settlement", value.settlement());
        uuid(tag, "poi", value.poi());
        tag.putString("kind", value.kind().name());
        tag.putInt("tier", value.tier());
        tag.putInt("contract", value.contract());
        tag.putLong("mission_revision", value.missionRevision());
        bytes(tag, "source_digest", value.sourceMissionDigest());
        return tag;
    }

    /**
     * tier must lie in 1..6, contract must be exactly 3, mission_revision must be at least 1, and
     * source_digest goes through digest with its 32-byte cap.
     */
    private static MissionRewardReceipt.Binding binding(CompoundTag tag) {
        keys(tag, "trader", "settlement", "poi", "kind", "tier", "contract", "mission_revision",
                "source_digest");
        return new MissionRewardReceipt.Binding(uuid(tag, "trader"), uuid(tag, "settlement"),
                uuid(tag, "poi"), MissionRewardReceipt.MissionKind.valueOf(text(tag, "kind", 32)),
                (int) number(tag, "tier", 1, 6), (int) number(tag, "contract", 3, 3),
                number(tag, "mission_revision", 1, Long.MAX_VALUE), digest(tag, "source_digest"));
    }

    private static CompoundTag stack(MissionRewardReceipt.FrozenStack value) {
        var tag = new CompoundTag();
        tag.putString("item_id", value.itemId());
        bytes(tag, "components", value.components());
        return tag;
    }

    /**
     * item_id is limited to 256 printable characters and components to 65536 bytes.
     */
    private static MissionRewardReceipt.FrozenStack stack(CompoundTag tag) {
        keys(tag, "item_id", "components");
        return new MissionRewardReceipt.FrozenStack(text(tag, "item_id", 256),
                bytes(tag, "components", 65536));
    }

    private static CompoundTag offer(MissionRewardReceipt.Offer offer) {
        var tag = new CompoundTag();
        var choices = new ListTag();
        offer.choices().forEach(value -> choices.add(choices.size(), StringTag.valueOf(value)));
        tag.put("choices", choices);
        tag.putInt("money", offer.money());
        tag.putString("profile", offer.profileId());
        tag.putLong("profile_revision", offer.profileRevision());
        // A contract rank of 0 is stored by leaving out the contract compound. The reader then
        // rebuilds ContractTerms with the offer money as base and rank 0, so money 120 with rank 0
        // reads back as ContractTerms(120, 0).
        if (offer.contract().rank() != 0) {
            var contract = new CompoundTag();
            contract.putInt("base_money", offer.baseMoney());
            contract.putInt("rank", offer.contract().rank());
            tag.put("contract", contract);
        }
        var xp = new CompoundTag();
        xp.putString("profile", offer.xp().profileId());
        xp.putLong("profile_revision", offer.xp().profileRevision());
        xp.putLong("base", offer.xp().baseXp());
        xp.putInt("bonus_percent", offer.xp().bonusPercent());
        tag.put("xp", xp);
        var intent = new CompoundTag();
        intent.putString("eligibility", offer.tierIntent().eligibility().name());
        intent.putInt("tier", offer.tierIntent().tier());
        intent.putInt("threshold", offer.tierIntent().threshold());
        intent.putLong("before_revision", offer.tierIntent().beforeRevision());
        tag.put("tier_intent", intent);
        return tag;
    }

    /**
     * Requires at most 5 choices, each printable and at most 256 characters. xp base must lie in
     * 0..1_000_000_000 and bonus_percent in 0..50. The tier intent needs tier 1..6 and threshold
     * at least 1, and money must lie in 1..625.
     */
    private static MissionRewardReceipt.Offer offer(CompoundTag tag) {
        var extended = tag.contains("contract");
        keys(tag, extended ? new String[]{"choices", "money", "profile", "profile_revision", "xp",
                "tier_intent", "contract"} : new String[]{"choices", "money", "profile",
                "profile_revision", "xp", "tier_intent"});
        var choices = new ArrayList<String>();
        for (var value : list(tag, "choices", 5)) {
            if (!(value instanceof StringTag text)) {
                throw invalid();
            }
            // List elements are checked with the same text rules as keyed strings.
            choices.add(text(text.value(), 256));
        }
        var xpTag = compound(tag, "xp");
        keys(xpTag, "profile", "profile_revision", "base", "bonus_percent");
        var xp = new MissionRewardReceipt.XpTerms(text(xpTag, "profile", 256),
                number(xpTag, "profile_revision", 1, Long.MAX_VALUE), number(xpTag, "base", 0, 1_000_000_000L),
                (int) number(xpTag, "bonus_percent", 0, 50));
        var intentTag = compound(tag, "tier_intent");
        keys(intentTag, "eligibility", "tier", "threshold", "before_revision");
        var intent = new MissionRewardReceipt.TierIntent(
                MissionRewardReceipt.Eligibility.valueOf(text(intentTag, "eligibility", 32)),
                (int) number(intentTag, "tier", 1, 6), (int) number(intentTag, "threshold", 1, Integer.MAX_VALUE),
                nonnegative(intentTag, "before_revision"));
        // money is read before the contract terms because the fallback for a missing contract
        // compound uses it as the base money.
        var money = (int) number(tag, "money", 1, 625);
        var contract = extended
                ? contractTerms(compound(tag, "contract"))
                : new MissionRewardReceipt.ContractTerms(money, 0);
        return new MissionRewardReceipt.Offer(choices, money, text(tag, "profile", 256),
                number(tag, "profile_revision", 1, Long.MAX_VALUE), xp, intent, contract);
    }

    /**
     * rank must lie in 1..5, so an explicit contract compound can never hold rank 0, which matches
     * the writer's rule of omitting it.
     */
    private static MissionRewardReceipt.ContractTerms contractTerms(CompoundTag tag) {
        keys(tag, "base_money", "rank");
        return new MissionRewardReceipt.ContractTerms((int) number(tag, "base_money", 1, 500),
                (int) number(tag, "rank", 1, 5));
    }

    /**
     * A null completion becomes an empty compound.
     */
    private static CompoundTag xp(MissionRewardReceipt.XpCompletion completion) {
        var tag = new CompoundTag();
        if (completion == null) {
            return tag;
        }
        tag.put("key", key(completion.key()));
        bytes(tag, "digest", completion.payloadDigest());
        tag.putLong("before_revision", completion.beforeRevision());
        tag.putLong("after_revision", completion.afterRevision());
        tag.putString("outcome", completion.outcome().name());
        tag.putLong("accepted", completion.acceptedXp());
        return tag;
    }

    /**
     * An empty compound reads back as null. Otherwise all six keys are required and every number
     * must be at least zero.
     */
    private static MissionRewardReceipt.XpCompletion xp(CompoundTag tag) {
        if (tag.isEmpty()) {
            return null;
        }
        keys(tag, "key", "digest", "before_revision", "after_revision", "outcome", "accepted");
        return new MissionRewardReceipt.XpCompletion(key(compound(tag, "key")), digest(tag, "digest"),
                nonnegative(tag, "before_revision"), nonnegative(tag, "after_revision"),
                MissionRewardReceipt.XpState.valueOf(text(tag, "outcome", 32)), nonnegative(tag, "accepted"));
    }

    private static CompoundTag projection(MissionRewardReceipt.ProjectionCompletion completion) {
        var tag = new CompoundTag();
        tag.put("key", key(completion.key()));
        bytes(tag, "digest", completion.payloadDigest());
        tag.putString("projection", completion.projection().name());
        tag.putLong("revision", completion.revision());
        return tag;
    }

    /**
     * Reads the nested key, a digest of at most 32 bytes, the projection name and a revision of at
     * least zero.
     */
    private static MissionRewardReceipt.ProjectionCompletion projection(CompoundTag tag) {
        keys(tag, "key", "digest", "projection", "revision");
        return new MissionRewardReceipt.ProjectionCompletion(key(compound(tag, "key")),
                digest(tag, "digest"),
                MissionRewardReceipt.Projection.valueOf(text(tag, "projection", 32)),
                nonnegative(tag, "revision"));
    }

    /**
     * A null attempt is stored as an empty compound, both as in_flight and inside last_completion.
     */
    private static CompoundTag attempt(MissionPhysicalProgress.Attempt attempt) {
        var tag = new CompoundTag();
        if (attempt == null) {
            return tag;
        }
        tag.put("key", key(attempt.key()));
        bytes(tag, "digest", attempt.payloadDigest());
        tag.putLong("started_revision", attempt.startedRevision());
        tag.putString("channel", attempt.channel().name());
        tag.putInt("delivered_before", attempt.deliveredBefore());
        tag.putInt("requested", attempt.requested());
        return tag;
    }

    /**
     * started_revision must be at least 1, delivered_before must lie in 0..625 and requested in
     * 1..625.
     */
    private static MissionPhysicalProgress.Attempt attempt(CompoundTag tag) {
        if (tag.isEmpty()) {
            return null;
        }
        keys(tag, "key", "digest", "started_revision", "channel", "delivered_before", "requested");
        return new MissionPhysicalProgress.Attempt(key(compound(tag, "key")), digest(tag, "digest"),
                number(tag, "started_revision", 1, Long.MAX_VALUE),
                MissionPhysicalProgress.Channel.valueOf(text(tag, "channel", 32)),
                (int) number(tag, "delivered_before", 0, 625),
                (int) number(tag, "requested", 1, 625));
    }

    /**
     * The extra-item pair is written only when extraItemTotal is nonzero. last_completion is
     * always present, and it is empty when there is no completion.
     */
    private static CompoundTag physical(MissionPhysicalProgress.Snapshot snapshot) {
        var tag = new CompoundTag();
        if (snapshot == null) {
            return tag;
        }
        tag.putInt("money_total", snapshot.moneyTotal());
        tag.putInt("money_delivered", snapshot.moneyDelivered());
        tag.putInt("item_delivered", snapshot.itemDelivered());
        tag.put("in_flight", attempt(snapshot.inFlight()));
        // A zero total is stored by leaving out both extra keys, and the reader restores 0 for
        // each.
        if (snapshot.extraItemTotal() != 0) {
            tag.putInt("extra_item_total", snapshot.extraItemTotal());
            tag.putInt("extra_item_delivered", snapshot.extraItemDelivered());
        }
        var completion = new CompoundTag();
        if (snapshot.lastCompletion() != null) {
            var value = snapshot.lastCompletion();
            completion.put("attempt", attempt(value.attempt()));
            completion.putInt("inserted", value.inserted());
            completion.putInt("remainder", value.remainder());
        }
        tag.put("last_completion", completion);
        return tag;
    }

    /**
     * An empty compound means no physical progress and reads back as null. money_total must lie in
     * 1..625 and money_delivered in 0..625, and item_delivered is limited to 0..1. When present,
     * extra_item_total must be exactly 1 and extra_item_delivered must lie in 0..1.
     */
    private static MissionPhysicalProgress.Snapshot physical(CompoundTag tag) {
        if (tag.isEmpty()) {
            return null;
        }
        var extended = tag.contains("extra_item_total");
        keys(tag, extended ? new String[]{"money_total", "money_delivered", "item_delivered",
                        "in_flight", "last_completion", "extra_item_total", "extra_item_delivered"}
                : new String[]{"money_total", "money_delivered", "item_delivered", "in_flight",
                "last_completion"});
        var completionTag = compound(tag, "last_completion");
        MissionPhysicalProgress.Completion completion = null;
        if (!completionTag.isEmpty()) {
            keys(completionTag, "attempt", "inserted", "remainder");
            completion = new MissionPhysicalProgress.Completion(attempt(compound(completionTag, "attempt")),
                    (int) number(completionTag, "inserted", 0, 625),
                    (int) number(completionTag, "remainder", 0, 625));
        }
        return new MissionPhysicalProgress.Snapshot((int) number(tag, "money_total", 1, 625),
                (int) number(tag, "money_delivered", 0, 625),
                (int) number(tag, "item_delivered", 0, 1), attempt(compound(tag, "in_flight")),
                completion, extended ? (int) number(tag, "extra_item_total", 1, 1) : 0,
                extended ? (int) number(tag, "extra_item_delivered", 0, 1) : 0);
    }

    /**
     * The boolean is stored as a byte tag. pre_enrollment_v1 is added only when a pre-enrollment
     * exists, and its offer key only when an existing offer is present.
     */
    private static CompoundTag proof(CharacterProgressionApi.MissionEnrollmentProof proof) {
        var tag = new CompoundTag();
        tag.putString("mission_origin", proof.missionOrigin().name());
        bytes(tag, "mission_digest", proof.missionDigest());
        tag.putBoolean("no_unresolved_mission", proof.noUnresolvedMission());
        tag.put("legacy_money", legacy(proof.legacy().money()));
        tag.put("legacy_items", legacy(proof.legacy().items()));
        proof.preEnrollment().ifPresent(pre -> {
            var preTag = new CompoundTag();
            uuid(preTag, "mission", pre.mission());
            preTag.put("binding", binding(pre.binding()));
            bytes(preTag, "observation", pre.observationDigest());
            preTag.putBoolean("complete", pre.complete());
            pre.existingOffer().ifPresent(offer -> preTag.put("offer", offer(offer)));
            tag.put("pre_enrollment_v1", preTag);
        });
        return tag;
    }

    /**
     * Presence of pre_enrollment_v1 selects the key set. The no_unresolved_mission flag is read
     * back as an integer restricted to 0 or 1, and 1 means true.
     */
    private static CharacterProgressionApi.MissionEnrollmentProof proof(CompoundTag tag) {
        var extended = tag.contains("pre_enrollment_v1");
        keys(tag, extended ? new String[]{"mission_origin", "mission_digest", "no_unresolved_mission",
                "legacy_money", "legacy_items", "pre_enrollment_v1"}
                : new String[]{"mission_origin", "mission_digest", "no_unresolved_mission",
                "legacy_money", "legacy_items"});
        return new CharacterProgressionApi.MissionEnrollmentProof(
                LegacyRewardCutover.Origin.valueOf(text(tag, "mission_origin", 32)),
                digest(tag, "mission_digest"), number(tag, "no_unresolved_mission", 0, 1) == 1,
                new LegacyRewardCutover.View(legacy(compound(tag, "legacy_money")),
                        legacy(compound(tag, "legacy_items"))),
                extended ? Optional.of(preEnrollment(compound(tag, "pre_enrollment_v1"))) : Optional.empty());
    }

    /**
     * Presence of offer selects the key set. complete is read back as 0 or 1, and the constructor
     * takes the offer before the complete flag.
     */
    private static MissionPreEnrollment preEnrollment(CompoundTag tag) {
        var extended = tag.contains("offer");
        keys(tag, extended ? new String[]{"mission", "binding", "observation", "complete", "offer"}
                : new String[]{"mission", "binding", "observation", "complete"});
        return new MissionPreEnrollment(uuid(tag, "mission"), binding(compound(tag, "binding")),
                digest(tag, "observation"),
                extended ? Optional.of(offer(compound(tag, "offer"))) : Optional.empty(),
                number(tag, "complete", 0, 1) == 1);
    }

    private static CompoundTag legacy(LegacyRewardCutover.Descriptor value) {
        var tag = new CompoundTag();
        uuid(tag, "player", value.player());
        tag.putString("channel", value.channel().name());
        tag.putString("state", value.state().name());
        tag.putString("source_format", value.sourceFormat());
        tag.putLong("source_generation", value.sourceGeneration());
        tag.putLong("units_or_rows", value.unitsOrRows());
        bytes(tag, "original_digest", value.originalDigest());
        bytes(tag, "observed_digest", value.observedDigest());
        return tag;
    }

    /**
     * channel is capped at 16 characters, state at 32 and source_format at 96. Both generation and
     * row count must be at least zero, and both digests go through digest.
     */
    private static LegacyRewardCutover.Descriptor legacy(CompoundTag tag) {
        keys(tag, "player", "channel", "state", "source_format", "source_generation",
                "units_or_rows", "original_digest", "observed_digest");
        return new LegacyRewardCutover.Descriptor(uuid(tag, "player"),
                LegacyRewardCutover.Channel.valueOf(text(tag, "channel", 16)),
                LegacyRewardCutover.State.valueOf(text(tag, "state", 32)),
                text(tag, "source_format", 96),
                nonnegative(tag, "source_generation"), nonnegative(tag, "units_or_rows"),
                digest(tag, "original_digest"), digest(tag, "observed_digest"));
    }

    /**
     * Requires exact set equality, so a missing key and an extra key are both rejected.
     */
    private static void keys(CompoundTag tag, String... allowed) {
        if (!tag.keySet().equals(Set.of(allowed))) {
            throw invalid();
        }
    }

    /**
     * An absent key yields null, which fails the type test and throws like a wrong tag type.
     */
    private static CompoundTag compound(CompoundTag tag, String key) {
        if (tag.get(key) instanceof CompoundTag value) {
            return value;
        }
        throw invalid();
    }

    /**
     * Only the list's size is checked here. Callers check each element's type.
     */
    private static ListTag list(CompoundTag tag, String key, int max) {
        if (tag.get(key) instanceof ListTag value && value.size() <= max) {
            return value;
        }
        throw invalid();
    }

    private static String text(CompoundTag tag, String key, int max) {
        if (tag.get(key) instanceof StringTag value) {
            return text(value.value(), max);
        }
        throw invalid();
    }

    /**
     * Requires a non-empty string of at most max characters, each in 0x21..0x7e (printable ASCII
     * without space). Character count therefore equals UTF-8 byte count. "ACTIVE" passes, while "a
     * b" fails on the space.
     */
    private static String text(String value, int max) {
        if (value.isEmpty() || value.length() > max
                || !value.chars().allMatch(ch -> ch >= 0x21 && ch <= 0x7e)) {
            throw invalid();
        }
        return value;
    }

    private static void uuid(CompoundTag tag, String key, UUID value) {
        tag.putString(key, value.toString());
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, and it accepts spellings
     * such as uppercase hex or unpadded groups. The round-trip comparison rejects any spelling
     * other than the lowercase 36-character form that the writer produces.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        var value = text(tag, key, 36);
        var parsed = UUID.fromString(value);
        if (!parsed.toString().equals(value)) {
            throw invalid();
        }
        return parsed;
    }

    private static void bytes(CompoundTag tag, String key, MissionRewardLimits.Bytes value) {
        tag.putByteArray(key, value.copy());
    }

    /**
     * Rejects a tag that is missing, is not a byte array or is longer than max bytes.
     */
    private static MissionRewardLimits.Bytes bytes(CompoundTag tag, String key, int max) {
        if (tag.get(key) instanceof ByteArrayTag value && value.size() <= max) {
            return new MissionRewardLimits.Bytes(value.getAsByteArray());
        }
        throw invalid();
    }

    /**
     * Caps the raw bytes at 32 before handing them to MissionRewardLimits.digest.
     */
    private static MissionRewardLimits.Bytes digest(CompoundTag tag, String key) {
        return MissionRewardLimits.digest(bytes(tag, key, 32));
    }

    private static long nonnegative(CompoundTag tag, String key) {
        return number(tag, key, 0, Long.MAX_VALUE);
    }

    /**
     * Both bounds are inclusive, so number(tag, "tier", 1, 6) rejects 7 and 0. A null from
     * exactInteger, whether for a missing key or an unaccepted tag, is rejected too. Callers cast
     * the result to int only where max fits in an int.
     */
    private static long number(CompoundTag tag, String key, long min, long max) {
        var value = CharacterProgressionStorage.exactInteger(tag.get(key));
        if (value == null || value < min || value > max) {
            throw invalid();
        }
        return value;
    }

    /**
     * Builds and returns the exception rather than throwing it, so every caller writes throw
     * invalid() and all failures share one message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid bounded mission state");
    }

    /**
     * Serializes the tag with NbtIo.writeUnnamedTag into a sink that discards the bytes and only
     * counts them. Crossing 262144 bytes aborts the write, and the resulting IOException is
     * rethrown as IllegalArgumentException.
     */
    private static void boundEnvelope(CompoundTag tag) {
        try {
            NbtIo.writeUnnamedTag(tag, new DataOutputStream(new OutputStream() {
                private int count;

                @Override
                public void write(int value) throws IOException {
                    add(1);
                }

                @Override
                public void write(byte[] value, int offset, int length) throws IOException {
                    add(length);
                }

                private void add(int amount) throws IOException {
                    // Comparing amount with the remaining room rather than count plus amount
                    // cannot overflow an int. With count 262000, a 200-byte write exceeds the
                    // remaining 144 and throws.
                    if (amount < 0 || amount > 262144 - count) {
                        throw new IOException("Mission envelope exceeds bound");
                    }
                    count += amount;
                }
            }));
        } catch (IOException error) {
            throw new IllegalArgumentException("Mission envelope exceeds bound", error);
        }
    }
}
