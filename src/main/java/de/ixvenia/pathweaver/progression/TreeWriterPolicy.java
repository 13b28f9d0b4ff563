/*
 * Static helpers for replacing a character progression owner. They read its ledger, and build a
 * storage whose save payload survives a strict decode-and-re-encode round trip. They also install
 * a prepared storage with identity checks against the current one. validatedTree or
 * validatedLegacy produces the prepared storage, and commit installs it only while the current
 * storage is still the expected instance.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

/** Validation and commit rules for writing character progression owners. */
final class TreeWriterPolicy {
  private TreeWriterPolicy() {}

  static Optional<CharacterProgressionData> ledger(CharacterProgressionStorage storage) {
    if (storage == null) return Optional.empty();
    Optional<CharacterTreeOwnerData> treeOwner = storage.treeOwnerData();
    // A tree owner takes precedence; the legacy owner's ledger is used only when no tree owner is
    // present.
    return treeOwner.isPresent()
        ? Optional.of(treeOwner.orElseThrow().ledger())
        : storage.legacyOwnerData().map(CharacterOwnerData::ledger);
  }

  static CharacterProgressionStorage validatedTree(CharacterTreeOwnerData data) {
    Objects.requireNonNull(data, "tree");
    CharacterProgressionStorage storage = CharacterProgressionStorage.ownedTree(data);
    CompoundTag payload = storage.payloadForSave().orElseThrow();
    // The payload is parsed back as persisted data and re-encoded. A payload that differs, or one
    // that does not parse as a tree owner, throws IllegalStateException instead of returning a
    // storage.
    if (!payload.equals(CharacterTreeOwnerCodec.encode(
        CharacterProgressionStorage.fromPersisted(payload).treeOwnerData().orElseThrow(
            () -> new IllegalStateException("Prepared tree payload was not a valid schema-3 owner"))))) {
      throw new IllegalStateException("Prepared tree payload changed during strict validation");
    }
    return storage;
  }

  static CharacterProgressionStorage validatedLegacy(CharacterOwnerData data) {
    Objects.requireNonNull(data, "owner");
    CharacterProgressionStorage storage = CharacterProgressionStorage.owned(data);
    CompoundTag payload = storage.payloadForSave().orElseThrow();
    // Same round trip as validatedTree, but through the legacy owner data and CharacterOwnerCodec.
    if (!payload.equals(CharacterOwnerCodec.encode(
        CharacterProgressionStorage.fromPersisted(payload).legacyOwnerData().orElseThrow(
            () -> new IllegalStateException("Prepared legacy payload was not a valid schema-2 owner"))))) {
      throw new IllegalStateException("Prepared legacy payload changed during strict validation");
    }
    return storage;
  }

  static Optional<RuntimeException> commit(
      CharacterProgressionStorage expected,
      CharacterProgressionStorage prepared,
      Supplier<CharacterProgressionStorage> current,
      Consumer<CharacterProgressionStorage> install) {
    Objects.requireNonNull(prepared, "next");
    Objects.requireNonNull(current, "current");
    Objects.requireNonNull(install, "install");
    if (current.get() != expected) {
      throw new IllegalStateException("Character owner changed during transaction");
    }
    try {
      install.accept(prepared);
    } catch (RuntimeException failure) {
      // If install threw but the prepared storage is current anyway, the failure is returned
      // rather than thrown; otherwise it propagates.
      if (current.get() != prepared) throw failure;
      return Optional.of(failure);
    }
    // An install that returned normally but left some other storage current is reported as an
    // error.
    if (current.get() != prepared) {
      throw new IllegalStateException("Character installation did not retain the prepared owner");
    }
    return Optional.empty();
  }
}
