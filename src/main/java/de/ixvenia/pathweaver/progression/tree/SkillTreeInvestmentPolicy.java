/*
 * Decides whether a skill purchase or a full reset may happen and, if so, builds the resulting
 * SkillTreeInvestment without storing it. Both methods first compare the caller's expected
 * revision with the ledger, so a request based on an older state is refused. A refusal returns the
 * unchanged state with a zero point delta, while an accepted change passes through the
 * SkillTreeInvestment constructor, which revalidates the whole payment history.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.pathweaver.progression.CharacterProgressionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Reine Übergangsprüfung; liefert neue Stände, speichert aber selbst nichts. */
public final class SkillTreeInvestmentPolicy {
  private SkillTreeInvestmentPolicy() {}

  /**
   * Prüft einen Kauf des nächsten Rangs und bereitet bei Erfolg den neuen Stand vor. Fehlende oder
   * bereits verwendete Quittungen werden abgelehnt.
   */
  public static Change preparePurchase(
      SkillTreeInvestment before,
      int catalogVersion,
      String nodeId,
      int expectedCurrentRank,
      long expectedPurchaseRevision,
      UUID receiptId) {
    Objects.requireNonNull(before, "before");
    if (catalogVersion != before.catalogVersion()) {
      return rejected(before, Outcome.UNSUPPORTED_CATALOG);
    }
    SkillTreeNode node = node(nodeId);
    if (node == null) return rejected(before, Outcome.UNKNOWN_NODE);
    CharacterProgressionData ledger = before.ledger();
    if (expectedPurchaseRevision != ledger.revision()) {
      return rejected(before, Outcome.STALE_REVISION);
    }
    int current = before.ranks().rank(node.id());
    // expectedCurrentRank refuses a request made for a rank the node no longer has. The maximum
    // check after it keeps nextRank at or below maxRank.
    if (current != expectedCurrentRank) return rejected(before, Outcome.STALE_RANK);
    if (current == node.maxRank()) return rejected(before, Outcome.MAXIMUM_RANK);
    // A null receipt, or one already among the active payments, is refused before any points are
    // spent.
    if (receiptId == null || before.payments().stream()
        .anyMatch(payment -> payment.receiptId().equals(receiptId))) {
      return rejected(before, Outcome.INVALID_RECEIPT);
    }
    int nextRank = current + 1;
    // An empty requiredAttributeId means there is no prerequisite. Otherwise the attribute's rank
    // must reach the minimum for the rank being bought, not for the current one.
    if (!node.requiredAttributeId().isEmpty()
        && before.ranks().rank(node.requiredAttributeId())
            < node.minimumAttributeRank(nextRank)) {
      return rejected(before, Outcome.PREREQUISITE_UNMET);
    }
    int cost = node.costToReach(nextRank);
    CharacterProgressionData.Transition spending =
        ledger.spend(cost, expectedPurchaseRevision);
    if (!spending.accepted()) {
      // Every refused spend other than insufficient points is reported as REVISION_EXHAUSTED.
      return rejected(before,
          spending.outcome() == CharacterProgressionData.Outcome.INSUFFICIENT_POINTS
              ? Outcome.INSUFFICIENT_POINTS
              : Outcome.REVISION_EXHAUSTED);
    }
    // The payment is stamped with the ledger revision after spending. The cost must be positive,
    // or the Change constructor throws.
    SkillTreeInvestment.RankPayment payment = new SkillTreeInvestment.RankPayment(
        catalogVersion, node.id(), nextRank, cost, spending.state().revision(), receiptId);
    ArrayList<SkillTreeInvestment.RankPayment> payments =
        new ArrayList<>(before.payments());
    payments.add(payment);
    // A violation found here, such as a payment count above MAX_ACTIVE_PAYMENTS, throws
    // IllegalArgumentException instead of returning a rejected outcome.
    SkillTreeInvestment after = new SkillTreeInvestment(
        catalogVersion,
        spending.state(),
        before.ranks().withRank(node.id(), nextRank),
        payments);
    return new Change(after, Outcome.PREPARED_PURCHASE, cost);
  }

  /** Erstattet alle ausgegebenen Punkte und setzt sämtliche Ränge auf den Grundstand zurück. */
  public static Change prepareReset(
      SkillTreeInvestment before, int catalogVersion, long expectedPurchaseRevision) {
    Objects.requireNonNull(before, "before");
    if (catalogVersion != before.catalogVersion()) {
      return rejected(before, Outcome.UNSUPPORTED_CATALOG);
    }
    CharacterProgressionData ledger = before.ledger();
    if (expectedPurchaseRevision != ledger.revision()) {
      return rejected(before, Outcome.STALE_REVISION);
    }
    if (ledger.spentLevelPoints() == 0) return rejected(before, Outcome.NOTHING_TO_RESET);
    // This is refused because revision + 1 would overflow to Long.MIN_VALUE.
    if (ledger.revision() == Long.MAX_VALUE) {
      return rejected(before, Outcome.REVISION_EXHAUSTED);
    }
    // Keeps the schema version and lifetime XP, zeroes spent points and advances the revision by
    // one, while receipts and ranks return to empty and baseline. Example: spent 12 at revision 7
    // becomes spent 0 at revision 8, with a delta of -12.
    CharacterProgressionData reset = new CharacterProgressionData(
        ledger.schemaVersion(), ledger.lifetimeXp(), 0, ledger.revision() + 1L);
    SkillTreeInvestment after = new SkillTreeInvestment(
        catalogVersion, reset, SkillTreeRanks.baseline(), List.of());
    return new Change(after, Outcome.PREPARED_RESET, -ledger.spentLevelPoints());
  }

  /**
   * Only IllegalArgumentException from the catalog becomes null, which preparePurchase reports as
   * UNKNOWN_NODE.
   */
  private static SkillTreeNode node(String nodeId) {
    try {
      return SkillTreeCatalog.require(nodeId);
    } catch (IllegalArgumentException invalid) {
      return null;
    }
  }

  private static Change rejected(SkillTreeInvestment before, Outcome outcome) {
    return new Change(before, outcome, 0);
  }

  /** Ergebnis eines Übergangs samt Änderung der ausgegebenen Punkte. */
  public record Change(SkillTreeInvestment state, Outcome outcome, int spentPointDelta) {
    public Change {
      Objects.requireNonNull(state);
      Objects.requireNonNull(outcome);
      // Purchase deltas must be positive and reset deltas negative; every other outcome needs
      // exactly zero.
      if (outcome == Outcome.PREPARED_PURCHASE ? spentPointDelta <= 0
          : outcome == Outcome.PREPARED_RESET ? spentPointDelta >= 0 : spentPointDelta != 0) {
        throw new IllegalArgumentException("Point delta disagrees with prepared outcome");
      }
    }

    public boolean prepared() {
      return outcome == Outcome.PREPARED_PURCHASE || outcome == Outcome.PREPARED_RESET;
    }
  }

  public enum Outcome {
    PREPARED_PURCHASE,
    PREPARED_RESET,
    UNSUPPORTED_CATALOG,
    UNKNOWN_NODE,
    STALE_REVISION,
    STALE_RANK,
    MAXIMUM_RANK,
    PREREQUISITE_UNMET,
    INSUFFICIENT_POINTS,
    INVALID_RECEIPT,
    NOTHING_TO_RESET,
    REVISION_EXHAUSTED
  }
}
