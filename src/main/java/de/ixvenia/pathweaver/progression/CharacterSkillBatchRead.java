/*
 * Applies a reader to every capability in a snapshot of the input list and checks currency only
 * after all reads are done; a single stale capability discards the whole batch. The returned list
 * is a copy that keeps input order.
 */
package de.ixvenia.pathweaver.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/** Reads every capability first, then returns the results only if every observation is still current. */
final class CharacterSkillBatchRead {
    private CharacterSkillBatchRead() {}

    static <T, R> Optional<List<R>> read(
            List<T> capabilities,
            Function<T, R> reader,
            Predicate<T> observationStillCurrent
    ) {
        // The copy keeps both passes over the same elements even if the caller's list changes.
        var batch = List.copyOf(capabilities);
        var results = new ArrayList<R>(batch.size());
        for (var capability : batch) results.add(reader.apply(capability));
        for (var capability : batch) {
            if (!observationStillCurrent.test(capability)) return Optional.empty();
        }
        return Optional.of(List.copyOf(results));
    }
}
