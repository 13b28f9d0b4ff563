// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a server player is in.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayerGameMode {
    private GameType gameType = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    void setGameModeForPlayer(GameType gameType) {
        this.gameType = gameType;
    }

    /** A right click with the item in the hand: the item's use; spectators use nothing. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.use(level, player, hand);
    }

    public boolean isSurvival() {
        return gameType.isSurvival();
    }
}
