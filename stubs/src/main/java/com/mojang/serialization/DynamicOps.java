// Stand-in for Mojang's DynamicOps: how codecs build and take apart one serialized form (NBT here).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createByte(byte value);

    T createShort(short value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    /** Keys are strings; entries keep their order. */
    T createMap(Map<String, T> map);

    T createList(List<T> list);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<Map<String, T>> getMap(T input);

    /** Converts a value of this form into another form. */
    <U> U convertTo(DynamicOps<U> out, T input);

    default Map<String, T> newMap() {
        return new LinkedHashMap<>();
    }
}
