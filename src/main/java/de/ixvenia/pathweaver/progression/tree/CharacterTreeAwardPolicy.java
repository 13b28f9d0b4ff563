/*
 * Applies one non-mission XP award to a character's ledger and remembers only the most recent
 * receipt, so a replayed award is recognized instead of counted twice. A request is validated,
 * matched against that last receipt, then checked against the caller's expected ledger revision
 * before the ledger's own award transition runs. The rebuilt owner data carries the new ledger and
 * a fresh receipt, and passes every other part through.
 */
package de.ixvenia.pathweaver.progression.tree;

import com.ixnovik.survival.xp.WorldXpAwards;

import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongUnaryOperator;

/** Applies a single-receipt XP award to a character's tree owner data. */
public final class CharacterTreeAwardPolicy {

  private CharacterTreeAwardPolicy() {}

  /**
   * Mission claims are refused before any other check, even when other fields are invalid. baseXp
   * must lie in 1..1,000,000,000, and only the six listed kinds are accepted. Once the award would
   * change state, the ledger receives grant(baseXp), what a death-penalty debt leaves of it; a grant
   * of zero is recorded like an award at the cap. The receipt keeps baseXp either way.
   */
  public static Result award(
      CharacterTreeOwnerData before,
      CharacterOwnerData.AwardKind kind,
      UUID sourceId,
      long baseXp,
      long expectedRevision,
      LongUnaryOperator grant) {
    Objects.requireNonNull(before, "before");
    if (kind == CharacterOwnerData.AwardKind.MISSION_CLAIMED)
      return unchanged(before, Outcome.MISSION_RECEIPT_REQUIRED);
    if (kind == null
        || sourceId == null
        || expectedRevision < 0L
        || baseXp <= 0L
        || baseXp > CharacterOwnerData.MAX_BASE_AWARD)
      return unchanged(before, Outcome.INVALID_REQUEST);
    if (kind != CharacterOwnerData.AwardKind.BOOK_CONSUMED
        && kind != CharacterOwnerData.AwardKind.CHALLENGE_CLAIMED
        && kind != CharacterOwnerData.AwardKind.KILL_CONFIRMED
        && kind != CharacterOwnerData.AwardKind.MEDICINE_CONSUMED
        && kind != CharacterOwnerData.AwardKind.HARVEST_CONFIRMED
        && kind != CharacterOwnerData.AwardKind.REPAIR_CONFIRMED) {
      return unchanged(before, Outcome.UNSUPPORTED_SOURCE);
    }

    // The receipt comparison runs before the revision check. A retry with an outdated revision
    // still reports ALREADY_APPLIED when kind, id and base match, and RECEIPT_CONFLICT when only
    // the base differs. Only the last award is kept, so an earlier source id is not recognized.
    CharacterOwnerData.AwardReceipt current = before.lastAward().orElse(null);
    if (current != null && current.kind() == kind && current.id().equals(sourceId)) {
      return unchanged(
          before,
          current.base() == baseXp ? Outcome.ALREADY_APPLIED : Outcome.RECEIPT_CONFLICT);
    }

    CharacterProgressionData ledger = before.ledger();
    if (ledger.revision() != expectedRevision) return unchanged(before, Outcome.STALE_REVISION);
    if (ledger.revision() == Long.MAX_VALUE) {
      return unchanged(before, Outcome.REVISION_EXHAUSTED);
    }

    // A rejected transition is tolerated only as NO_CHANGE, and only for a grant of zero or when
    // WorldXpAwards allows recording zero for the current lifetime XP. Then the revision still
    // advances with XP unchanged, and the outcome is AT_CAP_RECORDED. Any other rejection throws,
    // since the inputs were already validated.
    long grantedXp = grant.applyAsLong(baseXp);
    CharacterProgressionData.Transition transition =
        ledger.award(grantedXp, expectedRevision);
    CharacterProgressionData ledgerAfter;
    Outcome outcome;
    if (transition.accepted()) {
      ledgerAfter = transition.state();
      outcome = Outcome.AWARDED;
    } else if (transition.outcome() == CharacterProgressionData.Outcome.NO_CHANGE
        && (grantedXp == 0L || WorldXpAwards.mayRecordZero(ledger.lifetimeXp()))) {
      ledgerAfter =
          new CharacterProgressionData(
              ledger.schemaVersion(),
              ledger.lifetimeXp(),
              ledger.spentLevelPoints(),
              Math.incrementExact(ledger.revision()));
      outcome = Outcome.AT_CAP_RECORDED;
    } else {
      throw new IllegalStateException(
          "Unexpected validated XP transition: " + transition.outcome());
    }

    SkillTreeInvestment investment = before.investment();
    // The stored receipt records expectedRevision, the revision the award was applied against, not
    // the new one.
    CharacterTreeOwnerData after =
        new CharacterTreeOwnerData(
            new SkillTreeInvestment(
                investment.catalogVersion(),
                ledgerAfter,
                investment.ranks(),
                investment.payments()),
            before.origin(),
            before.legacyArchive(),
            Optional.of(
                new CharacterOwnerData.AwardReceipt(kind, sourceId, baseXp, expectedRevision)),
            before.missionXp(),
            before.activity(),
            before.craftXp());
    // Result requires acceptedXp to be nonzero exactly for AWARDED, so an AT_CAP_RECORDED
    // transition must report zero accepted XP or construction throws.
    return new Result(after, outcome, transition.acceptedXp());
  }

  private static Result unchanged(CharacterTreeOwnerData before, Outcome outcome) {
    return new Result(before, outcome, 0L);
  }

  public enum Outcome {
    AWARDED,
    AT_CAP_RECORDED,
    ALREADY_APPLIED,
    RECEIPT_CONFLICT,
    STALE_REVISION,
    REVISION_EXHAUSTED,
    INVALID_REQUEST,
    UNSUPPORTED_SOURCE,
    MISSION_RECEIPT_REQUIRED
  }

  /**
   * changed() is true for the two outcomes that produce a new state, AWARDED and AT_CAP_RECORDED.
   */
  public record Result(CharacterTreeOwnerData state, Outcome outcome, long acceptedXp) {
    public Result {
      Objects.requireNonNull(state, "state");
      Objects.requireNonNull(outcome, "outcome");
      if (acceptedXp < 0L || (outcome == Outcome.AWARDED) != (acceptedXp != 0L))
        throw new IllegalArgumentException("XP amount disagrees with award outcome");
    }

    public boolean changed() {
      return outcome == Outcome.AWARDED || outcome == Outcome.AT_CAP_RECORDED;
    }
  }
}
