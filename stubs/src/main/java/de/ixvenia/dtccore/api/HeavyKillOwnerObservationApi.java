// Stand-in for the sibling mod b7_core's HeavyKillOwnerObservationApi: asks the character owner for a permit when a heavy-tier zombie kill happens.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * One observation source per server. For a heavy-tier kill the killer's current rank snapshot is
 * read from CharacterProgressionApi and handed to the source, which may grant an Authority (a
 * short-lived permit serving rank + ledger views) or refuse with null.
 */
public final class HeavyKillOwnerObservationApi {
    private static final Map<MinecraftServer, Registration> SOURCES = new IdentityHashMap<>();

    private HeavyKillOwnerObservationApi() {
    }

    @FunctionalInterface
    public interface Source {
        Authority observe(ServerPlayer player, Zombie zombie, DamageSource source, CharacterSkillRanks.Snapshot ranks);
    }

    /** Permit for one kill: current() is null once it is no longer valid. */
    public interface Authority extends AutoCloseable {
        View current();

        @Override
        void close();
    }

    public record View(CharacterSkillRanks.Snapshot ranks, CharacterProgressionApi.Snapshot ledger) {
        public View {
            Objects.requireNonNull(ranks, "ranks");
            Objects.requireNonNull(ledger, "ledger");
        }
    }

    public static final class Registration {
        private final MinecraftServer server;
        private final Source source;
        private boolean closed;

        private Registration(MinecraftServer server, Source source) {
            this.server = server;
            this.source = source;
        }

        public boolean isCurrent() {
            synchronized (HeavyKillOwnerObservationApi.class) {
                return !closed && SOURCES.get(server) == this;
            }
        }

        public void close() {
            synchronized (HeavyKillOwnerObservationApi.class) {
                closed = true;
                SOURCES.remove(server, this);
            }
        }
    }

    /** Throws IllegalStateException when the server already has a source. */
    public static synchronized Registration registerSource(MinecraftServer server, Source source) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(source, "source");
        if (SOURCES.containsKey(server)) {
            throw new IllegalStateException("A heavy-kill observation source is already registered");
        }
        Registration registration = new Registration(server, source);
        SOURCES.put(server, registration);
        return registration;
    }

    /**
     * Called by the game for a heavy-tier kill of a zombie: reads the killer's ranks and asks the
     * registered source. Null when no source, no rank snapshot, or the source refuses.
     */
    public static Authority observe(ServerPlayer player, Zombie zombie, DamageSource source) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(zombie, "zombie");
        MinecraftServer server = player.level().getServer();
        Registration registration;
        synchronized (HeavyKillOwnerObservationApi.class) {
            registration = SOURCES.get(server);
        }
        if (registration == null) {
            return null;
        }
        CharacterSkillRanks.Snapshot ranks = CharacterProgressionApi.skillRanksSnapshot(server, player.getUUID())
                .orElse(null);
        if (ranks == null || !registration.isCurrent()) {
            return null;
        }
        return registration.source.observe(player, zombie, source, ranks);
    }

    /**
     * A whole heavy kill: observe, read the view, run the kill itself (death and its awards), read
     * the view again and close the permit. Returns the view after the kill, or null when the
     * permit was refused or lost on the way.
     */
    public static View heavyKill(ServerPlayer player, Zombie zombie, DamageSource source, Runnable kill) {
        Objects.requireNonNull(kill, "kill");
        Authority authority = observe(player, zombie, source);
        if (authority == null) {
            return null;
        }
        try (authority) {
            if (authority.current() == null) {
                return null;
            }
            kill.run();
            return authority.current();
        }
    }
}
