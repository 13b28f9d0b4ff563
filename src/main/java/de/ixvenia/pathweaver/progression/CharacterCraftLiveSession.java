/*
 * Records one live craft boundary for a single player object on a single installed storage.
 * confirmed() creates it after a starting command (Issue, BeginUnit or BeginCancel) meets its job
 * in the matching phase, and captures the job key and current attempt. authorizes() then admits
 * only the matching follow-up commands, and observes() checks that later owner data still shows
 * the job in the expected phase with the same attempt. The player is held weakly and compared by
 * identity, so the session does not keep a player object alive.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.pathweaver.progression.tree.CharacterCraftData;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.Optional;

final class CharacterCraftLiveSession {
    private final WeakReference<Object> player;
    private final CharacterProgressionStorage installed;
    private final CharacterCraftContract.Key key;
    private final Optional<CharacterCraftContract.Attempt> attempt;
    /**
     * True when the session began with Issue; such a session later admits only ConfirmPayment or
     * AbortUnpaid.
     */
    private final boolean payment;

    private CharacterCraftLiveSession(
        Object player,
        CharacterProgressionStorage installed,
        CharacterCraftContract.Key key,
        Optional<CharacterCraftContract.Attempt> attempt,
        boolean payment
    ) {
        this.player = new WeakReference<>(Objects.requireNonNull(player));
        this.installed = Objects.requireNonNull(installed);
        this.key = key;
        this.attempt = attempt;
        this.payment = payment;
    }

    static CharacterCraftLiveSession confirmed(
        Object candidate,
        CharacterProgressionStorage installed,
        CharacterCraftContract.Command command
    ) {
        // Both lookups throw NoSuchElementException unless the installed storage holds tree owner
        // data with active craft tracking.
        CharacterTreeOwnerData data = installed.treeOwnerData().orElseThrow();
        CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
        // Issue carries no key of its own, so the job at the current issuedThrough sequence of the
        // active epoch is used.
        CharacterCraftContract.Key key = command instanceof CharacterCraftContract.Issue
            ? new CharacterCraftContract.Key(active.epoch(), active.issuedThrough())
            : CharacterCraftOwnerPolicy.key(command);
        CharacterCraftData.Job job = CharacterCraftOwnerPolicy.job(data, key).orElseThrow();
        boolean issue = command instanceof CharacterCraftContract.Issue;
        // Each starting command must meet its own phase: Issue needs PAYMENT_PENDING, BeginUnit
        // needs APPLYING and BeginCancel needs CANCELLING; any other command is rejected outright.
        if (!CharacterCraftOwnerPolicy.startsLive(command)
                || (issue && job.phase() != CharacterCraftData.Phase.PAYMENT_PENDING)
                || (command instanceof CharacterCraftContract.BeginUnit
                    && job.phase() != CharacterCraftData.Phase.APPLYING)
                || (command instanceof CharacterCraftContract.BeginCancel
                    && job.phase() != CharacterCraftData.Phase.CANCELLING)) {
            throw new IllegalArgumentException("No exact installed craft boundary");
        }
        return new CharacterCraftLiveSession(
            candidate,
            installed,
            key,
            job.attempt().map(CharacterCraftOwnerPolicy::attempt),
            issue
        );
    }

    boolean belongsTo(Object candidate) {
        return player.get() == candidate;
    }

    /**
     * Also true once the weak reference has been cleared, so a collected player no longer holds
     * the session.
     */
    boolean releasedPlayer(Object candidate) {
        return player.get() == null || player.get() == candidate;
    }

    boolean authorizes(
        Object candidate,
        CharacterProgressionStorage owner,
        CharacterCraftContract.Command command
    ) {
        // Requires the same player object, the very same storage instance, a command that needs a
        // live boundary, and the same epoch and sequence.
        if (!belongsTo(candidate)
                || installed != owner
                || !CharacterCraftOwnerPolicy.needsLive(command)
                || !key.equals(CharacterCraftOwnerPolicy.key(command))) {
            return false;
        }
        if (payment) {
            return command instanceof CharacterCraftContract.ConfirmPayment
                || command instanceof CharacterCraftContract.AbortUnpaid;
        }
        // Only CompleteUnit and ConfirmCancel carry an attempt; a payment command in a unit or
        // cancel session yields null and is refused.
        CharacterCraftContract.Attempt supplied = command instanceof CharacterCraftContract.CompleteUnit complete
            ? complete.attempt()
            : command instanceof CharacterCraftContract.ConfirmCancel cancel
                ? cancel.attempt()
                : null;
        // If the session captured no attempt, nothing matches and the result is false.
        return supplied != null && attempt.equals(Optional.of(supplied));
    }

    boolean observes(
        Object candidate,
        CharacterProgressionStorage owner,
        CharacterTreeOwnerData data
    ) {
        if (!belongsTo(candidate) || owner != installed) return false;
        CharacterCraftData.Job job = CharacterCraftOwnerPolicy.job(data, key).orElse(null);
        // The attempt comparison applies only to the non-payment branch, because the conditional
        // operator binds more loosely than &&; a payment session needs only PAYMENT_PENDING.
        return job != null && (payment
            ? job.phase() == CharacterCraftData.Phase.PAYMENT_PENDING
            : (job.phase() == CharacterCraftData.Phase.APPLYING
                || job.phase() == CharacterCraftData.Phase.CANCELLING)
                && job.attempt().map(CharacterCraftOwnerPolicy::attempt).equals(attempt));
    }
}
