/*
 * Picks the chat message key for a Renewal Tonic outcome, checked in order. Success needs a
 * completed COMMITTED reset. Next comes uncertain when a debit started or the state is unknown or
 * needs recovery, then empty, then stale, and unavailable for any other code.
 */
package de.ixvenia.pathweaver.progression;

/** Maps a Renewal Tonic outcome to its chat message key. */
final class RenewalTonicFeedback {
    private static final String PREFIX = "message.b7_skills.renewal_tonic.";

    private RenewalTonicFeedback() {}

    static String messageKey(
            CharacterTreeResetPolicy.Code result,
            boolean completed,
            boolean debitStarted) {
        if (completed
                && result == CharacterTreeResetPolicy.Code.COMMITTED) {
            return PREFIX + "success";
        }
        // A started debit outranks every code except a completed commit, so STALE_REVISION with
        // debitStarted true reports uncertain.
        if (debitStarted
                || result
                        == CharacterTreeResetPolicy.Code
                                .UNKNOWN_AFTER_CONSUMPTION
                || result
                        == CharacterTreeResetPolicy.Code
                                .RECOVERY_REQUIRED) {
            return PREFIX + "uncertain";
        }
        if (result
                == CharacterTreeResetPolicy.Code.NOTHING_TO_RESET) {
            return PREFIX + "empty";
        }
        return result == CharacterTreeResetPolicy.Code.STALE_REVISION
                ? PREFIX + "stale"
                : PREFIX + "unavailable";
    }
}
