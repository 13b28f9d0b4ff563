// Stand-in for the sibling mod b7_core's NightKillExperienceApi: the extra kill-XP percentage a player is quoted at night.
package de.ixvenia.dtccore.api;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

public final class NightKillExperienceApi {
    private static final Map<ServerPlayer, Offer> OFFERS = Collections.synchronizedMap(new WeakHashMap<>());

    private NightKillExperienceApi() {
    }

    /** A quoted bonus; current() turns false once the quote is withdrawn or replaced. */
    public record Quote(int percent, BooleanSupplier current) {
        public Quote {
            if (percent < 0 || percent > 100) {
                throw new IllegalArgumentException("Quote percent out of range");
            }
            Objects.requireNonNull(current, "current");
        }
    }

    private record Offer(int percent) {
    }

    /** Sets the night bonus the game currently quotes to this player (e.g. 5 while it is night). */
    public static void setQuote(ServerPlayer player, int percent) {
        Objects.requireNonNull(player, "player");
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException("Quote percent out of range");
        }
        OFFERS.put(player, new Offer(percent));
    }

    /** Withdraws the quote (e.g. at dawn); outstanding quotes stop being current. */
    public static void clearQuote(ServerPlayer player) {
        OFFERS.remove(player);
    }

    /** The quote for this player right now, or null when none is offered. */
    public static Quote read(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        Offer offer = OFFERS.get(player);
        if (offer == null) {
            return null;
        }
        return new Quote(offer.percent(), () -> OFFERS.get(player) == offer && !player.isRemoved());
    }
}
