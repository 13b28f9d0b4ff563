/*
 * Holds a character's point ledger together with skill ranks and the payments behind them, and
 * refuses to exist unless the three agree. The constructor replays the payments from baseline
 * ranks and requires the replay to reproduce the ranks, with the summed points equal to the
 * ledger's spent points.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.pathweaver.progression.CharacterProgressionData;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Geprüfter Stand aus Punktebuch, Rängen und den Zahlungen, die diese Ränge belegen. */
public record SkillTreeInvestment(
    int catalogVersion,
    CharacterProgressionData ledger,
    SkillTreeRanks ranks,
    List<SkillTreeInvestment.RankPayment> payments) {
  /**
   * Upper bound on the payment list, checked after copying; a longer list throws.
   */
  public static final int MAX_ACTIVE_PAYMENTS = 321;

  public SkillTreeInvestment {
    if (catalogVersion != SkillTreeCatalog.VERSION) {
      throw new IllegalArgumentException("Unsupported skill catalog version");
    }
    Objects.requireNonNull(ledger, "ledger");
    Objects.requireNonNull(ranks, "ranks");
    // List.copyOf detaches the record from the caller's list and throws NullPointerException on a
    // null list or element.
    payments = List.copyOf(payments);
    if (payments.size() > MAX_ACTIVE_PAYMENTS) {
      throw new IllegalArgumentException("Too many active skill payments");
    }
    HashSet<UUID> receipts = new HashSet<>();
    HashSet<String> keys = new HashSet<>();
    SkillTreeRanks replayed = SkillTreeRanks.baseline();
    long lastRevision = 0L;
    int paid = 0;
    // Each payment needs a revision strictly above the previous one and not above the ledger's, an
    // unused receipt, and a target exactly one above its node's replayed rank. Example: a node at
    // baseline 0 raised to rank 2 needs the payment for rank 1 before the payment for rank 2.
    for (RankPayment payment : payments) {
      if (payment.catalogVersion() != catalogVersion
          || payment.purchaseRevision() <= lastRevision
          || payment.purchaseRevision() > ledger.revision()
          || !receipts.add(payment.receiptId())) {
        throw new IllegalArgumentException("Inconsistent payment revision or identity");
      }
      lastRevision = payment.purchaseRevision();
      SkillTreeNode node = SkillTreeCatalog.require(payment.nodeId());
      if (payment.targetRank() > ranks.rank(node.id())
          || payment.targetRank() != replayed.rank(node.id()) + 1
          || !keys.add(node.id() + "#" + payment.targetRank())) {
        throw new IllegalArgumentException("Duplicate or inactive rank payment");
      }
      replayed = replayed.withRank(node.id(), payment.targetRank());
      // addExact throws ArithmeticException on int overflow instead of wrapping.
      paid = Math.addExact(paid, payment.paidPoints());
    }
    for (SkillTreeNode node : SkillTreeCatalog.nodes()) {
      for (int rank = node.baselineRank() + 1; rank <= ranks.rank(node.id()); rank++) {
        if (!keys.contains(node.id() + "#" + rank)) {
          throw new IllegalArgumentException("Unpaid skill rank");
        }
      }
    }
    // With an empty list, this requires baseline ranks and zero spent points.
    if (!replayed.equals(ranks) || paid != ledger.spentLevelPoints()) {
      throw new IllegalArgumentException("Skill costs disagree with character ledger");
    }
  }

  /** Erzeugt den Ausgangsstand aus dem Punktebuch eines vorbereiteten Migrationsplans. */
  public static SkillTreeInvestment fromPreparedMigration(LegacySkillTreeMigration.Plan plan) {
    Objects.requireNonNull(plan, "plan");
    // The plan's new ledger must report zero spent points, or the constructor throws.
    return new SkillTreeInvestment(
        SkillTreeCatalog.VERSION, plan.newLedger(), SkillTreeRanks.baseline(), List.of());
  }

  /** Beleg für einen bezahlten Rang eines Knotens. */
  public record RankPayment(
      int catalogVersion, String nodeId, int targetRank, int paidPoints, long purchaseRevision,
      UUID receiptId) {
    public RankPayment {
      if (catalogVersion != SkillTreeCatalog.VERSION) {
        throw new IllegalArgumentException("Unsupported payment catalog version");
      }
      SkillTreeNode node = SkillTreeCatalog.require(Objects.requireNonNull(nodeId));
      // The paid amount must equal the catalog cost of reaching targetRank, so a receipt cannot
      // record a different price.
      if (paidPoints != node.costToReach(targetRank) || purchaseRevision <= 0L) {
        throw new IllegalArgumentException("Invalid rank payment");
      }
      Objects.requireNonNull(receiptId, "receiptId");
    }
  }
}
