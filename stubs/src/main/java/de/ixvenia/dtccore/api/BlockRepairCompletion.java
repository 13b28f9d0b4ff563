// Stand-in for the sibling mod b7_core's BlockRepairCompletion: a finished block repair that earns its repairer XP.
package de.ixvenia.dtccore.api;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class BlockRepairCompletion {
    private BlockRepairCompletion() {
    }

    /** One repair: who did it, its unique id, the XP it is worth and the owner revision it was observed at. */
    public record Receipt(ServerPlayer player, UUID completionId, long baseXp, long expectedRevision) {
        public Receipt {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(completionId, "completionId");
        }
    }

    /**
     * Called when a repair finishes (by the stand-in game or a test): observes the repairer's owner
     * state, builds the receipt at that revision and hands it to the character owner.
     */
    public static CharacterProgressionApi.AwardResult complete(ServerPlayer player, UUID completionId, long baseXp) {
        Objects.requireNonNull(player, "player");
        var server = player.level().getServer();
        var view = CharacterProgressionApi.repairObservation(server, player.getUUID()).orElse(null);
        if (view == null) {
            return CharacterProgressionApi.AwardResult.unavailable();
        }
        return CharacterProgressionApi.repair(server, player.getUUID(),
                new Receipt(player, completionId, baseXp, view.revision()));
    }
}
