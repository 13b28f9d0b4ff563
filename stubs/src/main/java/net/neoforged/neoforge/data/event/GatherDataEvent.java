// Stand-in for NeoForge's GatherDataEvent: mod-bus event where mods add data providers to a data run.
package net.neoforged.neoforge.data.event;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class GatherDataEvent extends Event implements IModBusEvent {
    private final PackOutput output;
    private final List<DataProvider> providers = new ArrayList<>();

    /**
     * Only an output folder is kept, so unlike NeoForge's GatherDataEvent this stub offers no
     * getGenerator() or getLookupProvider().
     */
    protected GatherDataEvent(Path output) {
        this.output = new PackOutput(output);
    }

    public <T extends DataProvider> T createProvider(DataProvider.Factory<T> factory) {
        T provider = factory.create(output);
        providers.add(provider);
        return provider;
    }

    /** Host use: the providers added so far. */
    public List<DataProvider> providers() {
        return List.copyOf(providers);
    }

    public static class Client extends GatherDataEvent {
        public Client(Path output) {
            super(output);
        }
    }

    public static class Server extends GatherDataEvent {
        public Server(Path output) {
            super(output);
        }
    }
}
