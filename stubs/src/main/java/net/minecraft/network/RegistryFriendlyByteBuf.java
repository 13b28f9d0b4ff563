// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf that also carries registry access.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /** Host use: a fresh heap buffer over the built-in registries. */
    public static RegistryFriendlyByteBuf create() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
