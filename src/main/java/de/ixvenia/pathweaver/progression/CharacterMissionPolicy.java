/*
 * Decides finite-mission commands and reads mission status for one character, working the same way
 * whether the character is stored as legacy owner data or as skill-tree owner data. Both shapes
 * are wrapped in an Owner. Owner exposes the shared ledger and mission state and rebuilds the
 * matching shape after a change. prepare checks the command's owner, book and receipt revisions in
 * a fixed order before handing the change to the restored reward book. The result is either the
 * untouched owner with a result code, or a COMMITTED owner whose ledger revision has been bumped
 * by one. The methods hold no state, and the callers persist the returned owner.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionPreEnrollment;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeInvestment;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Pure finite-mission policy for all actual writer generations. */
final class CharacterMissionPolicy {
    private CharacterMissionPolicy() {
    }

    /**
     * Takes whichever owner shape the storage holds. If the storage yields both shapes or neither,
     * the Owner constructor throws.
     */
    static Owner owner(CharacterProgressionStorage storage) {
        Objects.requireNonNull(storage);
        return new Owner(storage.legacyOwnerData().orElse(null), storage.treeOwnerData().orElse(null));
    }

    static CharacterProgressionApi.MissionSnapshot snapshot(CharacterTreeOwnerData data) {
        return snapshot(new Owner(null, data));
    }

    static CharacterProgressionApi.MissionSnapshot snapshot(CharacterOwnerData data) {
        return snapshot(new Owner(data, null));
    }

    /**
     * A DISABLED mission mode reads as UNENROLLED and carries no book or enrollment. Any other
     * mode reports READY, or RECOVERY_REQUIRED when the state is flagged. The ledger revision is
     * always included so that callers can echo it back as ownerRevision.
     */
    static CharacterProgressionApi.MissionSnapshot snapshot(Owner owner) {
        CharacterTreeOwnerData.MissionXpState state = owner.missionXp();
        if (state.mode() == CharacterTreeOwnerData.MissionMode.DISABLED) {
            return new CharacterProgressionApi.MissionSnapshot(
                    CharacterProgressionApi.MissionReadStatus.UNENROLLED,
                    owner.ledger().revision(),
                    Optional.empty(),
                    Optional.empty());
        }
        return new CharacterProgressionApi.MissionSnapshot(
                state.recoveryRequired()
                        ? CharacterProgressionApi.MissionReadStatus.RECOVERY_REQUIRED
                        : CharacterProgressionApi.MissionReadStatus.READY,
                owner.ledger().revision(),
                state.book(), state.enrollment());
    }

    /**
     * Tree-shaped entry point; it unwraps the shared decision back into tree data, which is the
     * unchanged input unless the decision is COMMITTED.
     */
    static Decision prepare(UUID uuid, CharacterTreeOwnerData data,
            CharacterProgressionApi.MissionCommand command, UUID bookId) {
        OwnerDecision decision = prepare(uuid, new Owner(null, data), command, bookId);
        return new Decision(decision.code(), decision.state().tree());
    }

    static LegacyDecision prepare(UUID uuid, CharacterOwnerData data,
            CharacterProgressionApi.MissionCommand command, UUID bookId) {
        OwnerDecision decision = prepare(uuid, new Owner(data, null), command, bookId);
        return new LegacyDecision(decision.code(), decision.state().legacy());
    }

    /**
     * Every committed path goes through nextLedger, so the owner revision works as an optimistic
     * lock. With a ledger at revision 7, a command carrying 7 commits and leaves revision 8.
     * Replaying that same command, which still carries 7, then returns STALE_REVISION.
     */
    static OwnerDecision prepare(UUID uuid, Owner owner, CharacterProgressionApi.MissionCommand command,
            UUID bookId) {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(command);
        CharacterProgressionApi.MissionRevisions revisions = command.revisions();
        CharacterProgressionData data = owner.ledger();
        if (revisions.ownerRevision() != data.revision()) {
            return same(CharacterProgressionApi.MissionResultCode.STALE_REVISION, owner);
        }
        // Enrollment is the only command accepted without an existing book. It is refused with
        // CONFLICT if the mode is already anything but DISABLED, or if the proof names a different
        // player.
        if (command instanceof CharacterProgressionApi.EnrollMission mission) {
            if (owner.missionXp().mode() != CharacterTreeOwnerData.MissionMode.DISABLED) {
                return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
            }
            if (!uuid.equals(mission.proof().legacy().money().player())) {
                return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
            }
            if (mission.proof().preEnrollment().isPresent()) {
                // Only a headroom check: it throws ArithmeticException when the ledger revision
                // cannot be incremented twice more, and the computed value is discarded.
                Math.incrementExact(Math.incrementExact(data.revision()));
            }
            // bookId is required non-null only on this path. A proof with a pre-enrollment seeds
            // the book from it, and otherwise the book starts empty.
            PlayerMissionRewardBook book = mission.proof().preEnrollment().isPresent()
                    ? PlayerMissionRewardBook.verifiedPreEnrollment(uuid,
                            Objects.requireNonNull(bookId), mission.proof().preEnrollment().orElseThrow())
                    : PlayerMissionRewardBook.verifiedEmpty(uuid, Objects.requireNonNull(bookId));
            return changed(owner, nextLedger(data, data.lifetimeXp()),
                    CharacterTreeOwnerData.MissionXpState.enrolled(book, mission.proof()));
        }

        CharacterTreeOwnerData.MissionXpState state = owner.missionXp();
        // From here on every command needs a restored book that belongs to this player and whose
        // revision matches the command's bookRevision.
        if (state.book().isEmpty()) {
            return same(CharacterProgressionApi.MissionResultCode.ENROLLMENT_REQUIRED, owner);
        }
        PlayerMissionRewardBook book = PlayerMissionRewardBook.restore(state.book().orElseThrow());
        if (!book.player().equals(uuid)) {
            return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
        }
        if (book.revision() != revisions.bookRevision()) {
            return same(CharacterProgressionApi.MissionResultCode.STALE_REVISION, owner);
        }
        // Confirmation is checked before the recoveryRequired gate, so it is still accepted while
        // the state is flagged for recovery. The book itself stays the same. Only the stored proof
        // is replaced by its confirmed form, and the ledger revision still moves forward.
        if (command instanceof CharacterProgressionApi.ConfirmPreEnrollment enrollment) {
            CharacterProgressionApi.MissionEnrollmentProof proof =
                    state.enrollment().orElseThrow();
            MissionPreEnrollment preEnrollment = proof.preEnrollment().orElseThrow();
            preEnrollment.validate(book);
            // Rejects a pre-enrollment that is already complete or that does not own the key. It
            // also rejects a receipt whose binding or revision differs from the pre-enrollment and
            // the command, or an observation digest that differs from the one recorded.
            if (preEnrollment.complete() || !preEnrollment.owns(enrollment.key())
                    || !book.receipt(enrollment.key()).binding().equals(preEnrollment.binding())
                    || book.receipt(enrollment.key()).revision() != revisions.receiptRevision()
                    || !preEnrollment.observationDigest().equals(enrollment.observationDigest())) {
                return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
            }
            return changed(owner, nextLedger(data, data.lifetimeXp()),
                    CharacterTreeOwnerData.MissionXpState.enrolled(book, proof.confirmedPreEnrollment()));
        }
        if (state.recoveryRequired()) {
            return same(CharacterProgressionApi.MissionResultCode.RECOVERY_REQUIRED, owner);
        }

        PlayerMissionRewardBook nextBook;
        // Accept creates a new receipt, so there is no receipt revision to check. Every other
        // command targets an existing receipt picked by key(command).
        if (command instanceof CharacterProgressionApi.AcceptMission acceptMission) {
            nextBook = book.accept(revisions.bookRevision(), acceptMission.mission(), acceptMission.binding());
        } else {
            MissionRewardReceipt.Key key = key(command);
            MissionRewardReceipt receipt = book.receipt(key);
            if (receipt.revision() != revisions.receiptRevision()) {
                return same(CharacterProgressionApi.MissionResultCode.STALE_REVISION, owner);
            }
            if (command instanceof CharacterProgressionApi.ReadyMission readyMission) {
                // The caller must send an offer with a zero bonus percent and a zero contract
                // rank. The rank is stamped here and is never taken from the caller.
                if (readyMission.offer().xp().bonusPercent() != 0
                        || readyMission.offer().contract().rank() != 0) {
                    return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
                }
                // A tree owner whose skill catalog is incompatible reports -1, so it cannot ready
                // missions. A legacy owner always reports 0.
                if (owner.contractRank() < 0) {
                    return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
                }
                // Keys owned by the pre-enrollment always get rank 0. Any other key gets the
                // owner's current contract rank, for example 2 for a tree owner with two
                // CONTRACT_SENSE ranks.
                int rank = state.enrollment().orElseThrow().preEnrollment()
                        .filter(candidate -> candidate.owns(key)).isPresent()
                        ? 0 : owner.contractRank();
                MissionRewardReceipt.Offer offer = readyMission.offer().withContractRank(rank);
                // On a replay, the stored offer is rebuilt from its six caller-supplied fields and
                // must equal the incoming offer. The stored offer is then reused, so the rank
                // stamped the first time is kept even if the owner's rank has changed since.
                if (receipt.offer().isPresent()) {
                    MissionRewardReceipt.Offer priorOffer = receipt.offer().orElseThrow();
                    if (!new MissionRewardReceipt.Offer(priorOffer.choices(), priorOffer.baseMoney(),
                            priorOffer.profileId(), priorOffer.profileRevision(), priorOffer.xp(),
                            priorOffer.tierIntent()).equals(readyMission.offer())) {
                        return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
                    }
                    offer = priorOffer;
                }
                nextBook = book.ready(book.revision(), key, receipt.revision(), offer);
            } else if (command instanceof CharacterProgressionApi.SelectMission selectMission) {
                nextBook = book.select(book.revision(), key, receipt.revision(), selectMission.choice(),
                        selectMission.item(), selectMission.currency(),
                        selectMission.extraChoice(), selectMission.extraItem());
            } else if (command instanceof CharacterProgressionApi.CompleteMissionXp xp) {
                // The XP step needs a payload already on the receipt, and the command's digest
                // must match it. APPLIED and AT_CAP replay as UNCHANGED. Any other state besides
                // NOT_RESERVED, such as a reservation that was never recorded, needs recovery.
                MissionRewardReceipt.Payload payload = receipt.payload().orElseThrow();
                if (!payload.digest().equals(xp.payloadDigest())) {
                    return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
                }
                if (receipt.xpState() == MissionRewardReceipt.XpState.APPLIED
                        || receipt.xpState() == MissionRewardReceipt.XpState.AT_CAP) {
                    return same(CharacterProgressionApi.MissionResultCode.UNCHANGED, owner);
                }
                if (receipt.xpState() != MissionRewardReceipt.XpState.NOT_RESERVED) {
                    return same(CharacterProgressionApi.MissionResultCode.RECOVERY_REQUIRED, owner);
                }
                // The award is capped by the level rules. If zero XP is accepted, the receipt is
                // marked AT_CAP instead of APPLIED, and the ledger revision still advances.
                LevelProgressionRules.Award award = LevelProgressionRules.award(
                        data.lifetimeXp(), payload.offer().xp().totalXp());
                CharacterProgressionData nextData = nextLedger(data, award.lifetimeXp());
                // Reserve and record are chained in one decision. The reservation stores the
                // current ledger revision r, and the completion stores r and r+1. The record call
                // reads the receipt revision from the reserved book, because reserving changes it.
                PlayerMissionRewardBook reservedBook = book.reserveXp(book.revision(), key,
                        receipt.revision(), data.revision());
                MissionRewardReceipt.XpCompletion completion = new MissionRewardReceipt.XpCompletion(
                        key, payload.digest(), data.revision(), nextData.revision(),
                        award.acceptedXp() == 0 ? MissionRewardReceipt.XpState.AT_CAP
                                : MissionRewardReceipt.XpState.APPLIED, award.acceptedXp());
                return changed(owner, nextData, CharacterTreeOwnerData.MissionXpState.enrolled(
                        reservedBook.recordXp(reservedBook.revision(), key,
                                reservedBook.receipt(key).revision(), completion),
                        state.enrollment().orElseThrow()));
            } else if (command instanceof CharacterProgressionApi.BeginMissionPhysical physical) {
                if (!receipt.payload().orElseThrow().digest().equals(physical.payloadDigest())) {
                    return same(CharacterProgressionApi.MissionResultCode.CONFLICT, owner);
                }
                // Headroom check only, as in enrollment: it fails before beginPhysical if the
                // ledger revision cannot take two more increments.
                Math.incrementExact(Math.incrementExact(data.revision()));
                nextBook = book.beginPhysical(book.revision(), key, receipt.revision(), physical.channel());
            } else if (command instanceof CharacterProgressionApi.RecordMissionPhysical recordPhysical) {
                nextBook = book.recordPhysical(book.revision(), key, receipt.revision(),
                        recordPhysical.completion());
            } else if (command instanceof CharacterProgressionApi.ProjectMission projectMission) {
                nextBook = book.project(book.revision(), key, receipt.revision(), projectMission.completion());
            } else if (command instanceof CharacterProgressionApi.AbortMission) {
                nextBook = book.abort(book.revision(), key, receipt.revision());
            } else if (command instanceof CharacterProgressionApi.LockMissionUncertain) {
                nextBook = book.lockUncertain(book.revision(), key, receipt.revision());
            } else {
                // Reached only by command types not listed here, since Enroll and Confirm returned
                // earlier.
                throw new IllegalArgumentException("Unsupported finite mission command");
            }
        }
        // This is an identity comparison. A book operation that returns the very instance it was
        // called on is reported as UNCHANGED, and the ledger revision is not bumped.
        return nextBook == book ? same(CharacterProgressionApi.MissionResultCode.UNCHANGED, owner)
                : changed(owner, nextLedger(data, data.lifetimeXp()),
                        CharacterTreeOwnerData.MissionXpState.enrolled(nextBook,
                                state.enrollment().orElseThrow()));
    }

    /**
     * Skips all revision checks. With no book the result is UNCHANGED. Otherwise the book decides
     * whether any interrupted physical step gets held, and only a changed book commits and bumps
     * the ledger.
     */
    static OwnerDecision holdInterrupted(Owner owner) {
        CharacterTreeOwnerData.MissionXpState state = owner.missionXp();
        if (state.book().isEmpty()) {
            return same(CharacterProgressionApi.MissionResultCode.UNCHANGED, owner);
        }
        PlayerMissionRewardBook book = PlayerMissionRewardBook.restore(state.book().orElseThrow());
        PlayerMissionRewardBook nextBook = book.holdInterruptedPhysical(book.revision());
        return nextBook == book ? same(CharacterProgressionApi.MissionResultCode.UNCHANGED, owner)
                : changed(owner, nextLedger(owner.ledger(), owner.ledger().lifetimeXp()),
                        CharacterTreeOwnerData.MissionXpState.enrolled(nextBook,
                                state.enrollment().orElseThrow()));
    }

    static Decision holdInterrupted(CharacterTreeOwnerData data) {
        OwnerDecision decision = holdInterrupted(new Owner(null, data));
        return new Decision(decision.code(), decision.state().tree());
    }

    static LegacyDecision holdInterrupted(CharacterOwnerData data) {
        OwnerDecision decision = holdInterrupted(new Owner(data, null));
        return new LegacyDecision(decision.code(), decision.state().legacy());
    }

    /**
     * True when any slot in the legacy book is mid-way through a physical application (APPLYING).
     * Legacy data without a book is never blocked.
     */
    static boolean writerBlocked(CharacterOwnerData data) {
        return data.missionXp().book().stream()
                .flatMap(book -> book.slots().stream())
                .anyMatch(slot -> slot.physical()
                        == MissionRewardReceipt.PhysicalState.APPLYING);
    }

    /**
     * Enroll, Accept and ConfirmPreEnrollment have no existing receipt and fall into the default
     * branch. prepare only calls this after those commands have been handled.
     */
    static MissionRewardReceipt.Key key(CharacterProgressionApi.MissionCommand command) {
        return switch (command) {
            case CharacterProgressionApi.ReadyMission mission -> mission.key();
            case CharacterProgressionApi.SelectMission mission -> mission.key();
            case CharacterProgressionApi.CompleteMissionXp xp -> xp.key();
            case CharacterProgressionApi.BeginMissionPhysical physical -> physical.key();
            case CharacterProgressionApi.RecordMissionPhysical physical -> physical.key();
            case CharacterProgressionApi.ProjectMission mission -> mission.key();
            case CharacterProgressionApi.AbortMission mission -> mission.key();
            case CharacterProgressionApi.LockMissionUncertain uncertain -> uncertain.key();
            default -> throw new IllegalArgumentException("Command has no existing receipt");
        };
    }

    /**
     * Keeps the schema version and spent points and replaces lifetime XP. It advances the revision
     * by exactly one and throws ArithmeticException on overflow.
     */
    private static CharacterProgressionData nextLedger(CharacterProgressionData data, long lifetimeXp) {
        return new CharacterProgressionData(data.schemaVersion(), lifetimeXp,
                data.spentLevelPoints(), Math.incrementExact(data.revision()));
    }

    private static OwnerDecision same(CharacterProgressionApi.MissionResultCode code, Owner owner) {
        return new OwnerDecision(code, owner);
    }

    /**
     * Every change is reported as COMMITTED, with the new ledger and mission state written into
     * whichever owner shape is present.
     */
    private static OwnerDecision changed(Owner owner, CharacterProgressionData data,
            CharacterTreeOwnerData.MissionXpState state) {
        return new OwnerDecision(CharacterProgressionApi.MissionResultCode.COMMITTED,
                owner.with(data, state));
    }

    /**
     * changed() is true only for COMMITTED. UNCHANGED, STALE_REVISION, CONFLICT and the other
     * codes all carry the original state.
     */
    record Decision(CharacterProgressionApi.MissionResultCode code, CharacterTreeOwnerData state) {
        boolean changed() {
            return code == CharacterProgressionApi.MissionResultCode.COMMITTED;
        }
    }

    record LegacyDecision(CharacterProgressionApi.MissionResultCode code, CharacterOwnerData state) {
        boolean changed() {
            return code == CharacterProgressionApi.MissionResultCode.COMMITTED;
        }
    }

    /**
     * Exactly one shape must be present, so every accessor can branch on legacy being null.
     */
    record Owner(CharacterOwnerData legacy, CharacterTreeOwnerData tree) {
        Owner {
            if ((legacy == null) == (tree == null)) {
                throw new IllegalArgumentException("Exactly one actual owner required");
            }
        }

        CharacterProgressionData ledger() {
            return legacy != null ? legacy.ledger() : tree.ledger();
        }

        CharacterTreeOwnerData.MissionXpState missionXp() {
            return legacy != null ? legacy.missionXp() : tree.missionXp();
        }

        /**
         * The catalog identifier and version are checked against the current node list before the
         * CONTRACT_SENSE rank is read. An incompatible catalog gives -1, which prepare treats as a
         * conflict.
         */
        int contractRank() {
            if (legacy != null) {
                return 0;
            }
            boolean compatible = CharacterSkillRankProjection.catalogCompatible(
                    SkillTreeCatalog.CATALOG_ID,
                    tree.investment().catalogVersion(), SkillTreeCatalog.nodes());
            return compatible ? tree.investment().ranks().rank(
                    CharacterSkillRanks.Role.CONTRACT_SENSE.id()) : -1;
        }

        CharacterProgressionStorage validatedStorage() {
            return legacy != null ? TreeWriterPolicy.validatedLegacy(legacy)
                    : TreeWriterPolicy.validatedTree(tree);
        }

        /**
         * In the tree shape, the ledger lives inside the skill investment, so the investment is
         * rebuilt with the new ledger and its existing version, ranks and payments. Every other
         * tree field is carried over unchanged apart from the mission state.
         */
        Owner with(CharacterProgressionData data, CharacterTreeOwnerData.MissionXpState state) {
            if (legacy != null) {
                return new Owner(legacy.withMission(data, state), null);
            }
            SkillTreeInvestment investment = tree.investment();
            return new Owner(null, new CharacterTreeOwnerData(
                    new SkillTreeInvestment(investment.catalogVersion(), data,
                            investment.ranks(), investment.payments()),
                    tree.origin(), tree.legacyArchive(), tree.lastAward(), state,
                    tree.activity(), tree.craftXp()));
        }
    }

    record OwnerDecision(CharacterProgressionApi.MissionResultCode code, Owner state) {
        boolean changed() {
            return code == CharacterProgressionApi.MissionResultCode.COMMITTED;
        }
    }
}
