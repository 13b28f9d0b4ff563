// Stand-in for the sibling mod b7_core's ClientCharacterLevel: one client-side provider slot for the local level view.
package de.ixvenia.dtccore.api.skill;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class ClientCharacterLevel {
    private static Provider provider;

    private ClientCharacterLevel() {
    }

    @FunctionalInterface
    public interface Provider {
        Optional<View> read(Player player);
    }

    public static synchronized boolean registerProvider(Provider candidate) {
        Objects.requireNonNull(candidate, "provider");
        if (provider != null) {
            return false;
        }
        provider = candidate;
        return true;
    }

    public static Optional<View> read(Player player) {
        Provider current;
        synchronized (ClientCharacterLevel.class) {
            current = provider;
        }
        if (current == null || player == null) {
            return Optional.empty();
        }
        Optional<View> result = current.read(player);
        return result == null ? Optional.empty() : result;
    }

    public record View(UUID characterId, int level, int availableLevelPoints, long xpInLevel, long xpForNextLevel,
            long lifetimeXp, boolean atMaximumLevel) {
        public View {
            Objects.requireNonNull(characterId, "characterId");
            if (level < 1 || availableLevelPoints < 0 || xpInLevel < 0 || xpForNextLevel < 0 || lifetimeXp < 0
                    || xpInLevel > lifetimeXp) {
                throw new IllegalArgumentException("Invalid character level view");
            }
            if (atMaximumLevel ? xpForNextLevel != 0 || xpInLevel != 0
                    : xpForNextLevel == 0 || xpInLevel >= xpForNextLevel) {
                throw new IllegalArgumentException("Inconsistent level progress");
            }
        }
    }
}
