// Stand-in for Minecraft's DataComponentType: a typed key for a value on an item stack.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
    private final String name;

    private DataComponentType(String name) {
        this.name = name;
    }

    /** Host use: creates and registers a type under the minecraft namespace. */
    public static <T> DataComponentType<T> register(String name) {
        DataComponentType<T> type = new DataComponentType<>(name);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(Identifier.withDefaultNamespace(name), type);
        return type;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
