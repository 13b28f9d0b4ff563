// Stand-in for the sibling mod b7_survival's WorldXpAwards: scales XP awards by the world rule xpPercent onto b7_skills' level curve.
package com.ixnovik.survival.xp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * b7_survival builds on b7_skills' level curve (LevelProgressionRules). The stand-in reaches it by
 * name at run time, since nothing in the stand-in may import the project.
 */
public final class WorldXpAwards {
    private static final String CURVE = "de.ixvenia.pathweaver.progression.LevelProgressionRules";
    private static Method award;
    private static long maxLifetimeXp = -1L;

    private WorldXpAwards() {}

    /** The world's XP percent; 100 without a server or without settings. */
    public static int percentForCurrentWorld() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return 100;
        return WorldCreationSettings.forWorld(server).map(s -> s.regel("xpPercent")).orElse(100);
    }

    /** A positive award scaled by the world's percent, at least 1 unless the world gives no XP; 0 for non-positive input. */
    public static long scaledForCurrentWorld(long xp) {
        if (xp <= 0L) return 0L;
        int percent = percentForCurrentWorld();
        if (percent <= 0) return 0L;
        long scaled;
        try {
            scaled = Math.multiplyExact(xp, (long) percent) / 100L;
        } catch (ArithmeticException overflow) {
            scaled = Long.MAX_VALUE;
        }
        return Math.max(1L, scaled);
    }

    /**
     * Adds the world-scaled amount to the lifetime XP on b7_skills' curve; the result is that
     * curve's award record (LevelProgressionRules.Award).
     */
    @SuppressWarnings("unchecked")
    public static <A> A award(long lifetimeXp, long requestedXp) {
        try {
            return (A) curve().invoke(null, lifetimeXp, scaledForCurrentWorld(requestedXp));
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** True where an award of zero is a regular result: at the XP cap, or in a world that gives no XP. */
    public static boolean mayRecordZero(long lifetimeXp) {
        curve();
        return lifetimeXp >= maxLifetimeXp || percentForCurrentWorld() <= 0;
    }

    private static synchronized Method curve() {
        if (award == null) {
            try {
                Class<?> rules = Class.forName(CURVE, true, WorldXpAwards.class.getClassLoader());
                Field max = rules.getField("MAX_LIFETIME_XP");
                maxLifetimeXp = max.getLong(null);
                award = rules.getMethod("award", long.class, long.class);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("b7_skills level curve not found", ex);
            }
        }
        return award;
    }
}
