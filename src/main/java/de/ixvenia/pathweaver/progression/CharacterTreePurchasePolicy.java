/*
 * Decides whether a skill-tree purchase request may be applied to a character's tree owner and, if
 * so, builds the new owner state with one added rank payment. rejection runs quick checks against
 * the current owner. prepare then hands the request to SkillTreeInvestmentPolicy and maps its
 * outcome to a Code, and aggregate checks the returned investment before swapping it into the
 * owner while keeping every other section. The Result and Decision constructors refuse
 * self-contradicting combinations, and installationCode reports whether a committed purchase can
 * be confirmed against the installed storage.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeInvestment;
import de.ixvenia.pathweaver.progression.tree.SkillTreeInvestmentPolicy;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class CharacterTreePurchasePolicy {
    private CharacterTreePurchasePolicy() {
    }

    /**
     * The checks run in a fixed order and the first failure wins, so a request stale on both
     * revisions reports STALE_OWNER_REVISION. Both expected revisions are compared with the same
     * ledger revision: owner revision 5 and ledger revision 5 pass only when the ledger is at
     * revision 5. A null request yields INVALID_REQUEST, while a null owner throws.
     */
    static Optional<Code> rejection(CharacterTreeOwnerData current, Request request) {
        Objects.requireNonNull(current);
        if (request == null) {
            return Optional.of(Code.INVALID_REQUEST);
        }
        if (
            !SkillTreeCatalog.CATALOG_ID.equals(request.catalogId())
                || request.catalogVersion() != current.investment().catalogVersion()
                || request.catalogVersion() != SkillTreeCatalog.VERSION
        ) {
            return Optional.of(Code.UNSUPPORTED_CATALOG);
        }
        if (request.expectedOwnerRevision() != current.ledger().revision()) {
            return Optional.of(Code.STALE_OWNER_REVISION);
        }
        if (request.expectedLedgerRevision() != current.ledger().revision()) {
            return Optional.of(Code.STALE_LEDGER_REVISION);
        }
        // An unknown node id is reported as UNKNOWN_NODE by catching the IllegalArgumentException
        // that require throws.
        SkillTreeNode node;
        try {
            node = SkillTreeCatalog.require(request.nodeId());
        } catch (IllegalArgumentException exception) {
            return Optional.of(Code.UNKNOWN_NODE);
        }
        if (current.investment().ranks().rank(node.id()) != request.expectedRank()) {
            return Optional.of(Code.STALE_RANK);
        }
        // Only a purchasable node passes; an empty Optional means every check succeeded.
        return node.purchasable() ? Optional.empty() : Optional.of(Code.CONSUMER_UNAVAILABLE);
    }

    /**
     * A rejection keeps the current owner unchanged and carries no payment. Otherwise the
     * investment policy prepares the purchase, and its rejecting outcomes map one to one onto
     * codes, except that STALE_REVISION becomes STALE_LEDGER_REVISION. Any other non-purchase
     * outcome throws IllegalStateException.
     */
    static Decision prepare(CharacterTreeOwnerData current, Request request, UUID receiptId) {
        Optional<Code> rejection = rejection(current, request);
        if (rejection.isPresent()) {
            return new Decision(current, rejection, Optional.empty());
        }
        SkillTreeInvestmentPolicy.Change change = SkillTreeInvestmentPolicy.preparePurchase(
            current.investment(),
            request.catalogVersion(),
            request.nodeId(),
            request.expectedRank(),
            request.expectedLedgerRevision(),
            receiptId
        );
        if (change.outcome() != SkillTreeInvestmentPolicy.Outcome.PREPARED_PURCHASE) {
            Code code = switch (change.outcome()) {
                case UNSUPPORTED_CATALOG -> Code.UNSUPPORTED_CATALOG;
                case UNKNOWN_NODE -> Code.UNKNOWN_NODE;
                case STALE_REVISION -> Code.STALE_LEDGER_REVISION;
                case STALE_RANK -> Code.STALE_RANK;
                case MAXIMUM_RANK -> Code.MAXIMUM_RANK;
                case PREREQUISITE_UNMET -> Code.PREREQUISITE_UNMET;
                case INSUFFICIENT_POINTS -> Code.INSUFFICIENT_POINTS;
                case INVALID_RECEIPT -> Code.INVALID_RECEIPT;
                case REVISION_EXHAUSTED -> Code.REVISION_EXHAUSTED;
                default -> throw new IllegalStateException("Purchase returned a non-purchase transition");
            };
            return new Decision(current, Optional.of(code), Optional.empty());
        }
        // The payment reported is the last one in the new investment, which aggregate has
        // confirmed is the single payment this purchase appended.
        return new Decision(
            aggregate(current, change),
            Optional.empty(),
            Optional.of(change.state().payments().getLast())
        );
    }

    // Installs the purchased investment while keeping the other character data unchanged.
    static CharacterTreeOwnerData aggregate(
        CharacterTreeOwnerData current,
        SkillTreeInvestmentPolicy.Change change
    ) {
        Objects.requireNonNull(current);
        Objects.requireNonNull(change);
        SkillTreeInvestment before = current.investment();
        SkillTreeInvestment after = change.state();
        // Accepts only a change shaped like exactly one purchase. Catalog version, schema and
        // lifetime XP stay the same and the revision rises by one. The old payments remain an
        // unchanged prefix followed by one new payment stamped with the new revision, and spent
        // points grow by exactly the paid amount. For example, with a delta of 2, revision 7 with
        // 3 payments and 10 spent points must become revision 8 with 4 payments, the last having
        // purchase revision 8 and paid points 2, and 12 spent points. The Long.MAX_VALUE check
        // keeps before + 1 from overflowing.
        boolean valid = change.outcome() == SkillTreeInvestmentPolicy.Outcome.PREPARED_PURCHASE
            && before.ledger().revision() != Long.MAX_VALUE
            && after.catalogVersion() == before.catalogVersion()
            && after.ledger().schemaVersion() == before.ledger().schemaVersion()
            && after.ledger().lifetimeXp() == before.ledger().lifetimeXp()
            && after.ledger().revision() == before.ledger().revision() + 1
            && after.payments().size() == before.payments().size() + 1
            && after.payments().subList(0, before.payments().size()).equals(before.payments())
            && after.payments().getLast().purchaseRevision() == after.ledger().revision()
            && after.payments().getLast().paidPoints() == change.spentPointDelta()
            && after.ledger().spentLevelPoints() - before.ledger().spentLevelPoints()
                == change.spentPointDelta();
        if (!valid) {
            throw new IllegalArgumentException("Purchase must add exactly one payment without changing XP");
        }
        // Only the investment is replaced; origin, archive, last award, mission XP, activity and
        // craft XP are carried over from the current owner.
        return new CharacterTreeOwnerData(
            after,
            current.origin(),
            current.legacyArchive(),
            current.lastAward(),
            current.missionXp(),
            current.activity(),
            current.craftXp()
        );
    }

    /**
     * Reports COMMITTED only when the shared dispatch committed and the installed storage is the
     * same object as the expected one, compared by reference. A null or different actual storage,
     * or an uncommitted dispatch, gives UNKNOWN_AFTER_COMMIT.
     */
    static Code installationCode(
            boolean sharedDispatchCommitted,
            CharacterProgressionStorage expected,
            CharacterProgressionStorage actual
    ) {
        Objects.requireNonNull(expected);
        return sharedDispatchCommitted && actual == expected
            ? Code.COMMITTED
            : Code.UNKNOWN_AFTER_COMMIT;
    }

    public record Request(
            String catalogId,
            int catalogVersion,
            String nodeId,
            int expectedRank,
            long expectedOwnerRevision,
            long expectedLedgerRevision
    ) {
        /**
         * Rejects nulls and values outside fixed limits: ids up to 128 characters, a catalog
         * version of at least 1, an expected rank from 0 to 10 and non-negative revisions. A
         * request that passes here can still be turned down by rejection.
         */
        public Request {
            Objects.requireNonNull(catalogId);
            Objects.requireNonNull(nodeId);
            if (
                catalogId.length() > 128
                    || nodeId.length() > 128
                    || catalogVersion < 1
                    || expectedRank < 0
                    || expectedRank > 10
                    || expectedOwnerRevision < 0
                    || expectedLedgerRevision < 0
            ) {
                throw new IllegalArgumentException("Invalid finite purchase request");
            }
        }
    }

    public record Result(
            Code code,
            Optional<CharacterTreeOwnerData> state,
            Optional<UUID> receiptId
    ) {
        /**
         * COMMITTED must carry both a state and a receipt id, no other code may carry a receipt
         * id, and UNKNOWN_AFTER_COMMIT may not carry a state. As a result, empty(COMMITTED)
         * throws, and rejected works with any code except COMMITTED and UNKNOWN_AFTER_COMMIT.
         */
        public Result {
            Objects.requireNonNull(code);
            Objects.requireNonNull(state);
            Objects.requireNonNull(receiptId);
            if (code == Code.COMMITTED != receiptId.isPresent()) {
                throw new IllegalArgumentException("Purchase result disagrees with installation evidence");
            }
            if (code == Code.COMMITTED && state.isEmpty()
                    || code == Code.UNKNOWN_AFTER_COMMIT && state.isPresent()) {
                throw new IllegalArgumentException("Purchase result disagrees with installation evidence");
            }
        }

        static Result empty(Code code) {
            return new Result(code, Optional.empty(), Optional.empty());
        }

        static Result rejected(Code code, CharacterTreeOwnerData state) {
            return new Result(code, Optional.of(state), Optional.empty());
        }

        static Result committed(CharacterTreeOwnerData state, UUID receiptId) {
            return new Result(Code.COMMITTED, Optional.of(state), Optional.of(receiptId));
        }
    }

    public enum Code {
        COMMITTED,
        UNKNOWN_AFTER_COMMIT,
        UNAVAILABLE,
        RECOVERY_REQUIRED,
        REENTRANT,
        INVALID_REQUEST,
        UNSUPPORTED_CATALOG,
        UNKNOWN_NODE,
        STALE_OWNER_REVISION,
        STALE_LEDGER_REVISION,
        STALE_RANK,
        CONSUMER_UNAVAILABLE,
        MAXIMUM_RANK,
        PREREQUISITE_UNMET,
        INSUFFICIENT_POINTS,
        INVALID_RECEIPT,
        REVISION_EXHAUSTED,
        FAILED_BEFORE_COMMIT
    }

    record Decision(
            CharacterTreeOwnerData state,
            Optional<Code> rejection,
            Optional<SkillTreeInvestment.RankPayment> payment
    ) {
        /**
         * Exactly one of rejection and payment must be present, so prepared() returning true also
         * means the decision was not rejected.
         */
        Decision {
            Objects.requireNonNull(state);
            Objects.requireNonNull(rejection);
            Objects.requireNonNull(payment);
            if (rejection.isPresent() == payment.isPresent()) {
                throw new IllegalArgumentException("Purchase decision must be either rejected or prepared");
            }
        }

        boolean prepared() {
            return payment.isPresent();
        }
    }
}
