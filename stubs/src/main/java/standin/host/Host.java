// Host plumbing: starts the stand-in game (mods, server, optionally a client) for tests and the example.
package standin.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

public final class Host implements AutoCloseable {
    private final MinecraftServer server;
    private final boolean withClient;

    private Host(MinecraftServer server, boolean withClient) {
        this.server = server;
        this.withClient = withClient;
    }

    /** Loads the mods (client dist when withClient) and starts a server whose world is gameDir/world. */
    public static Host start(Path gameDir, boolean withClient) {
        MixinAgent.check();
        ModLoader.load(withClient ? Dist.CLIENT : Dist.DEDICATED_SERVER, gameDir);
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        server.start();
        return new Host(server, withClient);
    }

    /** A player joins under a UUID derived from its name (as offline mode does); with a client, it connects first. */
    public ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = withClient ? server.join(name, id, Client::connect) : server.join(name, id);
        MixinAgent.check();
        return player;
    }

    public MinecraftServer server() {
        return server;
    }

    @Override
    public void close() {
        server.stop();
    }
}
