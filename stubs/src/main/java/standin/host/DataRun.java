// Host runtime (no Minecraft counterpart): a data run posts GatherDataEvent.Client and runs every provider.
package standin.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.neoforged.neoforge.data.event.GatherDataEvent;

public final class DataRun {
    private DataRun() {
    }

    /** Writes every provider's files under output; returns the provider names in run order. */
    public static List<String> run(Path output) {
        GatherDataEvent.Client event = new GatherDataEvent.Client(output);
        ModLoader.postModBus(event);
        List<String> names = new ArrayList<>();
        for (DataProvider provider : event.providers()) {
            provider.run(CachedOutput.NO_CACHE).join();
            names.add(provider.getName());
        }
        return names;
    }
}
