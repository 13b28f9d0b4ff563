/*
 * Applies a death penalty chosen per world on respawn and pays off any resulting experience debt
 * as experience is later awarded. nachRespawn reads the mode through modus and refills survival
 * state with gesund. It then either grows the debt in neueSchuld or replaces the character in
 * neuerCharakter. tilge is the other entry point and is fed each experience award. Debt lives in
 * one properties file in the world root, which is loaded lazily per server into SCHULD and
 * rewritten in full by setze. Failures are caught and logged or answered with a default.
 */
package de.ixvenia.pathweaver.progression;

import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.xp.WorldCreationSettings;
import com.ixnovik.survival.xp.WorldXpAwards;
import com.mojang.logging.LogUtils;

import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

/**
 * Der Block-7-Todesmalus, gewählt über die Weltregel {@code deathPenalty}:
 * 1 = EP-Schuld ({@code nur_ep}), 2 = kein Malus, 3 = neuer Charakter ({@code endgueltiger_tod}).
 *
 * <p>Die Schuld steht je Spieler in einer eigenen Datei im Weltordner und wird mit den
 * nächsten EP getilgt.</p>
 */
public final class B7Todesmalus {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATEI = "block7-xp-schuld.properties";
    private static final String TEXT = "b7_survival.world_settings.death.";

    /**
     * Debt per player UUID, cached per server instance. Weak keys let an entry go once its server
     * object is no longer referenced, and the synchronized wrapper guards the map across threads.
     */
    private static final Map<MinecraftServer, Properties> SCHULD =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Resolved once when the class loads. It is null when the method cannot be found or opened,
     * and then endgueltiger_tod only clears the debt and logs.
     */
    private static final Method COMMIT = methode();

    private B7Todesmalus() {}

    /**
     * Looks up commit(ServerPlayer, old storage, new storage) and makes it accessible. Any lookup
     * failure is logged once and yields null.
     */
    private static Method methode() {
        try {
            Method m = CharacterProgressionOwner.class.getDeclaredMethod("commit",
                    ServerPlayer.class, CharacterProgressionStorage.class, CharacterProgressionStorage.class);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOGGER.warn("B7_TODESMALUS commit nicht erreichbar: endgueltiger Tod setzt den Charakter nicht zurueck");
            return null;
        }
    }

    /** Der Wert der Regel; ohne Server oder bei Fehlern gilt 2 (kein Malus). */
    static int modus(MinecraftServer server) {
        if (server == null) return 2;
        try {
            return WorldCreationSettings.forWorld(server)
                    .map(s -> s.regel("deathPenalty"))
                    .orElse(2);
        } catch (RuntimeException ex) {
            return 2;
        }
    }

    private static Properties schulden(MinecraftServer server) {
        // Reads the file on first access for each server. A missing file gives an empty set, and
        // an unreadable or malformed file is logged and also starts empty. The cached Properties
        // is then shared by schuld and setze.
        return SCHULD.computeIfAbsent(server, s -> {
            Properties p = new Properties();
            try (BufferedReader r = Files.newBufferedReader(
                    s.getWorldPath(LevelResource.ROOT).resolve(DATEI), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (NoSuchFileException ignored) {
            } catch (IOException | IllegalArgumentException ex) {
                LOGGER.warn("B7_TODESMALUS Schulden nicht lesbar", ex);
            }
            return p;
        });
    }

    private static long schuld(MinecraftServer server, ServerPlayer player) {
        try {
            // A missing entry reads as "0", a negative value is lifted to 0 and a non-numeric
            // value gives 0, so callers only ever see a debt of zero or more.
            return Math.max(0L, Long.parseLong(
                    schulden(server).getProperty(player.getUUID().toString(), "0").trim()));
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private static void setze(MinecraftServer server, ServerPlayer player, long ep) {
        Properties p = schulden(server);
        // A debt of zero or less removes the key instead of storing 0, so the file lists only
        // players who still owe.
        if (ep <= 0L) p.remove(player.getUUID().toString());
        else p.setProperty(player.getUUID().toString(), Long.toString(ep));
        Path datei = server.getWorldPath(LevelResource.ROOT).resolve(DATEI);
        // The whole property set is rewritten on every change. A write failure is only logged, and
        // the cached value stays in use for this server.
        try (BufferedWriter w = Files.newBufferedWriter(datei, StandardCharsets.UTF_8)) {
            p.store(w, "Block 7: EP-Schuld nach Tod (Todesmalus Nur EP)");
        } catch (IOException ex) {
            LOGGER.warn("B7_TODESMALUS Schulden nicht speicherbar", ex);
        }
    }

    /**
     * Tilgt offene Schuld aus einem EP-Eintrag.
     *
     * @return das, was noch ausgegeben werden darf; {@code 0} heißt, alles ging in die Schuld.
     */
    public static long tilge(ServerPlayer player, long ep) {
        try {
            MinecraftServer server = player.level().getServer();
            long schuld = schuld(server, player);
            // With no debt, or nothing to award, the entry passes through unchanged and unscaled.
            if (schuld <= 0L || ep <= 0L) return ep;
            // Debt is counted in the world's scaled units, so the award is scaled before the
            // comparison. If scaling yields nothing, the entry passes on untouched.
            long skaliert = WorldXpAwards.scaledForCurrentWorld(ep);
            if (skaliert <= 0L) return ep;

            // Example: with debt 150 and scaled 120, the debt drops to 30 and 0 is returned. With
            // scaled 150 the debt drops to 0, which also sends the paid message.
            if (skaliert <= schuld) {
                setze(server, player, schuld - skaliert);
                if (schuld - skaliert <= 0L) {
                    player.sendSystemMessage(Component.translatable(TEXT + "paid"));
                }
                return 0L;
            }
            // Reached only when the scaled award exceeds the debt. Example: ep 100, scaled 200 and
            // debt 150 clear the debt and return 100 * 50 / 200 = 25 in unscaled terms.
            setze(server, player, 0L);
            player.sendSystemMessage(Component.translatable(TEXT + "paid"));
            // Anteil des Eintrags, der über die Schuld hinausgeht, mindestens 1
            return Math.max(1L, ep * (skaliert - schuld) / skaliert);
        } catch (RuntimeException ex) {
            // Any runtime failure hands out the full entry instead of withholding it.
            return ep;
        }
    }

    /**
     * Nach jedem Respawn, außer nach dem Verlassen des Endes. In den Modi 1 und 3 wird der
     * Überlebenszustand aufgefüllt: Durst, Sattheit, Ausdauer.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void nachRespawn(PlayerEvent.PlayerRespawnEvent event) {
        try {
            // Leaving the End also raises a respawn event, but it is not a death, so no penalty
            // applies.
            if (event.isEndConquered()) return;
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            MinecraftServer server = player.level().getServer();
            // Modes other than 1, 2 and 3 still refill survival state but apply no further
            // penalty.
            int modus = modus(server);
            if (modus == 2) return; // normaler Tod, nichts zu tun

            gesund(player, true);

            if (modus == 1) {
                neueSchuld(server, player);
            } else if (modus == 3) {
                neuerCharakter(server, player);
            }
        } catch (RuntimeException | ReflectiveOperationException | LinkageError ex) {
            // LinkageError is caught too, so a missing or incompatible dependency class only skips
            // the penalty and does not fail the respawn.
            LOGGER.warn("B7_TODESMALUS nicht angewendet", ex);
        }
    }

    /** Setzt den Überlebenszustand zurück; mit {@code maximalesLeben} werden Durst und Sattheit aufgefüllt. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void gesund(ServerPlayer player, boolean maximalesLeben) {
        AttachmentType typ = ModAttachments.SURVIVAL_STATE.get();
        // Players without the survival attachment are left as they are.
        if (!player.hasData(typ)) return;
        SurvivalState s = (SurvivalState) player.getData(typ);
        float durst = maximalesLeben ? s.maxHydration() : s.hydration();
        float sattheit = maximalesLeben ? s.maxFullness() : s.fullness();
        // Builds a new record. Hydration and fullness are set as chosen above, s.maxStamina()
        // fills two slots, and body temperature, smell and injury come from DEFAULT. Several other
        // fields are zeroed or emptied, while the schema version, the maxima, environment
        // temperature and the healing values are kept.
        player.setData(typ, new SurvivalState(
                s.schemaVersion(),
                durst, s.maxHydration(), SurvivalState.DEFAULT.bodyTemperature(),
                s.environmentTemperature(), 0f, s.maxStamina(), s.maxStamina(),
                sattheit, s.maxFullness(), s.healReserve(), s.healPerSecond(),
                0f, SurvivalState.DEFAULT.smell(), 0, List.of(), SurvivalState.DEFAULT.injury()));
    }

    /** Modus {@code nur_ep}: die Stufe bleibt, die Schuld wächst um ein Viertel der Strecke zur
     *  nächsten Stufe, höchstens auf die Hälfte dieser Strecke. */
    private static void neueSchuld(MinecraftServer server, ServerPlayer player) {
        CharacterProgressionStorage bisher = CharacterProgressionOwner.existing(player);
        // Without a stored character or tree data there is no level to base a debt on, so nothing
        // changes.
        if (bisher == null || bisher.treeOwnerData().isEmpty()) return;
        int stufe = bisher.treeOwnerData().orElseThrow().ledger().level();
        long strecke = LevelProgressionRules.xpForNextLevel(stufe);
        // A step of zero or less would give no debt, so the death is ignored.
        if (strecke <= 0L) return;

        // Example with 1000 EP to the next level: successive deaths give a debt of 250, then 500,
        // and then it stays at min(500, 750) = 500. Any unpaid debt carries into the sum.
        long schuld = Math.min(strecke / 2L, schuld(server, player) + strecke / 4L);
        setze(server, player, schuld);
        player.sendSystemMessage(Component.translatable(TEXT + "debt", schuld));
        LOGGER.info("B7_TODESMALUS nur_ep: {} EP-Schuld {} (Stufe {})",
                player.getScoreboardName(), schuld, stufe);
    }

    /** Modus {@code endgueltiger_tod}: die Schuld verfällt, der Charakter wird durch einen neuen ersetzt. */
    private static void neuerCharakter(MinecraftServer server, ServerPlayer player)
            throws ReflectiveOperationException {
        // The debt is dropped first, so it is cleared even when the reset below cannot run.
        setze(server, player, 0L);

        CharacterProgressionStorage bisher = CharacterProgressionOwner.existing(player);
        if (COMMIT == null || bisher == null || bisher.treeOwnerData().isEmpty()) {
            LOGGER.warn("B7_TODESMALUS endgueltiger_tod: Charakter von {} nicht zurueckgesetzt"
                    + " (kein neuer Fertigkeitenstand)", player.getScoreboardName());
            return;
        }
        int alteStufe = bisher.treeOwnerData().orElseThrow().ledger().level();
        // The new state is built from a new-character tree through TreeWriterPolicy.validatedTree
        // and then handed to commit together with the old storage.
        CharacterProgressionStorage frisch =
                TreeWriterPolicy.validatedTree(CharacterTreeOwnerData.newCharacter());
        // commit ist nicht öffentlich und wird per Reflexion aufgerufen
        COMMIT.invoke(null, player, bisher, frisch);
        CharacterActivityService.newCharacter(player);

        // Runs after the commit, so attribute modifiers and the synced copy are taken from the new
        // character.
        ProgressionService.applyAllAttributeModifiers(player);
        CharacterProgressionOwner.syncExisting(player);
        player.sendSystemMessage(Component.translatable(TEXT + "reset"));
        LOGGER.info("B7_TODESMALUS endgueltiger_tod: {} beginnt neu (vorher Stufe {})",
                player.getScoreboardName(), alteStufe);
    }
}
