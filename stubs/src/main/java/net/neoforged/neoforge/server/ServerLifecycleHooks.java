// Stand-in for NeoForge's ServerLifecycleHooks: the currently running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host use: set on server start, cleared after stop. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
