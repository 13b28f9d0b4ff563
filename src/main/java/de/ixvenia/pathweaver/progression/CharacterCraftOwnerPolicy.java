/*
 * Bridges the craft API contract and the stored domain model. It converts terms, attempts, keys,
 * phases and result codes between the two, usually by matching enum constant names. It builds read
 * snapshots and decides whether a command is admitted while jobs are in critical phases. prepare
 * checks the player and the contract-level digests and unit counts, then passes each command to
 * CharacterCraftPolicy to produce a Result. startsLive and needsLive define the command pairs that
 * CharacterCraftLiveSession binds together.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

final class CharacterCraftOwnerPolicy {
    private CharacterCraftOwnerPolicy() {}

    /**
     * Untracked data gives an UNTRACKED snapshot with only the ledger revision; tracked data
     * reports RECOVERY_REQUIRED when held is set and READY otherwise.
     */
    static CharacterCraftContract.Snapshot snapshot(
        CharacterTreeOwnerData data,
        boolean held
    ) {
        CharacterCraftData craft = data.craftXp();
        if (craft.mode() == CharacterCraftData.Mode.UNTRACKED) {
            return new CharacterCraftContract.Snapshot(
                CharacterCraftContract.ReadStatus.UNTRACKED,
                data.ledger().revision(),
                Optional.empty()
            );
        }
        CharacterCraftData.Active active = craft.active().orElseThrow();
        // Phases map by constant name, so Phase.valueOf throws IllegalArgumentException if a
        // domain phase has no contract constant of the same name.
        List<CharacterCraftContract.Job> jobs = active.jobs().stream().map(job -> new CharacterCraftContract.Job(
            job.sequence(),
            job.terms().jobId(),
            terms(job.terms()),
            job.completedUnits(),
            CharacterCraftContract.Phase.valueOf(job.phase().name()),
            job.attempt().map(CharacterCraftOwnerPolicy::attempt)
        )).toList();
        return new CharacterCraftContract.Snapshot(
            held
                ? CharacterCraftContract.ReadStatus.RECOVERY_REQUIRED
                : CharacterCraftContract.ReadStatus.READY,
            data.ledger().revision(),
            Optional.of(new CharacterCraftContract.Tracking(
                active.player(),
                active.epoch(),
                active.revision(),
                active.issuedThrough(),
                active.closedThrough(),
                active.counters(),
                jobs
            ))
        );
    }

    /**
     * When there is no active tracking, any player passes.
     */
    static boolean belongsTo(CharacterTreeOwnerData data, UUID player) {
        return data.craftXp().active().map(active -> active.player().equals(Objects.requireNonNull(player)))
            .orElse(true);
    }

    /**
     * The job id is not part of contract terms, since snapshot carries it on the Job itself, and
     * the profile version is always given as 1.
     */
    static CharacterCraftContract.Terms terms(CharacterCraftData.Terms terms) {
        return new CharacterCraftContract.Terms(
            terms.stationId(),
            terms.dimension(),
            terms.position(),
            CharacterCraftData.RecipeProfile.VERSION,
            terms.profile().recipeId(),
            terms.units(),
            terms.inputsDigest(),
            terms.outputDigest()
        );
    }

    /**
     * Attempt kinds map between the two models by constant name, so both enums must use the same
     * names.
     */
    static CharacterCraftContract.Attempt attempt(CharacterCraftData.Attempt attempt) {
        return new CharacterCraftContract.Attempt(
            attempt.id(),
            attempt.startedRevision(),
            attempt.unit(),
            CharacterCraftContract.AttemptKind.valueOf(attempt.kind().name())
        );
    }

    static CharacterCraftData.Attempt domainAttempt(CharacterCraftContract.Attempt attempt) {
        return new CharacterCraftData.Attempt(
            attempt.id(),
            attempt.startedRevision(),
            attempt.unit(),
            CharacterCraftData.AttemptKind.valueOf(attempt.kind().name())
        );
    }

    static CharacterCraftPolicy.Key domainKey(CharacterCraftContract.Key key) {
        return new CharacterCraftPolicy.Key(key.epoch(), key.sequence());
    }

    /**
     * Only commands that address an existing job have a key; Enroll and Issue reach the default
     * branch and throw.
     */
    static CharacterCraftContract.Key key(CharacterCraftContract.Command command) {
        return switch (command) {
            case CharacterCraftContract.ConfirmPayment payment -> payment.key();
            case CharacterCraftContract.AbortUnpaid abort -> abort.key();
            case CharacterCraftContract.BeginUnit unit -> unit.key();
            case CharacterCraftContract.CompleteUnit unit -> unit.key();
            case CharacterCraftContract.BeginCancel cancel -> cancel.key();
            case CharacterCraftContract.ConfirmCancel cancel -> cancel.key();
            case CharacterCraftContract.Hold hold -> hold.key();
            default -> throw new IllegalArgumentException("Command has no existing job");
        };
    }

    /**
     * A key from a different epoch finds nothing, even when its sequence exists in the current job
     * list.
     */
    static Optional<CharacterCraftData.Job> job(
        CharacterTreeOwnerData data,
        CharacterCraftContract.Key key
    ) {
        return data.craftXp().active()
            .filter(active -> active.epoch().equals(key.epoch()))
            .flatMap(active -> active.job(key.sequence()));
    }

    /**
     * A job counts as critical while in PAYMENT_PENDING, APPLYING, CANCELLING or HOLD.
     */
    static boolean critical(CharacterTreeOwnerData data) {
        return data.craftXp().active().stream()
            .flatMap(active -> active.jobs().stream())
            .anyMatch(job -> job.phase() == CharacterCraftData.Phase.PAYMENT_PENDING
                || job.phase() == CharacterCraftData.Phase.APPLYING
                || job.phase() == CharacterCraftData.Phase.CANCELLING
                || job.phase() == CharacterCraftData.Phase.HOLD);
    }

    static boolean held(CharacterTreeOwnerData data) {
        return data.craftXp().active().stream()
            .flatMap(active -> active.jobs().stream())
            .anyMatch(job -> job.phase() == CharacterCraftData.Phase.HOLD);
    }

    /**
     * Not operational always refuses; while any job is critical only Hold or a mission-critical
     * caller is admitted.
     */
    static boolean admitted(
        CharacterTreeOwnerData data,
        CharacterCraftContract.Command command,
        boolean operational,
        boolean missionCritical
    ) {
        return operational && (!critical(data)
            || command instanceof CharacterCraftContract.Hold
            || missionCritical);
    }

    /**
     * COMMITTED requires a commit, an install, and expected being the very same non-null object as
     * current; every other case reports UNKNOWN_AFTER_COMMIT.
     */
    static CharacterCraftContract.Code installationCode(
        boolean committed,
        boolean installed,
        Object expected,
        Object current
    ) {
        return committed && installed && expected != null && expected == current
            ? CharacterCraftContract.Code.COMMITTED
            : CharacterCraftContract.Code.UNKNOWN_AFTER_COMMIT;
    }

    /**
     * Follow-up commands that CharacterCraftLiveSession.authorizes can admit: ConfirmPayment and
     * AbortUnpaid after Issue, CompleteUnit after BeginUnit, and ConfirmCancel after BeginCancel.
     */
    static boolean needsLive(CharacterCraftContract.Command command) {
        return command instanceof CharacterCraftContract.ConfirmPayment
            || command instanceof CharacterCraftContract.AbortUnpaid
            || command instanceof CharacterCraftContract.CompleteUnit
            || command instanceof CharacterCraftContract.ConfirmCancel;
    }

    static boolean startsLive(CharacterCraftContract.Command command) {
        return command instanceof CharacterCraftContract.Issue
            || command instanceof CharacterCraftContract.BeginUnit
            || command instanceof CharacterCraftContract.BeginCancel;
    }

    /**
     * mintedAttempt must be non-null only for Enroll, Issue, BeginUnit and BeginCancel; for Issue
     * it becomes the new job id.
     */
    static CharacterCraftPolicy.Result prepare(
        UUID player,
        CharacterTreeOwnerData data,
        CharacterCraftContract.Command command,
        UUID mintedAttempt
    ) {
        CharacterCraftContract.Revisions revisions = command.revisions();
        long owner = revisions.owner();
        long craft = revisions.craft();
        // Rejected before any dispatch when the active tracking belongs to a different player.
        if (!belongsTo(data, player)) {
            throw new IllegalArgumentException("Wrong craft player");
        }
        if (command instanceof CharacterCraftContract.Enroll) {
            return CharacterCraftPolicy.enroll(
                data,
                player,
                Objects.requireNonNull(mintedAttempt),
                owner
            );
        }
        if (command instanceof CharacterCraftContract.Issue issue) {
            CharacterCraftContract.Terms terms = issue.terms();
            // The contract's profile version and recipe id are resolved to a domain profile before
            // the job terms are built.
            CharacterCraftData.RecipeProfile profile = CharacterCraftData.RecipeProfile.require(
                terms.profileVersion(),
                terms.recipeId()
            );
            return CharacterCraftPolicy.issue(
                data,
                new CharacterCraftData.Terms(
                    Objects.requireNonNull(mintedAttempt),
                    terms.stationId(),
                    terms.dimension(),
                    terms.position(),
                    profile,
                    terms.units(),
                    terms.inputsDigest(),
                    terms.outputDigest()
                ),
                owner,
                craft
            );
        }
        CharacterCraftContract.Key keyValue = key(command);
        // current is null when the key names another epoch or an unknown sequence; the digest
        // checks below are then skipped.
        CharacterCraftData.Job current = job(data, keyValue).orElse(null);
        CharacterCraftPolicy.Key key = domainKey(keyValue);
        return switch (command) {
            case CharacterCraftContract.ConfirmPayment payment -> {
                // The payment must report the same inputs digest the job was issued with.
                if (current != null && !current.terms().inputsDigest().equals(payment.inputsDigest())) {
                    throw new IllegalArgumentException("Payment changed resolved inputs");
                }
                yield CharacterCraftPolicy.paymentConfirmed(data, key, owner, craft);
            }
            case CharacterCraftContract.AbortUnpaid abort ->
                CharacterCraftPolicy.abortUnpaid(data, key, owner, craft);
            case CharacterCraftContract.BeginUnit begin ->
                CharacterCraftPolicy.beginUnit(
                    data,
                    key,
                    Objects.requireNonNull(mintedAttempt),
                    owner,
                    craft
                );
            case CharacterCraftContract.CompleteUnit complete -> {
                // Completion must insert the frozen output digest and exactly the profile's output
                // count.
                if (current != null
                        && (!current.terms().outputDigest().equals(complete.outputDigest())
                        || current.terms().profile().outputCount() != complete.insertedOutput())) {
                    throw new IllegalArgumentException("Completion is not the entire frozen output");
                }
                yield CharacterCraftPolicy.completeUnit(
                    data,
                    key,
                    domainAttempt(complete.attempt()),
                    owner,
                    craft
                );
            }
            case CharacterCraftContract.BeginCancel begin ->
                CharacterCraftPolicy.beginCancel(
                    data,
                    key,
                    Objects.requireNonNull(mintedAttempt),
                    owner,
                    craft
                );
            case CharacterCraftContract.ConfirmCancel cancel -> {
                // The cancel must return exactly the unfinished units with the issued inputs
                // digest; with units 8 and completed 3, returnedUnits must be 5.
                if (current != null
                        && (!current.terms().inputsDigest().equals(cancel.inputsDigest())
                        || current.terms().units() - current.completedUnits() != cancel.returnedUnits())) {
                    throw new IllegalArgumentException("Cancellation did not return exact remaining paid units");
                }
                yield CharacterCraftPolicy.cancellationConfirmed(
                    data,
                    key,
                    domainAttempt(cancel.attempt()),
                    owner,
                    craft
                );
            }
            case CharacterCraftContract.Hold hold ->
                CharacterCraftPolicy.hold(data, key, owner, craft);
            default -> throw new IllegalArgumentException("Unsupported craft command");
        };
    }

    /**
     * Policy codes not listed here, and any added later, become CONFLICT.
     */
    static CharacterCraftContract.Code resultCode(CharacterCraftPolicy.Code code) {
        return switch (code) {
            case PREPARED -> CharacterCraftContract.Code.COMMITTED;
            case ALREADY_TRACKED, ALREADY_CLOSED -> CharacterCraftContract.Code.UNCHANGED;
            case UNTRACKED -> CharacterCraftContract.Code.ENROLLMENT_REQUIRED;
            case STALE -> CharacterCraftContract.Code.STALE_REVISION;
            case MISSION_HELD, CRAFT_HELD -> CharacterCraftContract.Code.RECOVERY_REQUIRED;
            case REVISION_EXHAUSTED -> CharacterCraftContract.Code.REVISION_EXHAUSTED;
            default -> CharacterCraftContract.Code.CONFLICT;
        };
    }
}
