/*
 * The Survivor Skills Handbook, also registered as the legacy Pathweaver Codex. Using it from
 * either hand opens the progression menu through PathweaverNetwork.openFor on the server; the
 * book is not consumed.
 */
package de.ixvenia.pathweaver.item;

import de.ixvenia.pathweaver.network.PathweaverNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Opens the progression menu. */
public final class SurvivorSkillsHandbookItem extends Item {
    public SurvivorSkillsHandbookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server opens the menu; the client side just reports success.
        if (player instanceof ServerPlayer serverPlayer) {
            PathweaverNetwork.openFor(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }
}
