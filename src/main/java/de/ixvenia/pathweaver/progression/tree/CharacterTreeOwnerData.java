/*
 * Holds a schema-3 character owner and rejects, at construction, any combination of skill
 * investment, origin marker, archived schema-2 owner, award receipt, mission XP rights, activity
 * and craft data that contradicts the shared progression ledger. Owners come from newCharacter or
 * from fromMigration, which turns a prepared LegacySkillTreeMigration.Plan into a SCHEMA2_RELEASE
 * origin whose digest is computed by legacyDigest over canonicalLegacyBytes. The canonical
 * constructor recomputes that digest from the archive, so an archive and an origin only pair up
 * when the bytes hash the same. The install revision in the origin divides evidence carried over
 * from the archive from evidence written afterwards, and the mission state checks its reward book
 * against the same ledger.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;
import de.ixvenia.pathweaver.progression.ProgressionData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Schema-3 character owner; the progression ledger is the only XP and point source.
 */
public record CharacterTreeOwnerData(
        SkillTreeInvestment investment,
        Origin origin,
        Optional<LegacyArchive> legacyArchive,
        Optional<CharacterOwnerData.AwardReceipt> lastAward,
        MissionXpState missionXp,
        CharacterActivityData activity,
        CharacterCraftData craftXp) {
    public static final int SCHEMA_VERSION = 3;

    public CharacterTreeOwnerData {
        Objects.requireNonNull(investment, "investment");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(legacyArchive, "legacyArchive");
        Objects.requireNonNull(lastAward, "lastAward");
        Objects.requireNonNull(missionXp, "missionXp");
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(craftXp, "craftXp");
        // Every revision and XP check below, including the mission and craft validation, is judged
        // against this one ledger taken from the investment.
        CharacterProgressionData ledger = investment.ledger();
        missionXp.validateLedger(ledger);
        craftXp.validateLedger(ledger);
        // When both craft and mission data are present they must name the same player; if either
        // side is absent the comparison is skipped.
        if (craftXp.active().isPresent() && missionXp.book().isPresent()
                && !craftXp.active().orElseThrow().player()
                        .equals(missionXp.book().orElseThrow().player())) {
            throw new IllegalArgumentException("Craft and mission owners disagree");
        }
        // Craft enrollment must come strictly after installation: with installedRevision 5,
        // enrollment at revision 5 is rejected and revision 6 is accepted.
        if (craftXp.active().isPresent() && craftXp.active().orElseThrow()
                .enrolledOwnerRevision() <= origin.installedRevision()) {
            throw new IllegalArgumentException("Craft enrollment predates tree origin");
        }
        // The ledger may sit exactly at the install revision, as a freshly created or migrated
        // owner does, but never below it.
        if (ledger.revision() < origin.installedRevision()) {
            throw new IllegalArgumentException("Owner predates its origin");
        }
        // Every rank payment must be committed after installation, so nothing can be charged
        // against the tree at its starting revision.
        for (SkillTreeInvestment.RankPayment payment : investment.payments()) {
            if (payment.purchaseRevision() <= origin.installedRevision()) {
                throw new IllegalArgumentException("Payment predates new tree");
            }
        }
        // A receipt's beforeRevision must be strictly below the current ledger revision, so the
        // revision step of the award must already be reflected in the ledger.
        lastAward.ifPresent(receipt -> {
            if (receipt.beforeRevision() >= ledger.revision()) {
                throw new IllegalArgumentException("Award revision is not committed");
            }
        });
        // True only while nothing has been committed since installation, for example ledger
        // revision 8 with installedRevision 8; it switches on the stricter untouched-state checks
        // below.
        boolean newOrigin = ledger.revision() == origin.installedRevision();
        // A migrated owner must start with exactly the mission state stored in its archived
        // schema-2 owner; every other case must start disabled.
        MissionXpState expectedMission = origin.kind() == OriginKind.SCHEMA2_RELEASE
                && legacyArchive.isPresent()
                        ? legacyArchive.orElseThrow().owner().missionXp()
                        : MissionXpState.disabled();
        if (newOrigin && !missionXp.equals(expectedMission)) {
            throw new IllegalArgumentException("Initial missions require the exact archived legacy receipt state");
        }
        // Holds at every revision, not only at installation: once the archive carried enrolled
        // mission rights, later states may change the book but may not fall back to DISABLED.
        if (expectedMission.mode() != MissionMode.DISABLED
                && missionXp.mode() == MissionMode.DISABLED) {
            throw new IllegalArgumentException("Archived enrolled mission rights cannot become disabled");
        }
        // At installation the tree must be unspent: zero spent level points, no payments and
        // exactly the baseline ranks.
        if (newOrigin && (ledger.spentLevelPoints() != 0
                || !investment.payments().isEmpty()
                || !investment.ranks().equals(SkillTreeRanks.baseline()))) {
            throw new IllegalArgumentException("Initial tree must have neutral unpaid ranks");
        }
        // A new character never has an archive, and at installation has no lifetime XP and no
        // award receipt; after later revisions XP and awards may appear.
        if (origin.kind() == OriginKind.NEW_CHARACTER) {
            if (legacyArchive.isPresent()
                    || (newOrigin && (ledger.lifetimeXp() != 0L || lastAward.isPresent()))) {
                throw new IllegalArgumentException("Invalid new-character origin");
            }
        } else {
        // Any other origin needs the archive; its schema-2 owner must match the revision, spent
        // points and digest the origin recorded, and the current lifetime XP may only have grown
        // beyond the archived amount.
        CharacterOwnerData source = legacyArchive.orElseThrow(
                () -> new IllegalArgumentException("Missing legacy archive")).owner();
        if (source.ledger().revision() != origin.sourceRevision()
                || source.ledger().spentLevelPoints() != origin.releasedLevelPoints()
                || !legacyDigest(source).equals(origin.sourceDigest())
                || ledger.lifetimeXp() < source.ledger().lifetimeXp()) {
            throw new IllegalArgumentException("Legacy archive disagrees with origin");
        }
        // An award receipt present in the archive may be kept or replaced but must not disappear.
        if (source.lastAward().isPresent() && lastAward.isEmpty()) {
            throw new IllegalArgumentException("Lost active award evidence");
        }
        // A receipt whose beforeRevision lies below installedRevision can only be the archived
        // one; receipts from later revisions are free to differ.
        if (lastAward.isPresent()
                && lastAward.orElseThrow().beforeRevision() < origin.installedRevision()
                && !lastAward.equals(source.lastAward())) {
            throw new IllegalArgumentException("Replaced historical award evidence");
        }
        // At installation the lifetime XP and award receipt must be copied unchanged from the
        // archive.
        if (newOrigin && (ledger.lifetimeXp() != source.ledger().lifetimeXp()
                || !lastAward.equals(source.lastAward()))) {
            throw new IllegalArgumentException("Migration changed initial XP or award evidence");
        }
        }
    }

    /** Creates an owner with untracked activity and craft data. */
    public CharacterTreeOwnerData(
            SkillTreeInvestment investment,
            Origin origin,
            Optional<LegacyArchive> legacyArchive,
            Optional<CharacterOwnerData.AwardReceipt> lastAward,
            MissionXpState missionXp) {
        // Fills activity and craft with their untracked values, so every check of the canonical
        // constructor still runs.
        this(investment, origin, legacyArchive, lastAward, missionXp,
                CharacterActivityData.untracked(), CharacterCraftData.untracked());
    }

    /**
     * Copy with only activity replaced; the canonical constructor re-checks all invariants, and
     * activity takes part in none of them beyond the null check.
     */
    public CharacterTreeOwnerData withActivity(CharacterActivityData next) {
        return new CharacterTreeOwnerData(
                investment, origin, legacyArchive, lastAward, missionXp, next, craftXp);
    }

    /**
     * Delegates to the investment, the single holder of the progression ledger.
     */
    public CharacterProgressionData ledger() { return investment.ledger(); }

    /**
     * Builds the minimal owner: a fresh ledger, baseline ranks with no payments, the NEW_CHARACTER
     * origin at installed revision 0 and disabled missions; if the fresh ledger is at revision 0
     * it must also hold zero XP and zero spent points.
     */
    public static CharacterTreeOwnerData newCharacter() {
        return new CharacterTreeOwnerData(
                new SkillTreeInvestment(SkillTreeCatalog.VERSION, new CharacterProgressionData(), SkillTreeRanks.baseline(), List.of()),
                Origin.newCharacter(), Optional.empty(), Optional.empty(), MissionXpState.disabled());
    }

    /**
     * Records the archived revision, the plan's new revision, the released points and the archive
     * digest in the origin, and carries the archived award receipt and mission state over
     * verbatim, which is what the installation checks demand; Plan already guarantees the new
     * revision is the archived one plus one, as Origin requires.
     */
    public static CharacterTreeOwnerData fromMigration(LegacySkillTreeMigration.Plan plan) {
        Objects.requireNonNull(plan, "plan");
        CharacterOwnerData archived = plan.archivedOwner();
        return new CharacterTreeOwnerData(SkillTreeInvestment.fromPreparedMigration(plan),
                new Origin(OriginKind.SCHEMA2_RELEASE, archived.ledger().revision(),
                        plan.newLedger().revision(), plan.releasedLevelPoints(), legacyDigest(archived)),
                Optional.of(new LegacyArchive(archived)), archived.lastAward(),
                archived.missionXp());
    }

    /**
     * Produces lower-case hex SHA-256, 64 characters, the form Origin's sourceDigest pattern
     * accepts; any owner canonicalLegacyBytes rejects makes this throw as well.
     */
    public static String legacyDigest(CharacterOwnerData source) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(canonicalLegacyBytes(source)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Required SHA-256 unavailable", exception);
        }
    }

    /** Canonical schema-2 byte encoding; rejects skills outside the legacy order. */
    public static byte[] canonicalLegacyBytes(CharacterOwnerData source) {
        Objects.requireNonNull(source, "source");
        // Levels and paid ranks are written only for ids in LEGACY_ORDER, so any other id would
        // drop out of the digest unseen; rejecting them keeps the encoding covering the whole
        // owner.
        if (!LEGACY_ORDER.containsAll(source.skills().levels().keySet())
                || !LEGACY_ORDER.containsAll(source.paidRanks().keySet())) {
            throw new IllegalArgumentException("Unsupported historical owner");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A tag, a zero byte and format number 2 precede the ledger fields.
            out.write("DTC_SCHEMA2_ARCHIVE_V1".getBytes(StandardCharsets.UTF_8));
            out.writeByte(0);
            out.writeInt(2);
            CharacterProgressionData ledger = source.ledger();
            out.writeInt(ledger.schemaVersion());
            out.writeLong(ledger.lifetimeXp());
            out.writeInt(ledger.spentLevelPoints());
            out.writeLong(ledger.revision());
            // Each legacy id is written in list order with 0 for absent entries, so map iteration
            // order never affects the bytes and a missing skill encodes the same as a level-0
            // skill.
            for (String id : LEGACY_ORDER) {
                text(out, id);
                out.writeInt(source.skills().levels().getOrDefault(id, 0));
                out.writeInt(source.paidRanks().getOrDefault(id, 0));
            }
            // Each optional part is preceded by a presence flag, so an absent receipt and a
            // present one always start differently in the stream.
            out.writeBoolean(source.skills().lastUpgrade().isPresent());
            if (source.skills().lastUpgrade().isPresent()) {
                ProgressionData.UpgradeTransaction upgrade = source.skills().lastUpgrade().orElseThrow();
                // The id must already be in the canonical lower-case UUID text; parsing, printing
                // and comparing rejects variants such as upper-case hex that would collapse into
                // the same 16 bytes.
                UUID transaction = UUID.fromString(upgrade.transactionId());
                if (!transaction.toString().equals(upgrade.transactionId()) || !LEGACY_ORDER.contains(upgrade.skillId())) {
                    throw new IllegalArgumentException("Noncanonical native-XP receipt");
                }
                uuid(out, transaction);
                text(out, upgrade.skillId());
                out.writeInt(upgrade.previousLevel());
                out.writeInt(upgrade.paidExperience());
                out.writeBoolean(upgrade.refundable());
            }
            out.writeBoolean(source.legacyUndoActive());
            out.writeBoolean(source.pointReceipt().isPresent());
            if (source.pointReceipt().isPresent()) {
                CharacterOwnerData.PointReceipt point = source.pointReceipt().orElseThrow();
                uuid(out, point.id());
                text(out, point.skillId());
                out.writeInt(point.previousRank());
                out.writeBoolean(point.refundable());
            }
            out.writeBoolean(source.lastAward().isPresent());
            if (source.lastAward().isPresent()) {
                CharacterOwnerData.AwardReceipt award = source.lastAward().orElseThrow();
                // The award kind is stored by its enum constant name, which still passes through
                // text's character and length check.
                text(out, award.kind().name());
                uuid(out, award.id());
                out.writeLong(award.base());
                out.writeLong(award.beforeRevision());
            }
            // Mission data is appended only for enrolled owners, as a length-prefixed block behind
            // its own tag; disabled owners encode without it.
            if (source.missionXp().mode() != MissionMode.DISABLED) {
                byte[] mission = source.missionArchiveBytes();
                out.write("DTC_SCHEMA2_MISSIONS_V1".getBytes(StandardCharsets.UTF_8));
                out.writeByte(0);
                out.writeInt(mission.length);
                out.write(mission);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("In-memory canonical encoding failed", exception);
        }
    }

    /**
     * Writes a length-prefixed UTF-8 string limited to 64 bytes of letters, digits, underscore and
     * colon, so every value is ASCII and the prefix equals the character count.
     */
    private static void text(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 64 || !value.matches("[a-zA-Z0-9_:]+")) {
            throw new IllegalArgumentException("Invalid canonical archive text");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Always 16 bytes, most significant half first.
     */
    private static void uuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    public enum OriginKind { NEW_CHARACTER, SCHEMA2_RELEASE }

    /** Mission XP rights: a disabled sentinel or an enrolled reward book with its proof. */
    public record MissionXpState(
            int slotSchema,
            MissionMode mode,
            Optional<PlayerMissionRewardBook.Snapshot> book,
            Optional<CharacterProgressionApi.MissionEnrollmentProof> enrollment) {
        /**
         * DISABLED demands slot schema 1 with neither book nor proof; ACTIVE demands slot schema 2
         * with both, and then checks the proof against the restored book.
         */
        public MissionXpState {
            if (mode == null) throw new IllegalArgumentException("Missing mission mode");
            Objects.requireNonNull(book);
            Objects.requireNonNull(enrollment);
            if (mode == MissionMode.DISABLED) {
                if (slotSchema != 1 || book.isPresent() || enrollment.isPresent()) {
                    throw new IllegalArgumentException("Invalid historical disabled sentinel");
                }
            } else {
                if (slotSchema != 2 || book.isEmpty() || enrollment.isEmpty()) {
                    throw new IllegalArgumentException("Missing enabled mission state");
                }
                // Restoring the snapshot is how the book itself gets checked, and the restored
                // book is what pre-enrollment data is validated against.
                PlayerMissionRewardBook restored = PlayerMissionRewardBook.restore(book.orElseThrow());
                CharacterProgressionApi.MissionEnrollmentProof proof = enrollment.orElseThrow();
                // Exactly one of noUnresolvedMission and pre-enrollment data must hold; the book's
                // player must match the legacy money player, and the cutover origin and legacy
                // money and item states must be among the accepted values.
                if (proof.noUnresolvedMission() == proof.preEnrollment().isPresent()
                        || !restored.player().equals(proof.legacy().money().player())
                        || !usable(proof.missionOrigin())
                        || !stable(proof.legacy().money()) || !stable(proof.legacy().items())) {
                    throw new IllegalArgumentException("Invalid enrollment evidence");
                }
                proof.preEnrollment().ifPresent(value -> value.validate(restored));
            }
        }

        /** Builds a state without book or enrollment; only a zero frontier is accepted. */
        public MissionXpState(int slotSchema, MissionMode mode, long closedThroughSequence) {
            this(slotSchema, mode, Optional.empty(), Optional.empty());
            // The frontier is only checked, never stored: with no book, closedThroughSequence
            // reports 0 anyway.
            if (closedThroughSequence != 0L) {
                throw new IllegalArgumentException("Disabled frontier must be zero");
            }
        }

        public static MissionXpState disabled() {
            return new MissionXpState(1, MissionMode.DISABLED, 0L);
        }

        /**
         * Stores a snapshot of the book taken at this call together with the proof; the canonical
         * constructor then restores and checks it.
         */
        public static MissionXpState enrolled(
                PlayerMissionRewardBook book,
                CharacterProgressionApi.MissionEnrollmentProof proof) {
            return new MissionXpState(2, MissionMode.ACTIVE,
                    Optional.of(book.snapshot()), Optional.of(proof));
        }

        /**
         * Reports 0 when no book is present, matching the zero frontier required of a disabled
         * state.
         */
        public long closedThroughSequence() {
            return book.map(PlayerMissionRewardBook.Snapshot::closedThrough).orElse(0L);
        }

        /**
         * True when pre-enrollment data is incomplete, or any slot is locked uncertain or holds
         * reserved or uncertain XP; a disabled state has neither and always reports false.
         */
        public boolean recoveryRequired() {
            return enrollment.flatMap(CharacterProgressionApi.MissionEnrollmentProof::preEnrollment)
                    .filter(value -> !value.complete()).isPresent()
                    || book.stream().flatMap(value -> value.slots().stream())
                    .anyMatch(slot -> slot.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                            || slot.xp() == MissionRewardReceipt.XpState.RESERVED
                            || slot.xp() == MissionRewardReceipt.XpState.LOCKED_UNCERTAIN);
        }

        /**
         * A delivery still applying needs room for one more ledger revision, and a finished XP
         * completion cannot claim a later revision or more accepted XP than the ledger holds.
         * AT_CAP is accepted only when the ledger is at MAX_LIFETIME_XP or the offer carried no
         * XP; for example AT_CAP on a 500-XP offer with the ledger below the cap is rejected.
         */
        public void validateLedger(CharacterProgressionData ledger) {
            book.ifPresent(value -> {
                for (MissionRewardReceipt.Snapshot slot : value.slots()) {
                    if (slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING
                            && ledger.revision() == Long.MAX_VALUE) {
                        throw new IllegalArgumentException(
                                "In-flight delivery requires a remaining owner revision");
                    }
                    MissionRewardReceipt.XpCompletion completion = slot.xpCompletion();
                    if (completion != null && (completion.afterRevision() > ledger.revision()
                            || completion.acceptedXp() > ledger.lifetimeXp()
                            || completion.outcome() == MissionRewardReceipt.XpState.AT_CAP
                                    && ledger.lifetimeXp() != LevelProgressionRules.MAX_LIFETIME_XP
                                    && slot.offer().xp().totalXp() != 0L)) {
                        throw new IllegalArgumentException("Mission XP evidence disagrees with common ledger");
                    }
                }
            });
        }

        /**
         * Only these three cutover origins are accepted for an enrollment proof.
         */
        private static boolean usable(LegacyRewardCutover.Origin origin) {
            return origin == LegacyRewardCutover.Origin.VERIFIED_ABSENT
                    || origin == LegacyRewardCutover.Origin.DECODED_VALID
                    || origin == LegacyRewardCutover.Origin.GUARDED_NEW;
        }

        /**
         * Legacy money and item descriptors must be in one of these two states.
         */
        private static boolean stable(LegacyRewardCutover.Descriptor descriptor) {
            return descriptor.state() == LegacyRewardCutover.State.NONE_OBSERVED
                    || descriptor.state() == LegacyRewardCutover.State.HELD_UNATTRIBUTED;
        }
    }

    public record LegacyArchive(CharacterOwnerData owner) {
        public LegacyArchive {
            Objects.requireNonNull(owner, "owner");
            // Encoding the owner here rejects up front any archive that canonicalLegacyBytes
            // cannot encode.
            canonicalLegacyBytes(owner);
        }
    }

    public enum MissionMode { DISABLED, ACTIVE }

    public record Origin(OriginKind kind, long sourceRevision,
                         long installedRevision, int releasedLevelPoints, String sourceDigest) {
        /**
         * NEW_CHARACTER is one fixed marker: source -1, installed 0, no released points and an
         * empty digest. A release marker needs a non-negative source revision with room to add
         * one, installed exactly one above it (source 41 gives installed 42), released points from
         * 0 to 299 and a 64-character lower-case hex digest.
         */
        public Origin {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(sourceDigest, "sourceDigest");
            if (kind == OriginKind.NEW_CHARACTER) {
                if (sourceRevision != -1L || installedRevision != 0L
                        || releasedLevelPoints != 0 || !sourceDigest.isEmpty()) {
                    throw new IllegalArgumentException("Invalid new-character marker");
                }
            } else if (sourceRevision < 0L || sourceRevision == Long.MAX_VALUE
                    || installedRevision != sourceRevision + 1L
                    || releasedLevelPoints < 0 || releasedLevelPoints > 299
                    || !sourceDigest.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid schema-2 release marker");
            }
        }

        public static Origin newCharacter() {
            return new Origin(OriginKind.NEW_CHARACTER, -1L, 0L, 0, "");
        }
    }

    /**
     * Fixes both the accepted legacy ids and their position in the canonical encoding; reordering
     * or adding entries changes the bytes of every owner, so stored origins would stop matching
     * their archives.
     */
    private static final List<String> LEGACY_ORDER = List.of(
            "heartwood", "mending_pulse", "iron_hand", "far_mark", "quarry_rhythm",
            "roadstep", "riverlung", "highbound", "surefoot", "bright_harvest",
            "lean_flame", "steadfast", "obsidian_hide", "battle_tempo", "tempered_edge");
}
