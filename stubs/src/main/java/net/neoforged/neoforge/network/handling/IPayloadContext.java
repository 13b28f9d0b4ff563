// Stand-in for NeoForge's IPayloadContext: who sent a payload and how to answer.
package net.neoforged.neoforge.network.handling;


import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    void reply(CustomPacketPayload payload);
}
