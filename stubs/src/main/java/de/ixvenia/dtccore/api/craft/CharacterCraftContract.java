// Stand-in for the sibling mod b7_core's CharacterCraftContract: the craft-job contract between stations and the character owner.
package de.ixvenia.dtccore.api.craft;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class CharacterCraftContract {
    private CharacterCraftContract() {
    }

    public enum ReadStatus { UNTRACKED, READY, RECOVERY_REQUIRED, UNAVAILABLE }

    public enum Phase { PAYMENT_PENDING, READY, APPLYING, CANCELLING, HOLD, COMPLETED, CANCELLED, ABORTED }

    public enum AttemptKind { UNIT, CANCEL }

    public enum Code {
        COMMITTED, UNKNOWN_AFTER_COMMIT, UNCHANGED, ENROLLMENT_REQUIRED, STALE_REVISION, RECOVERY_REQUIRED,
        REVISION_EXHAUSTED, CONFLICT, UNAVAILABLE
    }

    public record Snapshot(ReadStatus status, long ownerRevision, Optional<Tracking> tracking) {
        public Snapshot {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(tracking, "tracking");
            boolean tracked = status == ReadStatus.READY || status == ReadStatus.RECOVERY_REQUIRED;
            if (tracking.isPresent() != tracked) {
                throw new IllegalArgumentException("Craft snapshot status disagrees with its tracking");
            }
        }

        public static Snapshot unavailable() {
            return new Snapshot(ReadStatus.UNAVAILABLE, -1L, Optional.empty());
        }
    }

    public record Tracking(UUID player, UUID epoch, long revision, long issuedThrough, long closedThrough,
            List<Long> counters, List<Job> jobs) {
        public Tracking {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(epoch, "epoch");
            counters = List.copyOf(counters);
            jobs = List.copyOf(jobs);
            if (revision < 0 || closedThrough < 0 || issuedThrough < closedThrough) {
                throw new IllegalArgumentException("Invalid craft tracking window");
            }
        }

        public Optional<Job> job(long sequence) {
            return jobs.stream().filter(job -> job.sequence() == sequence).findFirst();
        }
    }

    public record Job(long sequence, UUID jobId, Terms terms, int completedUnits, Phase phase,
            Optional<Attempt> attempt) {
        public Job {
            Objects.requireNonNull(jobId, "jobId");
            Objects.requireNonNull(terms, "terms");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(attempt, "attempt");
            if (sequence < 1 || completedUnits < 0 || completedUnits > terms.units()) {
                throw new IllegalArgumentException("Invalid craft job");
            }
        }
    }

    public record Terms(UUID stationId, String dimension, long position, int profileVersion, String recipeId,
            int units, String inputsDigest, String outputDigest) {
        public Terms {
            Objects.requireNonNull(stationId, "stationId");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(recipeId, "recipeId");
            Objects.requireNonNull(inputsDigest, "inputsDigest");
            Objects.requireNonNull(outputDigest, "outputDigest");
            if (units < 1 || profileVersion < 1) {
                throw new IllegalArgumentException("Invalid craft terms");
            }
        }
    }

    public record Attempt(UUID id, long startedRevision, int unit, AttemptKind kind) {
        public Attempt {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(kind, "kind");
        }
    }

    /** A job's address: the tracking epoch and its sequence within it. */
    public record Key(UUID epoch, long sequence) {
        public Key {
            Objects.requireNonNull(epoch, "epoch");
        }
    }

    /** Expected owner (ledger) and craft-tracking revisions a command was built against. */
    public record Revisions(long owner, long craft) {
    }

    public record Result(Code code, Snapshot snapshot) {
        public Result {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(snapshot, "snapshot");
        }

        public static Result unavailable() {
            return new Result(Code.UNAVAILABLE, Snapshot.unavailable());
        }
    }

    public sealed interface Command permits Enroll, Issue, ConfirmPayment, AbortUnpaid, BeginUnit, CompleteUnit,
            BeginCancel, ConfirmCancel, Hold {
        Revisions revisions();
    }

    public record Enroll(Revisions revisions) implements Command {
        public Enroll {
            Objects.requireNonNull(revisions, "revisions");
        }
    }

    public record Issue(Revisions revisions, Terms terms) implements Command {
        public Issue {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(terms, "terms");
        }
    }

    public record ConfirmPayment(Revisions revisions, Key key, String inputsDigest) implements Command {
        public ConfirmPayment {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(inputsDigest, "inputsDigest");
        }
    }

    public record AbortUnpaid(Revisions revisions, Key key) implements Command {
        public AbortUnpaid {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
        }
    }

    public record BeginUnit(Revisions revisions, Key key) implements Command {
        public BeginUnit {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
        }
    }

    public record CompleteUnit(Revisions revisions, Key key, Attempt attempt, String outputDigest, int insertedOutput)
            implements Command {
        public CompleteUnit {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(attempt, "attempt");
            Objects.requireNonNull(outputDigest, "outputDigest");
        }
    }

    public record BeginCancel(Revisions revisions, Key key) implements Command {
        public BeginCancel {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
        }
    }

    public record ConfirmCancel(Revisions revisions, Key key, Attempt attempt, String inputsDigest, int returnedUnits)
            implements Command {
        public ConfirmCancel {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(attempt, "attempt");
            Objects.requireNonNull(inputsDigest, "inputsDigest");
        }
    }

    public record Hold(Revisions revisions, Key key) implements Command {
        public Hold {
            Objects.requireNonNull(revisions, "revisions");
            Objects.requireNonNull(key, "key");
        }
    }
}
