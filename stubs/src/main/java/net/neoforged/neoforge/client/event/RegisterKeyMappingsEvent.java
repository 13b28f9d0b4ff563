// Stand-in for NeoForge's RegisterKeyMappingsEvent: mod-bus event where key categories and bindings are registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping.Category> CATEGORIES = new ArrayList<>();
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (CATEGORIES.contains(category)) {
            throw new IllegalArgumentException("Key category already registered: " + category.id());
        }
        CATEGORIES.add(category);
    }

    /**
     * Here the mapping is only added to a static list, so the game never sees it; NeoForge adds it
     * to the game options' key mappings.
     */
    public void register(KeyMapping mapping) {
        MAPPINGS.add(mapping);
    }
}
