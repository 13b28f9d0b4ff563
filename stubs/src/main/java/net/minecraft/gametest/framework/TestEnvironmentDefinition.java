// Stand-in for Minecraft's TestEnvironmentDefinition: sets a level up before a game test and back after it.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

public interface TestEnvironmentDefinition<T> {
    T setup(ServerLevel level);

    default void teardown(ServerLevel level, T saved) {
    }

    /** Applies every listed environment in order; with none it changes nothing. */
    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<List<Object>> {
        public AllOf() {
            this(List.of());
        }

        @Override
        public List<Object> setup(ServerLevel level) {
            List<Object> saved = new ArrayList<>();
            for (Holder<TestEnvironmentDefinition<?>> definition : definitions) {
                saved.add(definition.value().setup(level));
            }
            return saved;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void teardown(ServerLevel level, List<Object> saved) {
            for (int i = definitions.size() - 1; i >= 0; i--) {
                ((TestEnvironmentDefinition) definitions.get(i).value()).teardown(level, saved.get(i));
            }
        }
    }
}
