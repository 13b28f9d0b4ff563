/*
 * Reads the running server through ServerLifecycleHooks on every call, so the result follows
 * whichever world is loaded and falls back whenever no settings can be read.
 */
package de.ixvenia.pathweaver.progression;

import com.ixnovik.survival.xp.WorldCreationSettings;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Block 7: Länge eines B7-Tages, abgeleitet aus der Weltregel {@code dayMinutes}.
 */
public final class B7Tag {

    /** Standardtag von 60 Minuten in Ticks. */
    private static final long STANDARD_DAY_TICKS = 72_000L;

    private B7Tag() {}

    /**
     * Wie viele Ticks ein B7-Tag dauert: {@code dayMinutes * 1200}. Ohne Server, bei Fehlern
     * oder außerhalb von 10 bis 120 Minuten gilt der Standardtag von 72000 Ticks.
     */
    public static long takte() {
        try {
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            if (s == null) return STANDARD_DAY_TICKS;
            int dayMinutes = WorldCreationSettings.forWorld(s)
                    .map(settings -> settings.regel("dayMinutes"))
                    .orElse(60);
            if (dayMinutes < 10 || dayMinutes > 120) return STANDARD_DAY_TICKS;
            // Example: dayMinutes 20 gives 24 000 ticks, while 5 or 150 fall outside the range and
            // give 72 000. The long literal makes the multiplication use long arithmetic.
            return dayMinutes * 1_200L;
        } catch (RuntimeException ex) {
            return STANDARD_DAY_TICKS;
        }
    }
}
