// Stand-in for the sibling mod b7_survival's KnowledgeService: reads and sets a player's knowledge attachment.
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;

public final class KnowledgeService {
    private KnowledgeService() {}

    /** The live attachment instance of the player. */
    public static KnowledgeData data(ServerPlayer player) {
        return player.getData(ModAttachments.KNOWLEDGE.get());
    }

    public static void setPoints(ServerPlayer player, KnowledgeSeries series, int points) {
        player.setData(ModAttachments.KNOWLEDGE.get(), data(player).withPoints(series, points));
    }
}
