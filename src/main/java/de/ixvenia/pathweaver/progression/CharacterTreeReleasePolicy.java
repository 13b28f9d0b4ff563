/*
 * Decides whether a player's character may be released into the skill-tree storage, either as a
 * brand-new character or by migrating an exact schema-2 legacy snapshot. The observedRequest
 * methods derive a Request from what is currently stored. prepare re-checks that request against
 * the same storage, legacy data and observation and returns a Decision. Checks run in a fixed
 * order, and the first failure becomes the status. Only READY_TO_COMMIT carries the validated
 * successor storage; committing it is left to the caller.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.progression.tree.LegacySkillTreeMigration;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Packages the release of a fresh character or of an exact schema-2 snapshot into the tree
 * storage. The storage/current-owner pair itself is the one-shot witness.
 */
final class CharacterTreeReleasePolicy {

    enum Status {
        PROVENANCE_UNAVAILABLE,
        IDENTITY_CONFLICT,
        STALE_SOURCE,
        REVISION_EXHAUSTED,
        CONSUMERS_UNAVAILABLE,
        READY_TO_COMMIT,
        COMMITTED_IN_MEMORY,
        ALREADY_RELEASED
    }

    /**
     * A fresh request always has revision -1 and an empty digest; any other kind needs a revision
     * of 0 or more and exactly 64 lowercase hex characters, so malformed identities throw here,
     * before prepare ever sees them.
     */
    record Request(
            UUID playerId,
            CharacterTreeOwnerData.OriginKind kind,
            long sourceRevision,
            String sourceDigest) {
        Request {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(sourceDigest, "sourceDigest");
            if (kind == CharacterTreeOwnerData.OriginKind.NEW_CHARACTER) {
                if (sourceRevision != -1L || !sourceDigest.isEmpty()) {
                    throw new IllegalArgumentException("Fresh request cannot contain a legacy source");
                }
            } else if (sourceRevision < 0L || !sourceDigest.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Release requires an exact schema-2 identity");
            }
        }

        static Request fresh(UUID playerId) {
            return new Request(playerId, CharacterTreeOwnerData.OriginKind.NEW_CHARACTER, -1L, "");
        }

        static Request schema2(UUID playerId, long revision, String digest) {
            return new Request(playerId, CharacterTreeOwnerData.OriginKind.SCHEMA2_RELEASE, revision, digest);
        }
    }

    /**
     * The constructor ties next to the status: a READY_TO_COMMIT decision without a successor
     * throws, and so does a rejection that carries one.
     */
    record Decision(Status status, CharacterProgressionStorage next) {
        Decision {
            Objects.requireNonNull(status, "status");
            if ((status == Status.READY_TO_COMMIT) != (next != null)) {
                throw new IllegalArgumentException("Only a prepared release carries its successor");
            }
        }
    }

    private CharacterTreeReleasePolicy() {
    }

    /** Builds a request only when the observation authorizes the current owner pair. */
    static Optional<Request> observedRequest(
            UUID playerId,
            CharacterProgressionStorage storage,
            ProgressionData legacy,
            CharacterLoadProvenance.ReleaseObservation observation) {
        Objects.requireNonNull(playerId, "playerId");
        // No request is built unless the observation vouches for exactly this storage and legacy
        // pair; a null observation counts as unauthorized.
        if (observation == null || !observation.authorizes(storage, legacy)) {
            return Optional.empty();
        }
        if (storage == null) {
            return Optional.of(Request.fresh(playerId));
        }
        Optional<CharacterTreeOwnerData> tree = storage.treeOwnerData();
        // An already released tree echoes its own origin, so passing this request to prepare for
        // the same storage yields ALREADY_RELEASED rather than a conflict.
        if (tree.isPresent()) {
            CharacterTreeOwnerData.Origin origin = tree.orElseThrow().origin();
            return Optional.of(new Request(
                    playerId,
                    origin.kind(),
                    origin.sourceRevision(),
                    origin.sourceDigest()));
        }
        // The digest is computed from the current legacy owner data, so the request pins both its
        // revision and its content; if neither tree nor legacy data is present, the result is
        // empty.
        return storage.legacyOwnerData().map(source -> Request.schema2(
                playerId,
                source.ledger().revision(),
                CharacterTreeOwnerData.legacyDigest(source)));
    }

    /**
     * Builds a request only when the observed receipt pair is the exact authoritative
     * schema-2 owner pair.
     */
    static Optional<Request> observedAdoptionRequest(
            UUID playerId,
            CharacterProgressionStorage receiptStorage,
            CharacterProgressionStorage authoritativeStorage,
            ProgressionData receiptLegacy,
            ProgressionData authoritativeLegacy,
            CharacterLoadProvenance.ReleaseObservation observation) {
        // All comparisons use reference identity: the receipt must be the very same storage and
        // legacy objects as the authoritative ones, and the storage must hold legacy owner data
        // before the normal observed request is built.
        if (receiptStorage == null
                || receiptStorage != authoritativeStorage
                || authoritativeStorage.legacyOwnerData().isEmpty()
                || receiptLegacy == null
                || receiptLegacy != authoritativeLegacy) {
            return Optional.empty();
        }
        return observedRequest(playerId, authoritativeStorage, authoritativeLegacy, observation);
    }

    /** Prepares the successor storage for a release request, or the reason it is rejected. */
    static Decision prepare(
            UUID playerId,
            CharacterProgressionStorage storage,
            ProgressionData legacy,
            CharacterLoadProvenance.ReleaseObservation observation,
            Request request) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(request, "request");
        // The player check comes first, so a request made for another player is reported as
        // IDENTITY_CONFLICT even when provenance would also fail.
        if (!playerId.equals(request.playerId())) {
            return reject(Status.IDENTITY_CONFLICT);
        }
        if (observation == null || !observation.authorizes(storage, legacy)) {
            return reject(Status.PROVENANCE_UNAVAILABLE);
        }

        // Once a tree exists, nothing new is prepared: an identical origin (kind, revision and
        // digest) is reported as ALREADY_RELEASED and any other origin as IDENTITY_CONFLICT.
        if (storage != null && storage.treeOwnerData().isPresent()) {
            CharacterTreeOwnerData.Origin origin =
                    storage.treeOwnerData().orElseThrow().origin();
            boolean same = origin.kind() == request.kind()
                    && origin.sourceRevision() == request.sourceRevision()
                    && origin.sourceDigest().equals(request.sourceDigest());
            return reject(same ? Status.ALREADY_RELEASED : Status.IDENTITY_CONFLICT);
        }

        // A fresh release is possible only when no storage exists at all; any existing storage
        // without a tree conflicts with a new-character request.
        if (request.kind() == CharacterTreeOwnerData.OriginKind.NEW_CHARACTER) {
            return storage == null
                    ? ready(CharacterTreeOwnerData.newCharacter())
                    : reject(Status.IDENTITY_CONFLICT);
        }
        if (storage == null || storage.legacyOwnerData().isEmpty()) {
            return reject(Status.IDENTITY_CONFLICT);
        }
        CharacterOwnerData source = storage.legacyOwnerData().orElseThrow();
        // The revision is compared before the digest; for example, stored revision 12 against a
        // request for 11 gives STALE_SOURCE, while revision 12 with a different digest gives
        // IDENTITY_CONFLICT.
        if (source.ledger().revision() != request.sourceRevision()) {
            return reject(Status.STALE_SOURCE);
        }
        if (!CharacterTreeOwnerData.legacyDigest(source).equals(request.sourceDigest())) {
            return reject(Status.IDENTITY_CONFLICT);
        }
        LegacySkillTreeMigration.Preparation preparation =
                LegacySkillTreeMigration.prepare(source, request.sourceRevision());
        // The migration receives the request's revision, which the checks above have already
        // matched to the source; a preparation that fails is reported as REVISION_EXHAUSTED.
        return preparation.prepared()
                ? ready(CharacterTreeOwnerData.fromMigration(preparation.plan()))
                : reject(Status.REVISION_EXHAUSTED);
    }

    private static Decision ready(CharacterTreeOwnerData next) {
        // Every successor goes through TreeWriterPolicy.validatedTree before it is wrapped, so a
        // prepared decision never carries an unvalidated tree.
        return new Decision(Status.READY_TO_COMMIT, TreeWriterPolicy.validatedTree(next));
    }

    private static Decision reject(Status status) {
        return new Decision(status, null);
    }
}
