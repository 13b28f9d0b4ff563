// Stand-in for the sibling mod b7_core's ElectricalTrapKillApi: which deaths were caused by whose electrical trap.
package de.ixvenia.dtccore.api;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ElectricalTrapKillApi {
    private static final Map<LivingEntity, TrapKill> PENDING = Collections.synchronizedMap(new WeakHashMap<>());

    private ElectricalTrapKillApi() {
    }

    /** A confirmed trap kill; consume() succeeds once, and closing ends it. */
    public interface Kill extends AutoCloseable {
        boolean consume();

        ServerPlayer owner();

        boolean current(LivingEntity victim, DamageSource source);

        @Override
        void close();
    }

    /**
     * Called by the trap (the stand-in game or a test) when its shock is the damage that kills
     * victim: owner is the player who placed the trap. Replaces any earlier mark for that victim.
     */
    public static Kill mark(LivingEntity victim, DamageSource source, ServerPlayer owner) {
        Objects.requireNonNull(victim, "victim");
        Objects.requireNonNull(source, "source");
        TrapKill kill = new TrapKill(victim, source, owner);
        TrapKill previous = PENDING.put(victim, kill);
        if (previous != null) {
            previous.closed = true;
        }
        return kill;
    }

    /** The trap kill for this death, or null when the victim did not die to a trap with this source. */
    public static Kill read(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null) {
            return null;
        }
        TrapKill kill = PENDING.get(victim);
        return kill != null && kill.current(victim, source) ? kill : null;
    }

    private static final class TrapKill implements Kill {
        private final LivingEntity victim;
        private final DamageSource source;
        private final ServerPlayer owner;
        private boolean consumed;
        private boolean closed;

        private TrapKill(LivingEntity victim, DamageSource source, ServerPlayer owner) {
            this.victim = victim;
            this.source = source;
            this.owner = owner;
        }

        @Override
        public synchronized boolean consume() {
            if (closed || consumed) {
                return false;
            }
            consumed = true;
            return true;
        }

        @Override
        public synchronized ServerPlayer owner() {
            return closed ? null : owner;
        }

        @Override
        public synchronized boolean current(LivingEntity candidate, DamageSource candidateSource) {
            return !closed && candidate == victim && candidateSource == source;
        }

        @Override
        public void close() {
            synchronized (this) {
                closed = true;
            }
            PENDING.remove(victim, this);
        }
    }
}
