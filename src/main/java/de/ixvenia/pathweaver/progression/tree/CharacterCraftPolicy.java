/*
 * Prepares each step of a per-character crafting lifecycle as a pure transformation. Every public
 * method takes the current owner data and the revisions the caller last saw, and returns a Result.
 * That Result holds either a rebuilt copy or the untouched input with a rejection Code. A
 * character is enrolled first; jobs are then issued into a window, paid, worked unit by unit or
 * cancelled through recorded attempts, and possibly held. Accepted steps funnel through replaceJob
 * or advance into replace, which bumps the ledger and craft revisions and adds any unit XP, so
 * callers must persist the returned state and pass the new revisions to the next call.
 */
package de.ixvenia.pathweaver.progression.tree;

import com.ixnovik.survival.xp.WorldXpAwards;

import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.LevelProgressionRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Coordinates craft receipts, payment, and XP preparation without owning live mutations. */
public final class CharacterCraftPolicy {

  private CharacterCraftPolicy() {}

  /**
   * Switches an untracked character to tracked crafting when the ledger revision equals
   * expectedRevision and no mission reward is held. The new Active records expectedRevision + 1 as
   * both its enrolled and current ledger revision, because replace raises the ledger by exactly
   * one. It starts its own craft revision at 1, with nothing issued or closed, an empty window and
   * five zero family counters.
   */
  public static Result enroll(
      CharacterTreeOwnerData data, UUID player, UUID epoch, long expectedRevision) {
    Objects.requireNonNull(data);
    Objects.requireNonNull(player);
    Objects.requireNonNull(epoch);
    if (data.ledger().revision() != expectedRevision) return unchanged(data, Code.STALE);
    if (data.craftXp().mode() != CharacterCraftData.Mode.UNTRACKED)
      return unchanged(data, Code.ALREADY_TRACKED);
    if (missionHeld(data)) return unchanged(data, Code.MISSION_HELD);
    // Returned as a code here because the next revision, and the incrementExact in replace, would
    // overflow.
    if (expectedRevision == Long.MAX_VALUE) return unchanged(data, Code.REVISION_EXHAUSTED);
    long next = expectedRevision + 1L;
    return replace(
        data,
        new CharacterCraftData.Active(
            player,
            epoch,
            next,
            next,
            1L,
            0L,
            0L,
            List.of(0L, 0L, 0L, 0L, 0L),
            List.of()),
        0L);
  }

  /**
   * Appends a PAYMENT_PENDING job numbered issuedThrough + 1. The window is capped at 64 entries,
   * and a jobId already present among the jobs still in the window is refused as WRONG_ATTEMPT;
   * jobs already trimmed are not compared.
   */
  public static Result issue(
      CharacterTreeOwnerData data,
      CharacterCraftData.Terms terms,
      long ledgerRevision,
      long craftRevision) {
    Objects.requireNonNull(terms);
    Code guard = guard(data, ledgerRevision, craftRevision);
    if (guard != null) return unchanged(data, guard);
    CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
    if (active.jobs().size() == CharacterCraftData.MAX_JOBS)
      return unchanged(data, Code.WINDOW_FULL);
    if (active.issuedThrough() == Long.MAX_VALUE)
      return unchanged(data, Code.REVISION_EXHAUSTED);
    if (active.jobs().stream().anyMatch(job -> job.terms().jobId().equals(terms.jobId())))
      return unchanged(data, Code.WRONG_ATTEMPT);
    List<CharacterCraftData.Job> jobs = new ArrayList<>(active.jobs());
    jobs.add(
        new CharacterCraftData.Job(
            active.issuedThrough() + 1L,
            terms,
            0,
            CharacterCraftData.Phase.PAYMENT_PENDING,
            Optional.empty()));
    // Counters stay as they are and no XP is awarded; only issuedThrough and the two revisions
    // move.
    return advance(
        data,
        active.issuedThrough() + 1L,
        active.closedThrough(),
        active.counters(),
        jobs,
        0L);
  }

  /**
   * Moves a PAYMENT_PENDING job to READY and clears any attempt; a job in any other phase gives
   * WRONG_PHASE.
   */
  public static Result paymentConfirmed(
      CharacterTreeOwnerData data, Key key, long ledgerRevision, long craftRevision) {
    return changePhase(
        data,
        key,
        CharacterCraftData.Phase.PAYMENT_PENDING,
        CharacterCraftData.Phase.READY,
        ledgerRevision,
        craftRevision);
  }

  /**
   * Same check as paymentConfirmed, ending in ABORTED instead of READY.
   */
  public static Result abortUnpaid(
      CharacterTreeOwnerData data, Key key, long ledgerRevision, long craftRevision) {
    return changePhase(
        data,
        key,
        CharacterCraftData.Phase.PAYMENT_PENDING,
        CharacterCraftData.Phase.ABORTED,
        ledgerRevision,
        craftRevision);
  }

  public static Result beginUnit(
      CharacterTreeOwnerData data, Key key, UUID owner, long ledgerRevision, long craftRevision) {
    return begin(
        data,
        key,
        owner,
        CharacterCraftData.AttemptKind.UNIT,
        ledgerRevision,
        craftRevision);
  }

  public static Result beginCancel(
      CharacterTreeOwnerData data, Key key, UUID owner, long ledgerRevision, long craftRevision) {
    return begin(
        data,
        key,
        owner,
        CharacterCraftData.AttemptKind.CANCEL,
        ledgerRevision,
        craftRevision);
  }

  /**
   * Opens an attempt on a READY job. Only one job in the whole window may be APPLYING or
   * CANCELLING at a time, so a second begin while an attempt is open returns WRONG_PHASE.
   */
  private static Result begin(
      CharacterTreeOwnerData data,
      Key key,
      UUID owner,
      CharacterCraftData.AttemptKind kind,
      long ledgerRevision,
      long craftRevision) {
    Objects.requireNonNull(owner);
    Code guard = guard(data, ledgerRevision, craftRevision);
    if (guard != null) return unchanged(data, guard);
    CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
    CharacterCraftData.Job job = lookup(active, key);
    if (job == null) return missing(data, active, key);
    if (job.terminal()) return unchanged(data, Code.ALREADY_CLOSED);
    if (job.phase() != CharacterCraftData.Phase.READY
        || active.jobs().stream()
            .anyMatch(
                other ->
                    other.phase() == CharacterCraftData.Phase.APPLYING
                        || other.phase() == CharacterCraftData.Phase.CANCELLING))
      return unchanged(data, Code.WRONG_PHASE);
    // Both revisions must leave room for this step and the later completion or cancellation, hence
    // the limit of MAX_VALUE - 1 instead of MAX_VALUE; advance enforces the matching rule.
    if (craftRevision >= Long.MAX_VALUE - 1L || ledgerRevision >= Long.MAX_VALUE - 1L)
      return unchanged(data, Code.REVISION_EXHAUSTED);
    // The attempt stores craftRevision + 1, the revision advance gives the saved state, plus the
    // unit index it targets, so later calls can match it exactly. For example, craftRevision 7
    // with 2 completed units yields an attempt for unit 2 at revision 8.
    CharacterCraftData.Attempt attempt =
        new CharacterCraftData.Attempt(owner, craftRevision + 1L, job.completedUnits(), kind);
    return replaceJob(
        data,
        job.state(
            kind == CharacterCraftData.AttemptKind.UNIT
                ? CharacterCraftData.Phase.APPLYING
                : CharacterCraftData.Phase.CANCELLING,
            Optional.of(attempt)),
        active.counters(),
        0L);
  }

  /**
   * Finishes the open UNIT attempt. An attempt whose unit was already counted (completedUnits
   * beyond attempt.unit) is ALREADY_CLOSED. Anything other than the exact stored attempt on an
   * APPLYING job is WRONG_ATTEMPT.
   */
  public static Result completeUnit(
      CharacterTreeOwnerData data,
      Key key,
      CharacterCraftData.Attempt attempt,
      long ledgerRevision,
      long craftRevision) {
    Objects.requireNonNull(attempt);
    Code guard = guard(data, ledgerRevision, craftRevision);
    if (guard != null) return unchanged(data, guard);
    CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
    CharacterCraftData.Job job = lookup(active, key);
    if (job == null) return missing(data, active, key);
    if (job.completedUnits() > attempt.unit() || job.terminal())
      return unchanged(data, Code.ALREADY_CLOSED);
    if (job.phase() != CharacterCraftData.Phase.APPLYING
        || attempt.kind() != CharacterCraftData.AttemptKind.UNIT
        || !job.attempt().equals(Optional.of(attempt)))
      return unchanged(data, Code.WRONG_ATTEMPT);
    // XP shrinks with the number of units of the same family completed before. With baseXp 100 and
    // a prior count of 3, this unit earns 100 / 4 = 25 XP and the counter becomes 4.
    CharacterCraftData.Family family = job.terms().profile().family();
    long count = active.count(family);
    long xp = experience(job.terms().profile().baseXp(), count);
    List<Long> counters = new ArrayList<>(active.counters());
    // The cap at Integer.MAX_VALUE keeps the count within the range experience accepts on later
    // units.
    counters.set(family.ordinal(), Math.min(Integer.MAX_VALUE, count + 1L));
    int completed = job.completedUnits() + 1;
    // The attempt is cleared. The job goes back to READY for its next unit, or becomes COMPLETED
    // once completed reaches terms.units(), e.g. after the third of three units.
    CharacterCraftData.Job next =
        new CharacterCraftData.Job(
            job.sequence(),
            job.terms(),
            completed,
            completed == job.terms().units()
                ? CharacterCraftData.Phase.COMPLETED
                : CharacterCraftData.Phase.READY,
            Optional.empty());
    return replaceJob(data, next, counters, xp);
  }

  /**
   * Closes the open CANCEL attempt as CANCELLED, with no XP and no counter change. The job must be
   * CANCELLING and the attempt must equal the stored one.
   */
  public static Result cancellationConfirmed(
      CharacterTreeOwnerData data,
      Key key,
      CharacterCraftData.Attempt attempt,
      long ledgerRevision,
      long craftRevision) {
    Objects.requireNonNull(attempt);
    Code guard = guard(data, ledgerRevision, craftRevision);
    if (guard != null) return unchanged(data, guard);
    CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
    CharacterCraftData.Job job = lookup(active, key);
    if (job == null) return missing(data, active, key);
    if (job.terminal()) return unchanged(data, Code.ALREADY_CLOSED);
    if (job.phase() != CharacterCraftData.Phase.CANCELLING
        || attempt.kind() != CharacterCraftData.AttemptKind.CANCEL
        || !job.attempt().equals(Optional.of(attempt)))
      return unchanged(data, Code.WRONG_ATTEMPT);
    return replaceJob(
        data,
        job.state(CharacterCraftData.Phase.CANCELLED, Optional.empty()),
        active.counters(),
        0L);
  }

  /**
   * Parks any non-terminal job in HOLD and keeps its current attempt. Since guard refuses every
   * call while any job is HOLD, after a successful hold all guarded methods here return
   * CRAFT_HELD.
   */
  public static Result hold(
      CharacterTreeOwnerData data, Key key, long ledgerRevision, long craftRevision) {
    Code guard = guard(data, ledgerRevision, craftRevision);
    if (guard != null) return unchanged(data, guard);
    CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
    CharacterCraftData.Job job = lookup(active, key);
    if (job == null) return missing(data, active, key);
    if (job.terminal()) return unchanged(data, Code.ALREADY_CLOSED);
    if (job.phase() == CharacterCraftData.Phase.HOLD) return unchanged(data, Code.WRONG_PHASE);
    return replaceJob(
        data, job.state(CharacterCraftData.Phase.HOLD, job.attempt()), active.counters(), 0L);
  }

  /**
   * Divides baseXp by one more than the prior count using integer division, so the first unit
   * earns the full base and later units earn less: baseXp 7 with count 2 gives 2. Inputs outside
   * 1..Integer.MAX_VALUE for baseXp, or 0..Integer.MAX_VALUE for count, throw instead of returning
   * a code.
   */
  public static long experience(long baseXp, long count) {
    if (baseXp < 1L
        || baseXp > Integer.MAX_VALUE
        || count < 0L
        || count > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Invalid craft XP inputs");
    return baseXp / (count + 1L);
  }

  /**
   * Shared path for the payment transitions: the job must sit exactly in from, and it moves to to
   * with its attempt cleared.
   */
  private static Result changePhase(
      CharacterTreeOwnerData data,
      Key key,
      CharacterCraftData.Phase from,
      CharacterCraftData.Phase to,
      long ledgerRevision,
      long craftRevision) {
    Code guard = guard(data, ledgerRevision, craftRevision);
    if (guard != null) return unchanged(data, guard);
    CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
    CharacterCraftData.Job job = lookup(active, key);
    if (job == null) return missing(data, active, key);
    if (job.terminal()) return unchanged(data, Code.ALREADY_CLOSED);
    if (job.phase() != from) return unchanged(data, Code.WRONG_PHASE);
    return replaceJob(data, job.state(to, Optional.empty()), active.counters(), 0L);
  }

  /**
   * Common precondition for every step after enrollment; null means the call may proceed. The
   * checks run in a fixed order, which decides the reported code: tracking first, then both
   * revisions must equal the caller's view (craft revisions start at 1), then any held job, then
   * any mission hold.
   */
  private static Code guard(
      CharacterTreeOwnerData data, long ledgerRevision, long craftRevision) {
    Objects.requireNonNull(data);
    if (data.craftXp().mode() != CharacterCraftData.Mode.ACTIVE) return Code.UNTRACKED;
    if (ledgerRevision < 0L
        || craftRevision < 1L
        || data.ledger().revision() != ledgerRevision
        || data.craftXp().active().orElseThrow().revision() != craftRevision)
      return Code.STALE;
    if (data.craftXp().active().orElseThrow().jobs().stream()
        .anyMatch(job -> job.phase() == CharacterCraftData.Phase.HOLD)) return Code.CRAFT_HELD;
    return missionHeld(data) ? Code.MISSION_HELD : null;
  }

  /**
   * A mission hold exists when mission XP recovery is flagged, or when any reward slot in any book
   * is physically APPLYING.
   */
  private static boolean missionHeld(CharacterTreeOwnerData data) {
    return data.missionXp().recoveryRequired()
        || data.missionXp().book().stream()
            .flatMap(book -> book.slots().stream())
            .anyMatch(slot -> slot.physical() == MissionRewardReceipt.PhysicalState.APPLYING);
  }

  /**
   * Returns null for a key from another epoch or for a sequence active.job does not find, and
   * leaves it to missing to choose the code.
   */
  private static CharacterCraftData.Job lookup(CharacterCraftData.Active active, Key key) {
    Objects.requireNonNull(key);
    if (!active.epoch().equals(key.epoch())) return null;
    return active.job(key.sequence()).orElse(null);
  }

  /**
   * In the current epoch, a sequence at or below closedThrough was trimmed as terminal and reports
   * ALREADY_CLOSED; anything else, including another epoch, is UNKNOWN_JOB.
   */
  private static Result missing(
      CharacterTreeOwnerData data, CharacterCraftData.Active active, Key key) {
    return unchanged(
        data,
        active.epoch().equals(key.epoch()) && key.sequence() <= active.closedThrough()
            ? Code.ALREADY_CLOSED
            : Code.UNKNOWN_JOB);
  }

  /**
   * The window holds jobs closedThrough + 1 through issuedThrough in order, so subtracting
   * closedThrough + 1 from a sequence gives its index. With closedThrough 4, sequence 6 sits at
   * index 1.
   */
  private static Result replaceJob(
      CharacterTreeOwnerData data,
      CharacterCraftData.Job job,
      List<Long> counters,
      long xp) {
    CharacterCraftData.Active active = data.craftXp().active().orElseThrow();
    List<CharacterCraftData.Job> jobs = new ArrayList<>(active.jobs());
    jobs.set((int) (job.sequence() - active.closedThrough() - 1L), job);
    long closed = active.closedThrough();
    // Drop leading terminal jobs so the window only holds open work.
    while (!jobs.isEmpty() && jobs.getFirst().terminal()) {
      jobs.removeFirst();
      // Each trimmed job advances closedThrough. If sequences 5 and 6 are terminal and 7 is open,
      // two are removed and closedThrough goes from 4 to 6.
      closed++;
    }
    return advance(data, active.issuedThrough(), closed, counters, jobs, xp);
  }

  /**
   * Builds the next Active from the issued, closed, counters and jobs the caller supplies. It
   * keeps player, epoch and enrollment revision, and sets both stored revisions one past the
   * current ones.
   */
  private static Result advance(
      CharacterTreeOwnerData data,
      long issued,
      long closed,
      List<Long> counters,
      List<CharacterCraftData.Job> jobs,
      long xp) {
    CharacterCraftData.Active before = data.craftXp().active().orElseThrow();
    long ledgerRevision = data.ledger().revision();
    long craftRevision = before.revision();
    // The second-to-last revision may only be used when no open, unheld job remains.
    if (ledgerRevision == Long.MAX_VALUE
        || craftRevision == Long.MAX_VALUE
        || (ledgerRevision == Long.MAX_VALUE - 1L
                || craftRevision == Long.MAX_VALUE - 1L)
            && jobs.stream().anyMatch(job -> !job.terminal() && job.phase() != CharacterCraftData.Phase.HOLD))
      return unchanged(data, Code.REVISION_EXHAUSTED);
    return replace(
        data,
        new CharacterCraftData.Active(
            before.player(),
            before.epoch(),
            before.enrolledOwnerRevision(),
            ledgerRevision + 1L,
            craftRevision + 1L,
            issued,
            closed,
            counters,
            jobs),
        xp);
  }

  /**
   * Commits a prepared step. It adds xp to lifetime XP through WorldXpAwards.award, raises the
   * ledger revision with overflow checking, and rebuilds the owner data with only the ledger and
   * craft state replaced. Even with xp 0 the result is PREPARED and the revision advances; the
   * Result carries the award's acceptedXp, not xp.
   */
  private static Result replace(
      CharacterTreeOwnerData data, CharacterCraftData.Active active, long xp) {
    CharacterProgressionData ledger = data.ledger();
    LevelProgressionRules.Award award =
        WorldXpAwards.award(ledger.lifetimeXp(), xp);
    CharacterProgressionData after =
        new CharacterProgressionData(
            ledger.schemaVersion(),
            award.lifetimeXp(),
            ledger.spentLevelPoints(),
            Math.incrementExact(ledger.revision()));
    SkillTreeInvestment investment = data.investment();
    CharacterTreeOwnerData updated =
        new CharacterTreeOwnerData(
            new SkillTreeInvestment(
                investment.catalogVersion(), after, investment.ranks(), investment.payments()),
            data.origin(),
            data.legacyArchive(),
            data.lastAward(),
            data.missionXp(),
            data.activity(),
            CharacterCraftData.tracked(active));
    return new Result(updated, Code.PREPARED, award.acceptedXp());
  }

  /**
   * Rejections return the same instance with zero XP, which Result requires for every code except
   * PREPARED.
   */
  private static Result unchanged(CharacterTreeOwnerData data, Code code) {
    return new Result(data, code, 0L);
  }

  public enum Code {
    PREPARED,
    UNTRACKED,
    ALREADY_TRACKED,
    STALE,
    MISSION_HELD,
    CRAFT_HELD,
    UNKNOWN_JOB,
    ALREADY_CLOSED,
    WRONG_PHASE,
    WRONG_ATTEMPT,
    WINDOW_FULL,
    REVISION_EXHAUSTED
  }

  /**
   * Addresses a job by its enrollment epoch and issued sequence; sequences start at 1.
   */
  public record Key(UUID epoch, long sequence) {
    public Key {
      Objects.requireNonNull(epoch);
      if (sequence < 1L) throw new IllegalArgumentException("Invalid craft key");
    }
  }

  /**
   * Only PREPARED may carry XP, and acceptedXp is never negative; changed() is true exactly for
   * PREPARED.
   */
  public record Result(CharacterTreeOwnerData state, Code code, long acceptedXp) {
    public Result {
      Objects.requireNonNull(state);
      Objects.requireNonNull(code);
      if (acceptedXp < 0L || (code != Code.PREPARED && acceptedXp != 0L))
        throw new IllegalArgumentException("Invalid craft result");
    }

    public boolean changed() {
      return code == Code.PREPARED;
    }
  }
}
