// Stand-in for the sibling mod b7_core's MissionPreEnrollment: a mission already running when the player enrolled.
package de.ixvenia.dtccore.api.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The pre-enrolled mission always takes sequence 1 of the new book. Until it is confirmed
 * (complete), its receipt must stay exactly as verifiedPreEnrollment created it.
 */
public record MissionPreEnrollment(UUID mission, MissionRewardReceipt.Binding binding,
        MissionRewardLimits.Bytes observationDigest, Optional<MissionRewardReceipt.Offer> existingOffer,
        boolean complete) {
    public static final long SEQUENCE = 1L;

    public MissionPreEnrollment {
        Objects.requireNonNull(mission, "mission");
        Objects.requireNonNull(binding, "binding");
        MissionRewardLimits.digest(observationDigest);
        Objects.requireNonNull(existingOffer, "existingOffer");
        if (existingOffer.filter(offer -> offer.contract().rank() != 0).isPresent()) {
            throw new IllegalArgumentException("A pre-enrolled offer carries no contract rank");
        }
    }

    public boolean owns(MissionRewardReceipt.Key key) {
        return key != null && key.sequence() == SEQUENCE && key.mission().equals(mission);
    }

    public MissionPreEnrollment confirmed() {
        return complete ? this : new MissionPreEnrollment(mission, binding, observationDigest, existingOffer, true);
    }

    /** Throws unless the book still carries this pre-enrollment consistently. */
    public void validate(PlayerMissionRewardBook book) {
        Objects.requireNonNull(book, "book");
        if (book.lastAllocated() < SEQUENCE) {
            throw new IllegalArgumentException("Book never allocated the pre-enrolled mission");
        }
        MissionRewardReceipt.Snapshot slot = book.snapshot().slots().stream()
                .filter(candidate -> candidate.key().sequence() == SEQUENCE).findFirst().orElse(null);
        if (slot == null) {
            if (!complete || book.closedThrough() < SEQUENCE) {
                throw new IllegalArgumentException("Pre-enrolled mission missing from the book");
            }
            return;
        }
        if (!owns(slot.key()) || !slot.binding().equals(binding)) {
            throw new IllegalArgumentException("Book slot 1 is not the pre-enrolled mission");
        }
        if (!complete && (slot.revision() != 0
                || slot.stage() != (existingOffer.isPresent() ? MissionRewardReceipt.Stage.READY
                        : MissionRewardReceipt.Stage.ACCEPTED)
                || !java.util.Objects.equals(slot.offer(), existingOffer.orElse(null)))) {
            throw new IllegalArgumentException("Unconfirmed pre-enrollment was already changed");
        }
    }
}
