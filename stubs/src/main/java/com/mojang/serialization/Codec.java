// Stand-in for Mojang's Codec: encodes a value into a DynamicOps form and decodes it back.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return from.apply(value).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** Map whose keys encode to strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> out = ops.newMap();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    // Each key must encode to a string form in this stub, and a key that does not
                    // ends the whole encode with an error, whereas DFU's unboundedMap hands the
                    // encoded keys to the ops map builder and so allows any key form the ops
                    // accepts.
                    DataResult<String> key = k.flatMap(ops::getStringValue);
                    if (key.isError()) return DataResult.error(() -> "Map key: " + key.errorMessage().orElseThrow());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return DataResult.error(() -> v.errorMessage().orElseThrow());
                    out.put(key.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        if (k.isError()) return DataResult.error(() -> k.errorMessage().orElseThrow());
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (v.isError()) return DataResult.error(() -> "Map value for " + e.getKey() + ": " + v.errorMessage().orElseThrow());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(java.util.Collections.unmodifiableMap(out));
                });
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    private static <A> Codec<A> primitive(java.util.function.BiFunction<DynamicOps<Object>, A, Object> enc,
                                          java.util.function.BiFunction<DynamicOps<Object>, Object, DataResult<A>> dec) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success((T) enc.apply((DynamicOps<Object>) ops, value));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return dec.apply((DynamicOps<Object>) ops, input);
            }
        };
    }

    /**
     * Only STRING, BOOL, INT, LONG and DOUBLE are defined in this stub, while DFU's Codec also
     * offers FLOAT, SHORT, BYTE and listOf, among others.
     */
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = primitive(DynamicOps::createInt, (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = primitive(DynamicOps::createLong, (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
    Codec<Double> DOUBLE = primitive(DynamicOps::createDouble, (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue));
}
