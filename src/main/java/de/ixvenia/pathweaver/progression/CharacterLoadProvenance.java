/*
 * Classifies what a player's saved data held for the character progression attachment and the
 * older progression attachment while it loads, and turns that result into tokens that later steps
 * must show before the owner may change. inspect, inspectLegacy and inspectRelease read the
 * ValueInput. observeRelease binds the release result to one player and server, and
 * ReleaseLoad.complete checks it against the attachments the load actually restored, producing a
 * ReleaseObservation. That observation is then carried across player clones (clonedObservation,
 * afterNativeCopy) and owner commits (afterOwnerCommit); each step returns a new observation or a
 * blocked one. Every step requires the server thread, and any failure collapses to a blocked or
 * UNREADABLE result instead of throwing.
 */
package de.ixvenia.pathweaver.progression;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;

public final class CharacterLoadProvenance {
    private CharacterLoadProvenance() {}

    /**
     * Checks only whether the new attachment key exists inside the attachments child. The result
     * is LOADED_ABSENT when the attachments entry is missing or lacks the key, and UNREADABLE when
     * the entry is listed but cannot be opened as a child or any read throws.
     */
    public static State inspect(ValueInput input) {
        try {
            String attachments = "neoforge:attachments";
            if (!input.keySet().contains(attachments)) return State.LOADED_ABSENT;
            Optional<ValueInput> bag = input.child(attachments);
            if (bag.isEmpty()) return State.UNREADABLE;
            return bag.get().keySet().contains("pathweaver_progression:character_progression")
                ? State.LOADED_PRESENT : State.LOADED_ABSENT;
        } catch (RuntimeException error) {
            return State.UNREADABLE;
        }
    }

    /**
     * A readable result with an empty value means no legacy record was stored, or the attachments
     * child could not be opened. A readable result with a value means the record parsed under the
     * strict rules. Any exception, including a shape readStrictLegacy rejects or a failed decode,
     * gives readable=false, which matches never accepts.
     */
    public static LegacyObservation inspectLegacy(ValueInput input) {
        try {
            Optional<ValueInput> bag = input.child("neoforge:attachments");
            if (bag.isEmpty() || !bag.get().keySet().contains("pathweaver_progression:progression")) return new LegacyObservation(true, Optional.empty());
            // Decodes the legacy entry as a raw CompoundTag so its exact keys and tag types can be
            // checked; orElseThrow sends a failed decode into the catch branch.
            var nbt = bag.get().rawChildOrEmpty("pathweaver_progression:progression")
                .read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC)).orElseThrow();
            return new LegacyObservation(true, Optional.of(readStrictLegacy(nbt)));
        } catch (RuntimeException error) {
            return new LegacyObservation(false, Optional.empty());
        }
    }

    // Legacy data uses keys "levels" and optional "last_upgrade". Only
    // those two exact shapes and their runtime invariants are an owner.
    private static ProgressionData readStrictLegacy(CompoundTag nbt) {
        if (!nbt.keySet().equals(java.util.Set.of("levels"))
            && !nbt.keySet().equals(java.util.Set.of("levels", "last_upgrade")))
            throw new IllegalArgumentException("Legacy keys");
        // levels must be a compound tag; a list or number under that key rejects the record.
        if (!(nbt.get("levels") instanceof CompoundTag raw)) {
            throw new IllegalArgumentException("Legacy levels");
        }
        // LinkedHashMap keeps the key order in which the tag yields its keys.
        var levels = new java.util.LinkedHashMap<String, Integer>();
        // Each key must resolve through Skill.byId to a skill whose id is exactly the same string,
        // so a key byId accepts but spells differently is still rejected. Each value must be a
        // whole number from 0 to that skill's maxLevel; for example, a stored 7 for a skill with
        // maxLevel 5 throws.
        for (String id : raw.keySet()) {
            Skill skill = Skill.byId(id).orElseThrow();
            Long stored = CharacterProgressionStorage.exactInteger(raw.get(id));
            if (!skill.id().equals(id) || stored == null || stored < 0
                || stored > skill.maxLevel()) throw new IllegalArgumentException("Legacy rank");
            levels.put(id, stored.intValue());
        }
        Optional<ProgressionData.UpgradeTransaction> receipt = Optional.empty();
        if (nbt.contains("last_upgrade")) {
            if (!(nbt.get("last_upgrade") instanceof CompoundTag last)) throw new IllegalArgumentException("Legacy receipt");
            // Two receipt shapes are accepted: these four fields, or the same four plus
            // refundable; any other key set throws.
            var schema1 = java.util.Set.of("transaction_id", "skill_id", "previous_level", "paid_experience");
            var schema3 = java.util.Set.of("transaction_id", "skill_id", "previous_level", "paid_experience", "refundable");
            if (!last.keySet().equals(schema1) && !last.keySet().equals(schema3)) throw new IllegalArgumentException("Legacy receipt fields");
            // Both text fields must be real string tags, not numbers or compounds.
            if (!(last.get("transaction_id") instanceof StringTag id) || !(last.get("skill_id") instanceof StringTag skill)) {
                throw new IllegalArgumentException("Legacy receipt text");
            }
            Long previous = CharacterProgressionStorage.exactInteger(last.get("previous_level"));
            Long paid = CharacterProgressionStorage.exactInteger(last.get("paid_experience"));
            // A four-field receipt has no refundable entry and defaults to 1, so it is read as
            // refundable.
            Long refundable = last.contains("refundable") ? CharacterProgressionStorage.exactInteger(last.get("refundable")) : 1L;
            // Allowed ranges: previous_level 0 to 100, paid_experience 0 to Integer.MAX_VALUE so
            // that intValue cannot wrap, and refundable exactly 0 or 1.
            if (previous == null || previous < 0 || previous > 100
                || paid == null || paid < 0 || paid > Integer.MAX_VALUE
                || refundable == null || refundable < 0 || refundable > 1) {
                throw new IllegalArgumentException("Legacy receipt number");
            }
            var candidate = new ProgressionData.UpgradeTransaction(
                id.value(), skill.value(), previous.intValue(), paid.intValue(), refundable == 1);
            // Even with valid numbers, the receipt must pass isStructurallyValid and name a skill
            // whose canonical id equals the stored text; an unknown skill makes orElseThrow throw,
            // which callers catch as a RuntimeException.
            if (!candidate.isStructurallyValid() || !Skill.byId(skill.value()).orElseThrow().id().equals(skill.value())) {
                throw new IllegalArgumentException("Legacy receipt validity");
            }
            receipt = Optional.of(candidate);
        }
        return new ProgressionData(levels, receipt);
    }

    /**
     * Possible results: (null, absent) when neither attachment was stored; legacyOnly alone when
     * only the legacy entry exists and parses; expected alone when the new entry holds owner data;
     * expected plus legacy when the new storage has no owner data and zero spent points.
     * Everything else, including any exception, is blocked.
     */
    public static ReleaseLoad inspectRelease(ValueInput input) {
        try {
            String attachments = "neoforge:attachments";
            if (!input.keySet().contains(attachments)) return new ReleaseLoad(null, true);
            Optional<ValueInput> bag = input.child(attachments);
            if (bag.isEmpty()) return ReleaseLoad.blocked();
            // Decodes the whole attachments bag as one compound so the tag type under each key can
            // be tested; a failed decode throws into the catch.
            CompoundTag nbt = bag.orElseThrow().read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC)).orElseThrow();
            String key = "pathweaver_progression:character_progression";
            boolean absentLegacy = !nbt.contains("pathweaver_progression:progression");
            if (!nbt.contains(key)) {
                if (absentLegacy) return new ReleaseLoad(null, true);
                // With only the legacy entry present, it must be a compound and pass
                // readStrictLegacy; a rejected shape throws and also ends blocked.
                return nbt.get("pathweaver_progression:progression") instanceof CompoundTag legacy
                    ? new ReleaseLoad(null, false, readStrictLegacy(legacy), null, null, false) : ReleaseLoad.blocked();
            }
            if (nbt.get(key) instanceof CompoundTag storage) {
                // The loaded storage is taken as the owner only when authoritative, that is, when
                // it holds legacy or tree owner data.
                CharacterProgressionStorage loaded = CharacterProgressionStorage.fromPersisted(storage);
                if (authoritative(loaded)) return new ReleaseLoad(loaded, false);
                // A non-authoritative owner may still adopt legacy data, but only
                // while no level points have been spent; anything else is blocked.
                if (loaded.validData().map(CharacterProgressionData::spentLevelPoints).filter(spent -> spent == 0).isPresent()) {
                    // Missing legacy data counts as an empty progression.
                    if (!absentLegacy && !(nbt.get("pathweaver_progression:progression") instanceof CompoundTag)) {
                        return ReleaseLoad.blocked();
                    }
                    // With no legacy entry, an empty ProgressionData stands in, and the final flag
                    // is set so the ledger policy knows no legacy record existed.
                    ProgressionData legacy = absentLegacy ? new ProgressionData()
                        : readStrictLegacy((CompoundTag) nbt.get("pathweaver_progression:progression"));
                    return new ReleaseLoad(loaded, false, legacy, null, null, absentLegacy);
                }
            }
            return ReleaseLoad.blocked();
        } catch (RuntimeException error) {
            return ReleaseLoad.blocked();
        }
    }

    /**
     * Must run on the server thread for a player not yet removed. The inspection result is bound
     * to this player, held weakly, and to its server, and ReleaseLoad.complete(ServerPlayer) later
     * requires both to match. A blocked inspection keeps its blocked values, because the fields
     * are copied unchanged.
     */
    public static ReleaseLoad observeRelease(ServerPlayer player, ValueInput input) {
        if (!player.level().getServer().isSameThread() || player.isRemoved()) return ReleaseLoad.blocked();
        ReleaseLoad inspected = inspectRelease(input);
        return new ReleaseLoad(inspected.expected, inspected.absent, inspected.legacyOnly,
            new java.lang.ref.WeakReference<>(player), player.level().getServer(), inspected.schema1LegacyAbsent);
    }

    /**
     * Grants the absent observation only to a player that has never begun loading, carries neither
     * attachment, and has no player data file according to provenAbsent; any failed condition
     * gives blocked.
     */
    public static ReleaseObservation freshObservation(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()
            || ((Access) player).dtc$characterLoadState() != State.NEVER_LOADED
            || player.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.CHARACTER_PROGRESSION.get()) != null
            || player.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.PROGRESSION.get()) != null
            || !provenAbsent(player)) return ReleaseObservation.blocked();
        return new ReleaseObservation(null, true);
    }

    /**
     * The two players must be distinct objects on the same server, checked on its thread, with the
     * same UUID.
     */
    public static ReleaseObservation clonedObservation(ServerPlayer original, ServerPlayer restored) {
        if (original == restored || original.level().getServer() != restored.level().getServer()
            || !restored.level().getServer().isSameThread()
            || !original.getUUID().equals(restored.getUUID())) return ReleaseObservation.blocked();
        CharacterProgressionStorage beforeOriginal = original.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.CHARACTER_PROGRESSION.get());
        CharacterProgressionStorage beforeRestored = restored.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.CHARACTER_PROGRESSION.get());
        ReleaseObservation before = ((Access) original).dtc$characterReleaseObservation();
        // The original's observation must still vouch for its current attachments, both storages
        // must hold owner data, and their save payloads must be equal. Only then is the
        // observation moved onto the restored storage.
        if (!before.authorizes(beforeOriginal, original.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.PROGRESSION.get())) || !authoritative(beforeOriginal) || !authoritative(beforeRestored) || !beforeOriginal.payloadForSave().equals(beforeRestored.payloadForSave())) {
            return ReleaseObservation.blocked();
        }
        return before.afterNativeCopy(beforeOriginal, beforeRestored);
    }

    /**
     * Null storage, or storage with neither legacy nor tree owner data, is never authoritative.
     */
    private static boolean authoritative(CharacterProgressionStorage data) {
        return data != null && (data.legacyOwnerData().isPresent() || data.treeOwnerData().isPresent());
    }

    /**
     * Returns true right after a load that found no attachment, and false for any other load state
     * except NEVER_LOADED. For a never-loaded player, both <uuid>.dat and <uuid>.dat_old must be
     * missing from the player directory. Files.notExists returns false when existence cannot be
     * determined, so an inaccessible directory does not count as proven absent.
     */
    public static boolean provenAbsent(ServerPlayer player) {
        if (((Access) player).dtc$characterLoadState() == State.LOADED_ABSENT) return true;
        if (((Access) player).dtc$characterLoadState() != State.NEVER_LOADED) return false;
        MinecraftServer server = player.level().getServer();
        java.util.UUID owner = player.getUUID();
        java.util.UUID single = server.getWorldData().getSinglePlayerUUID();
        // For the singleplayer owner, the world's stored single-player UUID names the file
        // whenever that UUID is set.
        if (server.isSingleplayerOwner(player.nameAndId()) && single != null) owner = single;
        java.nio.file.Path root = server.getPlayerList().getPlayerIo().getPlayerDir().toPath();
        return java.nio.file.Files.notExists(root.resolve(owner + ".dat"))
            && java.nio.file.Files.notExists(root.resolve(owner + ".dat_old"));
    }

    /**
     * Players passed to this class are cast to this interface; a player that does not implement it
     * makes those casts throw ClassCastException.
     */
    public interface Access {
        State dtc$characterLoadState();
        void dtc$characterLoadBegin(ValueInput input);
        void dtc$characterLoadComplete();
        void dtc$characterCloneFrom(ServerPlayer original);
        void dtc$characterConfirmFresh();
        ReleaseObservation dtc$characterReleaseObservation();
        void dtc$characterOwnerCommitted(CharacterProgressionStorage expected, CharacterProgressionStorage attempted);
    }

    public record LegacyObservation(boolean readable, Optional<ProgressionData> expected) {
        /**
         * An unreadable observation never matches. When no legacy record was stored, any current
         * value matches, including null. Otherwise current must be non-null, with equal levels and
         * lastUpgrade.
         */
        public boolean matches(ProgressionData current) {
            if (!readable) return false;
            return expected.isEmpty() || current != null
                && expected.get().levels().equals(current.levels())
                && expected.get().lastUpgrade().equals(current.lastUpgrade());
        }
    }

    /**
     * Immutable result of inspecting a load. The blocked form has no expected storage, is not
     * absent and has no legacy data, and both complete methods turn it into a blocked observation.
     */
    public static final class ReleaseLoad {
        private final CharacterProgressionStorage expected;
        private final boolean absent;
        private final ProgressionData legacyOnly;
        private final boolean schema1LegacyAbsent;
        private final java.lang.ref.WeakReference<ServerPlayer> loadPlayer;
        private final MinecraftServer loadServer;
        private ReleaseLoad(CharacterProgressionStorage expected, boolean absent) { this(expected, absent, null, null, null, false); }

        private ReleaseLoad(CharacterProgressionStorage expected, boolean absent, ProgressionData legacyOnly,
                java.lang.ref.WeakReference<ServerPlayer> loadPlayer, MinecraftServer loadServer) {
            this(expected, absent, legacyOnly, loadPlayer, loadServer, false);
        }

        private ReleaseLoad(CharacterProgressionStorage expected, boolean absent, ProgressionData legacyOnly,
                java.lang.ref.WeakReference<ServerPlayer> loadPlayer, MinecraftServer loadServer,
                boolean schema1LegacyAbsent) {
            this.expected = expected;
            this.absent = absent;
            this.legacyOnly = legacyOnly;
            this.loadPlayer = loadPlayer;
            this.loadServer = loadServer;
            this.schema1LegacyAbsent = schema1LegacyAbsent;
        }

        private static ReleaseLoad blocked() { return new ReleaseLoad(null, false); }

        /**
         * Without expected storage, the legacy-only policy decides. With it, the ledger policy
         * also receives the loaded storage and the absent-legacy flag. An empty result means the
         * adoption is refused.
         */
        Optional<CharacterOwnerData> adoptionValue(CharacterProgressionStorage restored, ProgressionData legacyCandidate) {
            return expected == null
                ? LegacyOnlyAdoptionPolicy.prepare(legacyOnly, restored, legacyCandidate)
                : LegacyLedgerAdoptionPolicy.prepare(expected, restored, legacyOnly, legacyCandidate, schema1LegacyAbsent);
        }

        /**
         * The player must be the very object and server captured by observeRelease, still on the
         * server thread and not removed. It then reads the attachments the load actually restored.
         * Without legacy data it defers to the storage comparison; with legacy data it records a
         * snapshot of these exact attachment objects, or blocks when the policy refuses.
         */
        public ReleaseObservation complete(ServerPlayer player) {
            if (loadPlayer == null || loadPlayer.get() != player || loadServer != player.level().getServer()
                || !loadServer.isSameThread() || player.isRemoved()) return ReleaseObservation.blocked();
            CharacterProgressionStorage restored = player.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.CHARACTER_PROGRESSION.get());
            ProgressionData legacyCandidate = player.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.PROGRESSION.get());
            if (legacyOnly == null) return complete(restored, legacyCandidate);
            return adoptionValue(restored, legacyCandidate)
                .map(owner -> new ReleaseObservation(new LegacyOnlyAdoption(player, restored, legacyCandidate, owner)))
                .orElseGet(ReleaseObservation::blocked);
        }

        /**
         * Legacy adoption loads are refused here. A present-owner load needs the restored storage
         * to be authoritative and to save the same payload as what was read. An absent load needs
         * both attachments still null; for example, a restored non-null storage after an empty
         * inspection is blocked.
         */
        public ReleaseObservation complete(CharacterProgressionStorage restored, ProgressionData legacyCandidate) {
            if (legacyOnly != null) return ReleaseObservation.blocked();
            if (!absent) return authoritative(expected) && authoritative(restored)
                && expected.payloadForSave().equals(restored.payloadForSave())
                ? new ReleaseObservation(restored, false) : ReleaseObservation.blocked();
            return restored == null && legacyCandidate == null ? new ReleaseObservation(null, true) : ReleaseObservation.blocked();
        }
    }

    /**
     * Snapshot of the player, server, UUID and the exact attachment objects seen at completion.
     * Later checks compare these by identity, so any replacement of an attachment in between voids
     * the adoption.
     */
    private static final class LegacyOnlyAdoption {
        private final java.lang.ref.WeakReference<ServerPlayer> player;
        private final MinecraftServer server;
        private final java.util.UUID id;
        private final ProgressionData loadedLegacy;
        private final CharacterProgressionStorage loadedCharacter;
        private final CharacterOwnerData adopted;

        private LegacyOnlyAdoption(ServerPlayer player, CharacterProgressionStorage loadedCharacter,
                ProgressionData loadedLegacy, CharacterOwnerData adopted) {
            this.loadedCharacter = loadedCharacter;
            this.player = new java.lang.ref.WeakReference<>(player);
            this.server = player.level().getServer();
            this.id = player.getUUID();
            this.loadedLegacy = loadedLegacy;
            this.adopted = adopted;
        }

        /**
         * The player must still be the same live object on its server's thread, listed under its
         * UUID in the player list, not blocked by a purchase for that UUID, and still carrying the
         * same legacy attachment object.
         */
        private boolean current(ServerPlayer candidate) {
            return candidate != null && this.player.get() == candidate && candidate.level().getServer() == server
                && server.isSameThread() && !candidate.isRemoved() && id.equals(candidate.getUUID())
                && server.getPlayerList().getPlayer(id) == candidate
                && !CharacterProgressionOwner.blockedByPurchase(id)
                && candidate.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.PROGRESSION.get()) == loadedLegacy;
        }

        /**
         * Checked before the commit: the values passed in and the live character attachment must
         * all be the snapshotted objects.
         */
        private boolean before(ServerPlayer candidate, CharacterProgressionStorage restored, ProgressionData legacyCandidate) {
            return restored == loadedCharacter && legacyCandidate == loadedLegacy && current(candidate)
                && candidate.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.CHARACTER_PROGRESSION.get()) == loadedCharacter;
        }

        /**
         * Checked after the commit: the replaced attachment must be the snapshotted one, and the
         * new live attachment must carry the very owner data prepared at completion.
         */
        private boolean confirmed(CharacterProgressionStorage previousAttachment, CharacterProgressionStorage current) {
            ServerPlayer candidate = player.get();
            return previousAttachment == loadedCharacter && current != null && current(candidate)
                && current.legacyOwnerData().orElse(null) == adopted
                && candidate.getExistingDataOrNull(de.ixvenia.pathweaver.registry.ModAttachments.CHARACTER_PROGRESSION.get()) == current;
        }
    }

    /**
     * Token that vouches for one storage object, or for the absence of both attachments. The
     * blocked form vouches for nothing: authorizes, afterNativeCopy and afterOwnerCommit all fail,
     * because authoritative(null) is false.
     */
    public static final class ReleaseObservation {
        private final CharacterProgressionStorage expected;
        private final boolean absent;
        private final LegacyOnlyAdoption legacyOnly;
        private ReleaseObservation(CharacterProgressionStorage expected, boolean absent) { this.expected = expected; this.absent = absent; this.legacyOnly = null; }
        /**
         * Only a legacy adoption observation whose snapshot still holds yields new owned storage
         * wrapping the prepared owner data; otherwise the result is empty.
         */
        Optional<CharacterProgressionStorage> prepareLegacyAdoption(ServerPlayer player,
                CharacterProgressionStorage restored, ProgressionData legacyCandidate) {
            return legacyOnly != null && legacyOnly.before(player, restored, legacyCandidate)
                ? Optional.of(CharacterProgressionStorage.owned(legacyOnly.adopted)) : Optional.empty();
        }
        private ReleaseObservation(LegacyOnlyAdoption legacyOnly) { this.expected = null; this.absent = false; this.legacyOnly = legacyOnly; }
        public static ReleaseObservation blocked() { return new ReleaseObservation(null, false); }
        /**
         * Compares by identity. An absent observation authorizes only while both attachments are
         * still null.
         */
        boolean authorizes(CharacterProgressionStorage current, ProgressionData legacyCandidate) { return expected == current && (absent ? current == null && legacyCandidate == null : authoritative(current)); }
        /**
         * The result vouches for the copy object, so the source's observation no longer matches
         * the copy.
         */
        public ReleaseObservation afterNativeCopy(CharacterProgressionStorage source, CharacterProgressionStorage copy) {
            return expected == source && !absent && authoritative(source) && authoritative(copy)
                && source.payloadForSave().equals(copy.payloadForSave())
                ? new ReleaseObservation(copy, false) : blocked();
        }
        public ReleaseObservation afterOwnerCommit(CharacterProgressionStorage previous, CharacterProgressionStorage current) {
            // For a legacy adoption, success depends only on confirmed.
            if (legacyOnly != null) return legacyOnly.confirmed(previous, current)
                ? new ReleaseObservation(current, false) : blocked();
            // previous must be the exact object vouched for. A present-owner observation also
            // needs previous to be authoritative, and current must be authoritative in every case.
            if (previous != expected || (!absent && !authoritative(previous)) || !authoritative(current)) return blocked();
            boolean newCharacter = current.treeOwnerData().isPresent()
                && current.treeOwnerData().orElseThrow().origin().kind() == de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData.OriginKind.NEW_CHARACTER
                && current.treeOwnerData().orElseThrow().ledger().revision() == 0;
            // From absence, only a fresh legacy owner, or a tree owner with origin NEW_CHARACTER
            // at ledger revision 0, is accepted.
            if (absent) {
                return current.legacyOwnerData().filter(LegacyLedgerAdoptionPolicy::freshOwner).isPresent()
                    || newCharacter
                    ? new ReleaseObservation(current, false) : blocked();
            }
            // Tree to tree: such a new character may replace the tree (the death penalty's new
            // character); otherwise the origin must stay equal, and ledger revision and lifetimeXp
            // may not decrease; for example, revision 4 to 3 is blocked and 4 to 4 is allowed.
            if (previous.treeOwnerData().isPresent()) {
                var oldLedger = previous.treeOwnerData().orElseThrow();
                var candidate = current.treeOwnerData();
                if (!newCharacter && (candidate.isEmpty() || !oldLedger.origin().equals(candidate.orElseThrow().origin())
                    || candidate.orElseThrow().ledger().revision() < oldLedger.ledger().revision()
                    || candidate.orElseThrow().ledger().lifetimeXp() < oldLedger.ledger().lifetimeXp()))
                    return blocked();
            } else if (current.treeOwnerData().isPresent()) {
                // Legacy to tree: previous has no tree data but is authoritative, so its legacy
                // owner exists. The new origin must be SCHEMA2_RELEASE and carry that owner's
                // ledger revision and digest.
                var oldOwner = previous.legacyOwnerData().orElseThrow();
                var origin = current.treeOwnerData().orElseThrow().origin();
                if (origin.kind() != de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData.OriginKind.SCHEMA2_RELEASE
                    || origin.sourceRevision() != oldOwner.ledger().revision()
                    || !origin.sourceDigest().equals(de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData.legacyDigest(oldOwner)))
                    return blocked();
            }
            // Legacy to legacy, and transitions that passed the checks above, are accepted here
            // with no further check.
            return new ReleaseObservation(current, false);
        }

    }

    /**
     * inspect produces only the last three values. provenAbsent accepts LOADED_ABSENT outright and
     * checks the disk only for NEVER_LOADED.
     */
    public enum State { NEVER_LOADED, LOADING, LOADED_ABSENT, LOADED_PRESENT, UNREADABLE }
}
