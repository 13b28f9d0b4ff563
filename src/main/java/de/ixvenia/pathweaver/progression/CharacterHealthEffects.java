/*
 * Keeps a player's maximum-health attribute in line with the integer `maxHealthDtc` value from the
 * character core by holding one permanent `ADD_VALUE` modifier under `TREE_HEALTH`. `refresh`
 * reads the live vitals snapshot for the registered online player on the server thread, then
 * either applies that maximum or strips the modifier. `prepareNativeDeathMaximum` copies the same
 * maximum onto a respawn replacement, using the dead original's attachments and release
 * observation. Both paths go through `applyMaximum`, which also clears the `LEGACY_HEALTH`
 * modifier. After a live refresh, current health is lowered to fit the new maximum.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Reconciles Pathweaver's named tree-health addition with the live integer maximum health axis. */
public final class CharacterHealthEffects {
    static final Identifier TREE_HEALTH = PathweaverProgression.id("character/health");
    /**
     * Removed every time `applyMaximum` runs, so only the `TREE_HEALTH` modifier remains after any
     * application.
     */
    static final Identifier LEGACY_HEALTH = PathweaverProgression.legacyId("skill/heartwood");

    private CharacterHealthEffects() {}

    /**
     * Does nothing unless it runs on the server thread for the exact instance the player list
     * holds under this UUID, so stale or removed player objects are never changed.
     */
    public static void refresh(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null || !server.isSameThread() || player.isRemoved()
                || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return;
        }
        Optional<CharacterProgressionApi.VitalsSnapshot> snapshot =
                CharacterProgressionApi.vitalsSnapshot(server, player.getUUID());
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        // With neither a snapshot nor an owner view, the attribute is left exactly as it is.
        if (snapshot.isPresent()) {
            applyMaximum(maxHealth, snapshot.orElseThrow().maxHealthDtc());
            // Lowering or removing the modifier can leave current health above the new maximum, so
            // clamping must follow the attribute change.
            clampDown(player);
        } else if (CharacterProgressionOwner.view(player).isPresent()) {
            // An owner without a vitals snapshot gets no tree bonus.
            removeTreeMaximum(maxHealth);
            clampDown(player);
        }
    }

    /**
     * Carries the tree maximum health from a dead player to its non-restoring replacement, but only
     * while the original's progression data is still authorized by its release observation.
     */
    public static void prepareNativeDeathMaximum(ServerPlayer original, ServerPlayer replacement,
                                                 boolean restoreAllowed) {
        // Acts only on a real death handover: restore not allowed, two distinct objects with the
        // same UUID, the original dead or dying, and the replacement still present.
        if (restoreAllowed || original == replacement || !original.isDeadOrDying()
                || replacement.isRemoved() || !original.getUUID().equals(replacement.getUUID())) {
            return;
        }
        MinecraftServer server = replacement.level().getServer();
        if (server == null || original.level().getServer() != server
                || !server.isSameThread()
                || server.getPlayerList().getPlayer(original.getUUID()) != original
                || CharacterProgressionOwner.blockedByPurchase(original.getUUID())
                || !(original instanceof CharacterLoadProvenance.Access access)) {
            return;
        }
        // Storage and legacy data are read once. The check below reads them again and requires the
        // same instances, so a swapped attachment or a proof that no longer authorizes aborts
        // before anything is written.
        CharacterProgressionStorage storage = original.getExistingDataOrNull(
                ModAttachments.CHARACTER_PROGRESSION.get());
        ProgressionData legacy = original.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
        var authoritative = CharacterCoreBridge.vitalsOf(storage, legacy,
                access.dtc$characterReleaseObservation());
        AttributeInstance maxHealth = replacement.getAttribute(Attributes.MAX_HEALTH);
        if (authoritative.isEmpty() || maxHealth == null
                || original.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get()) != storage
                || !access.dtc$characterReleaseObservation()
                        .authorizes(storage, original.getExistingDataOrNull(ModAttachments.PROGRESSION.get()))) {
            return;
        }
        // Only the replacement's attribute changes here; its current health is not clamped.
        applyMaximum(maxHealth, authoritative.orElseThrow().maxHealthDtc());
    }

    static void applyMaximum(AttributeInstance maxHealth, int maxHealthDtc) {
        // Values outside 100..300 throw instead of being clamped.
        if (maxHealthDtc < 100 || maxHealthDtc > 300) {
            throw new IllegalArgumentException("Tree health maximum outside its current contract");
        }
        // Every 5 units above 100 add one health point, e.g. 100 → 0.0, 150 → 10.0, 300 → 40.0.
        double bonus = (maxHealthDtc - 100) / 5.0;
        maxHealth.removeModifier(LEGACY_HEALTH);
        AttributeModifier existing = maxHealth.getModifier(TREE_HEALTH);
        // A zero bonus is stored as no modifier at all rather than a modifier of 0.
        if (bonus == 0.0D) {
            maxHealth.removeModifier(TREE_HEALTH);
        } else if (existing == null || existing.operation() != AttributeModifier.Operation.ADD_VALUE
                || Double.compare(existing.amount(), bonus) != 0
                || !maxHealth.getPermanentModifiers().contains(existing)) {
            // Replace a missing, stale or non-permanent modifier with the exact permanent one.
            maxHealth.removeModifier(TREE_HEALTH);
            maxHealth.addPermanentModifier(new AttributeModifier(TREE_HEALTH, bonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    static void removeTreeMaximum(AttributeInstance maxHealth) {
        maxHealth.removeModifier(TREE_HEALTH);
    }

    /**
     * Only lowers health; it never raises it to fill a higher maximum.
     */
    private static void clampDown(ServerPlayer player) {
        float maximum = player.getMaxHealth();
        if (player.getHealth() > maximum) {
            player.setHealth(maximum);
        }
    }
}
