/*
 * Lets kill XP be awarded at most once per tagged state. claim writes a marker into the tag and
 * hands out an attempt only if the marker was absent. complete then sends a single KILL_CONFIRMED
 * award through the Owner.
 */
package de.ixvenia.pathweaver.progression.kill;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** One-shot kill-XP claim, marked in the given tag, followed by a single award attempt. */
public final class CharacterKillXpAttempt {
  public static final String MARKER = "b7_skills:kill_xp_attempted";
  private boolean closed;

  private CharacterKillXpAttempt() {}

  public static Optional<CharacterKillXpAttempt> claim(CompoundTag state) {
    Objects.requireNonNull(state);
    // The key's presence alone blocks a claim, whatever value it holds.
    if (state.contains(MARKER)) return Optional.empty();
    state.putBoolean(MARKER, true);
    return Optional.of(new CharacterKillXpAttempt());
  }

  public CharacterProgressionApi.AwardResult complete(Owner owner, UUID killer, int amount) {
    Objects.requireNonNull(owner);
    Objects.requireNonNull(killer);
    if (closed) return new CharacterProgressionApi.AwardResult("attempt_closed", 0L, -1L);
    // The attempt closes before the amount or snapshot is checked, so even a rejected or
    // unavailable call uses it up, and later calls get "attempt_closed".
    closed = true;
    if (amount <= 0) return new CharacterProgressionApi.AwardResult("invalid_request", 0L, -1L);
    Optional<CharacterProgressionApi.Snapshot> snapshot = owner.snapshot();
    if (snapshot.isEmpty()) return CharacterProgressionApi.AwardResult.unavailable();
    // The request carries the revision from the snapshot just read.
    return owner.award(new CharacterProgressionApi.AwardRequest(CharacterProgressionApi.AwardSource.KILL_CONFIRMED, killer, amount,
        snapshot.orElseThrow().revision()));
  }

  public interface Owner {
    Optional<CharacterProgressionApi.Snapshot> snapshot();
    CharacterProgressionApi.AwardResult award(CharacterProgressionApi.AwardRequest request);
  }
}
