// Stand-in for the sibling mod b7_core's ClientSkillRanks: one client-side provider slot for the local rank projection.
package de.ixvenia.dtccore.api.skill;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class ClientSkillRanks {
    private static Provider provider;

    private ClientSkillRanks() {
    }

    @FunctionalInterface
    public interface Provider {
        Optional<Projection> read(Player player);
    }

    /** Takes the single slot; false when a provider is already registered. */
    public static synchronized boolean registerProvider(Provider candidate) {
        Objects.requireNonNull(candidate, "provider");
        if (provider != null) {
            return false;
        }
        provider = candidate;
        return true;
    }

    /** What other client mods call: the registered provider's projection, or empty without one. */
    public static Optional<Projection> read(Player player) {
        Provider current;
        synchronized (ClientSkillRanks.class) {
            current = provider;
        }
        if (current == null || player == null) {
            return Optional.empty();
        }
        Optional<Projection> result = current.read(player);
        return result == null ? Optional.empty() : result;
    }

    public record Projection(UUID characterId, String catalogId, int catalogVersion, long revision,
            Map<CharacterSkillRanks.Role, Integer> ranks) {
        public Projection {
            Objects.requireNonNull(characterId, "characterId");
            CharacterSkillRanks.requireCatalog(catalogId, catalogVersion);
            if (revision < 0) {
                throw new IllegalArgumentException("Negative revision");
            }
            ranks = CharacterSkillRanks.completeRanks(ranks);
        }

        public int rank(CharacterSkillRanks.Role role) {
            return ranks.get(Objects.requireNonNull(role));
        }
    }
}
