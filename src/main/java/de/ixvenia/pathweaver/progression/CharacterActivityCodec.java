/*
 * Converts character activity records to and from NBT compounds and checks the stored form
 * strictly on the way back in. `encode` writes every scalar field, adds the epoch only when one is
 * present, and always writes a `last_death` compound, which is left empty when there is no death
 * receipt. `decode` first reads the mode, because the mode decides whether an epoch key must be
 * present. It then demands an exact key set, schema 1, a canonical epoch UUID and nonnegative
 * exact integers. Every rejection surfaces as an `IllegalArgumentException`.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.progression.tree.CharacterActivityData;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;

final class CharacterActivityCodec {
    private CharacterActivityCodec() {
    }

    /**
     * The output always has the same key layout for a given mode, which is what `decode`'s exact
     * key-set check expects.
     */
    static CompoundTag encode(CharacterActivityData value) {
        CompoundTag encoded = new CompoundTag();
        encoded.putInt("schema", value.schema());
        encoded.putString("mode", value.mode().name());
        encoded.putLong("revision", value.revision());
        encoded.putLong("observed_ticks", value.observedTicks());
        encoded.putLong("adjusted_ticks", value.adjustedTicks());
        encoded.putLong("life_sequence", value.lifeSequence());
        // An empty epoch writes no key at all, so an UNTRACKED record round-trips through the
        // smaller key set in `decode`.
        value.epoch().ifPresent(identifier -> encoded.putString("epoch", identifier.toString()));
        // The compound is added even with no death receipt; an empty `last_death` is how `decode`
        // recognises "no receipt", so leaving it out would make decoding fail.
        CompoundTag death = new CompoundTag();
        value.lastDeath().ifPresent(receipt -> {
            death.putLong("life_sequence", receipt.lifeSequence());
            death.putLong("after_revision", receipt.afterRevision());
            death.putLong("before_adjusted_ticks", receipt.beforeAdjustedTicks());
            death.putLong("after_adjusted_ticks", receipt.afterAdjustedTicks());
            death.putLong("observed_ticks", receipt.observedTicks());
        });
        encoded.put("last_death", death);
        return encoded;
    }

    /**
     * Throws `IllegalArgumentException` for any deviation, including an unknown mode name, because
     * `valueOf` itself throws that exception.
     */
    static CharacterActivityData decode(CompoundTag root) {
        // Mode is read before the key check because it selects which key set is legal; its text
        // may be at most 16 characters.
        CharacterActivityData.Mode mode =
                CharacterActivityData.Mode.valueOf(text(root, "mode", 16));
        // The sets must match exactly, so both extra keys and missing keys fail. For example, an
        // UNTRACKED record that carries an `epoch` key is rejected here.
        keys(
                root,
                mode == CharacterActivityData.Mode.UNTRACKED
                        ? Set.of(
                                "schema",
                                "mode",
                                "revision",
                                "observed_ticks",
                                "adjusted_ticks",
                                "life_sequence",
                                "last_death")
                        : Set.of(
                                "schema",
                                "mode",
                                "revision",
                                "observed_ticks",
                                "adjusted_ticks",
                                "life_sequence",
                                "last_death",
                                "epoch"));
        // Schema is read as a long through `number`, so a negative or non-integer value fails
        // before this version check.
        long schema = number(root, "schema");
        if (schema != CharacterActivityData.SCHEMA) {
            throw new IllegalArgumentException("Unknown activity schema");
        }
        Optional<UUID> epoch = Optional.empty();
        if (mode != CharacterActivityData.Mode.UNTRACKED) {
            // 36 characters is the length of a canonical UUID string, such as one produced by
            // `toString`.
            String text = text(root, "epoch", 36);
            UUID identifier = UUID.fromString(text);
            // `UUID.fromString` accepts forms that `toString` would not produce, such as uppercase
            // hex. Those fail this round-trip comparison, so only lowercase canonical text is
            // kept.
            if (!identifier.toString().equals(text)) {
                throw new IllegalArgumentException("Noncanonical epoch");
            }
            epoch = Optional.of(identifier);
        }
        // The pattern fails both when the key is absent and when it holds some other tag type.
        if (!(root.get("last_death") instanceof CompoundTag death)) {
            throw new IllegalArgumentException("Missing death compound");
        }
        Optional<CharacterActivityData.DeathReceipt> receipt = Optional.empty();
        // A non-empty death compound must hold all five receipt fields and nothing else.
        if (!death.isEmpty()) {
            keys(
                    death,
                    Set.of(
                            "life_sequence",
                            "after_revision",
                            "before_adjusted_ticks",
                            "after_adjusted_ticks",
                            "observed_ticks"));
            receipt = Optional.of(new CharacterActivityData.DeathReceipt(
                    number(death, "life_sequence"),
                    number(death, "after_revision"),
                    number(death, "before_adjusted_ticks"),
                    number(death, "after_adjusted_ticks"),
                    number(death, "observed_ticks")));
        }
        // The cast cannot lose information, because the schema was already checked to equal 1.
        return new CharacterActivityData(
                (int) schema,
                mode,
                epoch,
                number(root, "revision"),
                number(root, "observed_ticks"),
                number(root, "adjusted_ticks"),
                number(root, "life_sequence"),
                receipt);
    }

    /**
     * Delegates integer parsing to `CharacterProgressionStorage.exactInteger`. A null result or a
     * negative value is treated as invalid, naming the offending key.
     */
    private static long number(CompoundTag root, String key) {
        Long value = CharacterProgressionStorage.exactInteger(root.get(key));
        if (value == null || value < 0L) {
            throw new IllegalArgumentException("Expected nonnegative exact integer: " + key);
        }
        return value;
    }

    /**
     * Accepts only a `StringTag` whose value is non-empty and at most `maximum` characters long.
     */
    private static String text(CompoundTag root, String key, int maximum) {
        if (!(root.get(key) instanceof StringTag text)
                || text.value().isEmpty()
                || text.value().length() > maximum) {
            throw new IllegalArgumentException("Invalid activity text: " + key);
        }
        return text.value();
    }

    /**
     * Compares whole key sets, so ordering is irrelevant but every key must match exactly.
     */
    private static void keys(CompoundTag root, Set<String> expected) {
        if (!root.keySet().equals(expected)) {
            throw new IllegalArgumentException("Unknown or missing activity fields");
        }
    }
}
