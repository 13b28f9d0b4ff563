// Stand-in for NeoForge's RegisterClientPayloadHandlersEvent: mod-bus event where client-side payload handlers are registered.
package net.neoforged.neoforge.client.network.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {
    private static final Map<Identifier, IPayloadHandler<?>> HANDLERS = new HashMap<>();

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        if (HANDLERS.putIfAbsent(type.id(), handler) != null) {
            throw new IllegalStateException("Client handler already registered for " + type.id());
        }
    }

    /** Host hook: the client handler for a payload id, or null. */
    public static IPayloadHandler<?> handler(Identifier id) {
        return HANDLERS.get(id);
    }
}
