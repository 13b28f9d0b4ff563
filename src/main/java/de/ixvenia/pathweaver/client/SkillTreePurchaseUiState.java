/*
 * Tracks a single skill purchase from sending, through the server's result, to the synced tree
 * view. The caller builds a Request with displayed, calls begin before sending, then passes each
 * server reply to result and each new tree view to observe. sendFailed and close end the exchange
 * early. lastSent remembers the last request without its random id, so repeating a purchase from
 * the same displayed state is refused even after the earlier one has finished. Nothing here ever
 * clears held or closed, so once either is set no later purchase can begin on this instance.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.pathweaver.progression.CharacterTreeView;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Client-side purchase state: at most one request may be in flight. */
public final class SkillTreePurchaseUiState {
    /**
     * pending is the request in flight. lastSent is its identity without requestId and outlives
     * pending.
     */
    private Request pending; private LogicalRequest lastSent;
    /**
     * -1 means no committed acknowledgement yet. Otherwise it holds the owner revision the server
     * reported, which the tree view must reach before the purchase counts as done.
     */
    private long acknowledgedRevision = -1L; private boolean closed;
    private boolean held;
    private String message = "consumer_unavailable";

    /**
     * Dropping requestId makes two requests for the same node from the same displayed state
     * compare equal.
     */
    private static LogicalRequest logical(Request request) {
        return new LogicalRequest(request.containerId(), request.catalogId(), request.catalogVersion(),
                request.nodeId(), request.expectedRank(), request.expectedOwnerRevision(),
                request.expectedLedgerRevision());
    }

    public Optional<Request> pending() { return Optional.ofNullable(pending); }
    public boolean blocked() { return closed || held || pending != null; }
    /**
     * Builds the same identity that displayed would, so the UI can decide whether to allow a
     * purchase without creating a Request. Both revision fields take the ledger revision.
     */
    public boolean canBegin(int containerId, CharacterTreeView tree, String nodeId) {
        SkillTreeCatalog.require(nodeId);
        return !blocked() && !new LogicalRequest(containerId, SkillTreeCatalog.CATALOG_ID,
                tree.catalogVersion(), nodeId, tree.ranks().rank(nodeId), tree.ledger().revision(),
                tree.ledger().revision()).equals(lastSent);
    }
    public boolean hasHistory() { return lastSent != null; }
    public String message() { return message; }

    public static Request displayed(int containerId, CharacterTreeView tree, String nodeId) {
        SkillTreeCatalog.require(nodeId);
        // Each call creates a fresh random requestId. The Request constructor rejects a negative
        // container id, rank or revision.
        return new Request(containerId, UUID.randomUUID(), SkillTreeCatalog.CATALOG_ID,
                tree.catalogVersion(), nodeId, tree.ranks().rank(nodeId),
                tree.ledger().revision(), tree.ledger().revision());
    }

    public boolean begin(Request request) {
        Objects.requireNonNull(request);
        if (blocked() || logical(request).equals(lastSent)) return false;
        // Resetting acknowledgedRevision stops an earlier acknowledgement from completing this
        // request.
        pending = request; lastSent = logical(request); acknowledgedRevision = -1L; message = "waiting";
        return true;
    }

    public void observe(Optional<CharacterTreeView> tree) {
        if (pending == null || closed) return;
        // While a request is waiting, a missing tree or a changed catalog version holds all
        // further purchases.
        if (tree.isEmpty() || tree.orElseThrow().catalogVersion() != pending.catalogVersion()) {
            held = true; message = "state_changed"; return;
        }
        long ownerRevision = tree.orElseThrow().ledger().revision();
        // Completes once the tree's revision reaches the acknowledged one. For example, with
        // expected revision 5 and a server commit at 6, the state stays waiting_sync until a view
        // shows 6 or more, then pending clears. Without an acknowledgement, a revision that
        // differs from the expected one only changes the message.
        if (acknowledgedRevision >= 0L && ownerRevision >= acknowledgedRevision && !held) {
            pending = null; acknowledgedRevision = -1L; message = "committed";
        } else if (ownerRevision != pending.expectedOwnerRevision() && acknowledgedRevision < 0L) message = "state_changed";
    }

    public boolean result(int containerId, UUID requestId, String nodeId,
            String outcome, long ownerRevision) {
        // A reply that does not match the pending request by container, request id and node, or
        // that arrives after an acknowledgement, is ignored and the method returns false.
        if (closed || held || pending == null || acknowledgedRevision >= 0L
                || pending.containerId() != containerId || !pending.requestId().equals(requestId)
                || !pending.nodeId().equals(nodeId)) return false;
        // Revisions below -1 are refused, as are non-negative revisions older than expected. -1
        // passes and means the revision is unknown.
        if (ownerRevision < -1L || ownerRevision >= 0L && ownerRevision < pending.expectedOwnerRevision()) return false;
        if ("committed".equals(outcome)) {
            // A commit that does not move past the expected revision is treated as an uncertain
            // outcome and holds further purchases.
            if (ownerRevision <= pending.expectedOwnerRevision()) { held = true; message = "unknown_after_commit"; return true; }
            acknowledgedRevision = ownerRevision; message = "waiting_sync";
            return true;
        }
        // Any other outcome reported with revision -1 also holds further purchases.
        if ("unknown_after_commit".equals(outcome) || "recovery_required".equals(outcome) || ownerRevision < 0L) {
            held = true; message = "reopen_required";
            return true;
        }
        // The remaining outcomes are definite refusals. pending clears but lastSent stays, so the
        // same purchase stays refused until the displayed state changes.
        pending = null;
        message = switch (outcome) {
            case "consumer_unavailable", "insufficient_points", "prerequisite_unmet", "maximum_rank" -> outcome;
            case "stale_rank", "stale_ledger_revision", "stale_owner_revision" -> "state_changed";
            default -> "rejected";
        };
        return true;
    }

    /** A failed send leaves the outcome unknown, so further purchases are held. */
    public void sendFailed() {
        // Has no effect when nothing is pending.
        if (pending != null) { held = true; message = "reopen_required"; }
    }

    /**
     * Leaves held and message unchanged. Once closed, begin and observe do nothing and result
     * ignores every reply.
     */
    public void close() { closed = true; pending = null; acknowledgedRevision = -1L; }

    private record LogicalRequest(int containerId, String catalogId, int catalogVersion, String nodeId, int rank,
            long ownerRevision, long ledgerRevision) {}
    public record Request(int containerId, UUID requestId, String catalogId, int catalogVersion,
            String nodeId, int expectedRank, long expectedOwnerRevision,
            long expectedLedgerRevision) {
        public Request { Objects.requireNonNull(requestId); Objects.requireNonNull(catalogId);
            Objects.requireNonNull(nodeId);
            if (containerId < 0 || expectedRank < 0
                    || expectedOwnerRevision < 0L || expectedLedgerRevision < 0L) {
                throw new IllegalArgumentException("Invalid displayed purchase state");
            }
        }
    }
}
