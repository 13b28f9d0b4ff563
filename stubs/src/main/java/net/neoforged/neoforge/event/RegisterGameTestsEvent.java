// Stand-in for NeoForge's RegisterGameTestsEvent: mod-bus event where mods register game tests and environments.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public RegisterGameTestsEvent() {
    }

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> definition) {
        // In this stub an id already in the registry returns the existing definition and drops the
        // new one, while registering a duplicate key in a vanilla registry throws.
        TestEnvironmentDefinition<?> existing = BuiltInRegistries.TEST_ENVIRONMENT.getValue(id);
        if (existing != null) {
            return Holder.direct(existing);
        }
        return BuiltInRegistries.TEST_ENVIRONMENT.register(id, definition);
    }

    public void registerTest(Identifier id, GameTestInstance test) {
        tests.put(id, test);
    }

    /** Host use: the tests registered through this event, in order. */
    public Map<Identifier, GameTestInstance> tests() {
        return tests;
    }
}
