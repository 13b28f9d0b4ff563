/*
 * Runs the server side of skill upgrades and undos, and keeps each player's attribute modifiers in
 * line with the stored ranks. Both request paths pass a per-player throttle held in a shared
 * concurrent map and hand the change to CharacterProgressionOwner. On a real change they reapply
 * every modifier from the new snapshot, play a sound and return a result record. Every modifier
 * uses one fixed id per skill, so reapplying replaces earlier values instead of stacking them.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.config.ProgressionConfig;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Validates progression commands and applies the matching server authority. */
public final class ProgressionService {
    /**
     * Last accepted action time per player, taken from System.nanoTime; only the difference
     * between two readings means anything.
     */
    private static final Map<UUID, Long> LAST_ACTION_NANOS = new ConcurrentHashMap<>();
    /**
     * Filled once in the static block below. Each skill always maps to the same id, which lets
     * replaceModifier find and overwrite the modifier it set earlier.
     */
    private static final EnumMap<Skill, Identifier> MODIFIER_IDS = new EnumMap<>(Skill.class);

    static {
        for (Skill skill : Skill.values()) {
            MODIFIER_IDS.put(skill, PathweaverProgression.legacyId("skill/" + skill.id()));
        }
    }

    private ProgressionService() {}

    public static UpgradeResult upgrade(
            ServerPlayer player, String requestedSkillId, int expectedRank, long expectedRevision) {
        Optional<Skill> parsed = Skill.byId(requestedSkillId);
        // The second check accepts only the skill's own id string: if byId resolves the input to a
        // skill whose id() differs from it, the request is refused as invalid_skill.
        if (parsed.isEmpty() || !parsed.get().id().equals(requestedSkillId)) {
            return new UpgradeResult(
                    false, "invalid_skill",
                    "", 0, 0);
        }
        Skill skill = parsed.get();
        // The throttle runs after validation, so a malformed skill id does not use up the player's
        // interval.
        if (!acquireActionPermit(player)) {
            return result(
                    false,
                    "rate_limited",
                    skill,
                    CharacterProgressionOwner.ranks(player));
        }
        // The purchase runs inside mutate with a fresh random transaction id. An empty Optional
        // from mutate becomes null and is reported as owner_unavailable, with the ranks read again
        // from the owner.
        CharacterOwnerData.Change change = CharacterProgressionOwner.mutate(
                        player,
                        data -> data.purchase(
                                skill, expectedRank, expectedRevision, UUID.randomUUID()))
                .orElse(null);
        if (change == null) {
            return result(
                    false,
                    "owner_unavailable",
                    skill,
                    CharacterProgressionOwner.ranks(player));
        }
        // Modifiers and sound follow only an actual change; a refused purchase still returns its
        // code and the ranks from the change state.
        if (change.changed()) {
            applyAllAttributeModifiers(player, change.state().skills());
            player.playSound(
                    SoundEvents.EXPERIENCE_ORB_PICKUP,
                    0.65f,
                    1.15f);
        }
        return result(
                change.changed(), change.code(), skill, change.state().skills());
    }

    public static UndoResult undoLastUpgrade(
            ServerPlayer player, String targetId, long expectedRevision) {
        // Unlike upgrade, the throttle is checked first here, so a malformed transaction id still
        // counts as an action.
        if (!acquireActionPermit(player)) {
            return new UndoResult(
                    false,
                    "rate_limited",
                    "", 0, 0);
        }
        UUID transactionId;
        try {
            transactionId = UUID.fromString(targetId);
        } catch (IllegalArgumentException exception) {
            return new UndoResult(
                    false,
                    "invalid_transaction",
                    "", 0, 0);
        }
        CharacterOwnerData view =
                CharacterProgressionOwner.view(player).orElse(null);
        if (view == null) {
            return new UndoResult(
                    false,
                    "owner_unavailable",
                    "", 0, 0);
        }
        // Read before the undo mutates the data, so skillId, previousRank and legacy describe the
        // transaction as it stood before being undone.
        CharacterOwnerData.UndoView undo = view.undoView().orElse(null);
        CharacterOwnerData.Change change = CharacterProgressionOwner.mutate(
                        player, data -> data.undo(transactionId, expectedRevision))
                .orElse(null);
        if (change == null) {
            return new UndoResult(
                    false,
                    "owner_unavailable",
                    "", 0, 0);
        }
        if (!change.changed()) {
            return new UndoResult(
                    false,
                    change.code(),
                    "", 0, 0);
        }
        applyAllAttributeModifiers(player, change.state().skills());
        // Experience is handed back only for a legacy transaction with a positive refund, through
        // a callback passed to ExperienceRefund.run with the player's UUID.
        if (undo.legacy() && change.refundAmount() > 0) {
            UUID playerId = player.getUUID();
            int refundAmount = change.refundAmount();
            ExperienceRefund.run(
                    playerId,
                    () -> player.giveExperiencePoints(refundAmount));
        }
        player.playSound(
                SoundEvents.EXPERIENCE_ORB_PICKUP,
                0.65f,
                0.85f);
        // On success the reported level is the rank captured before the undo, not the rank now
        // stored.
        return new UndoResult(
                true, change.code(), undo.skillId(),
                undo.previousRank(), change.refundAmount());
    }

    /** Reapplies every vanilla modifier from server-owned progression data. */
    public static void applyAllAttributeModifiers(ServerPlayer player) {
        applyAllAttributeModifiers(
                player, CharacterProgressionOwner.ranks(player));
    }

    /**
     * Reapplies every vanilla and Pathweaver modifier from one progression
     * snapshot.
     */
    public static void applyAllAttributeModifiers(
            ServerPlayer player, ProgressionData progression) {
        apply(
                player,
                Attributes.MAX_HEALTH,
                Skill.HEARTWOOD,
                BalanceCurves.maxHealthPoints(
                        progression.level(Skill.HEARTWOOD)),
                AttributeModifier.Operation.ADD_VALUE);
        // An amount of 0.0 makes replaceModifier remove any modifier under the Iron Hand id,
        // whatever the rank.
        apply(
                player,
                Attributes.ATTACK_DAMAGE,
                Skill.IRON_HAND,
                0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        apply(
                player,
                Attributes.BLOCK_BREAK_SPEED,
                Skill.QUARRY_RHYTHM,
                BalanceCurves.miningMultiplier(
                        progression.level(Skill.QUARRY_RHYTHM)),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(
                player,
                Attributes.MOVEMENT_SPEED,
                Skill.ROADSTEP,
                BalanceCurves.movementMultiplier(
                        progression.level(Skill.ROADSTEP)),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(
                player,
                Attributes.WATER_MOVEMENT_EFFICIENCY,
                Skill.RIVERLUNG,
                BalanceCurves.swimEfficiency(
                        progression.level(Skill.RIVERLUNG)),
                AttributeModifier.Operation.ADD_VALUE);
        apply(
                player,
                Attributes.JUMP_STRENGTH,
                Skill.HIGHBOUND,
                BalanceCurves.jumpMultiplier(
                        progression.level(Skill.HIGHBOUND)),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The reduction is negated because ADD_MULTIPLIED_BASE adds base times amount: a reduction
        // of 0.2 on a base of 1.0 gives a multiplier of 0.8. Burning time below works the same
        // way.
        apply(
                player,
                Attributes.FALL_DAMAGE_MULTIPLIER,
                Skill.SUREFOOT,
                -BalanceCurves.fallDamageReduction(
                        progression.level(Skill.SUREFOOT)),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(
                player,
                Attributes.ARMOR,
                Skill.STEADFAST,
                BalanceCurves.armorPoints(
                        progression.level(Skill.STEADFAST)),
                AttributeModifier.Operation.ADD_VALUE);
        apply(
                player,
                Attributes.BURNING_TIME,
                Skill.OBSIDIAN_HIDE,
                -BalanceCurves.fireDamageReduction(
                        progression.level(Skill.OBSIDIAN_HIDE)),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(
                player,
                Attributes.ATTACK_SPEED,
                Skill.BATTLE_TEMPO,
                BalanceCurves.attackSpeedMultiplier(
                        progression.level(Skill.BATTLE_TEMPO)),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The effect refreshes run after every skill modifier is in place, so they see the updated
        // attributes.
        CharacterHealthEffects.refresh(player);
        RouteFindingEffects.refresh(player);
        QuietPresenceEffects.refresh(player);
        // Clamping comes last, once max health reflects every modifier and effect; a lower
        // Heartwood rank after an undo would otherwise leave health above the new maximum.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /** Removes the server-side throttle for the player. */
    public static void clearRateLimit(ServerPlayer player) {
        LAST_ACTION_NANOS.remove(player.getUUID());
    }

    private static boolean acquireActionPermit(ServerPlayer player) {
        int minimumIntervalMs =
                ProgressionConfig.MINIMUM_UPGRADE_INTERVAL_MS.getAsInt();
        long now = System.nanoTime();
        long previous = LAST_ACTION_NANOS.getOrDefault(
                player.getUUID(), Long.MIN_VALUE);
        // A zero or negative interval turns the throttle off, and Long.MIN_VALUE marks a player
        // with no recorded action. The interval is widened to a long in nanoseconds, so 250 ms
        // becomes 250,000,000 ns and an action 100,000,000 ns after the last one is refused.
        // Comparing the difference instead of raw times keeps the test correct across nanoTime
        // wraparound.
        if (minimumIntervalMs > 0
                && previous != Long.MIN_VALUE
                && now - previous < minimumIntervalMs * 1_000_000L) {
            return false;
        }
        // A refused attempt does not update the stamp, so the interval counts from the last
        // accepted action.
        LAST_ACTION_NANOS.put(player.getUUID(), now);
        return true;
    }

    private static void apply(
            ServerPlayer player,
            Holder<Attribute> holder,
            Skill skill,
            double value,
            AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(holder);
        // A player without this attribute is skipped silently.
        if (instance == null) {
            return;
        }
        Identifier id = MODIFIER_IDS.get(skill);
        replaceModifier(instance, id, value, operation);
    }

    static void replaceModifier(
            AttributeInstance instance,
            Identifier id,
            double amount,
            AttributeModifier.Operation operation) {
        AttributeModifier existing =
                instance.getModifier(id);
        // Amounts within 1e-9 of zero count as zero. The modifier is removed instead of written,
        // so an unranked skill leaves no entry on the attribute.
        if (Math.abs(amount) <= 1.0E-9) {
            if (existing != null) {
                instance.removeModifier(id);
            }
            return;
        }
        // Compare within a tolerance so an equivalent modifier is left in place.
        if (existing != null
                && Math.abs(existing.amount() - amount) <= 1.0E-9
                && existing.operation() == operation) {
            return;
        }
        // A transient modifier is not written to the player's saved attribute data.
        instance.addOrUpdateTransientModifier(
                new AttributeModifier(
                        id, amount, operation));
    }

    private static UpgradeResult result(
            boolean changed,
            String code,
            Skill skill,
            ProgressionData progression) {
        int rank = progression.level(skill);
        // Next cost is 0 once the rank reaches the skill's maxLevel and 1 below it. For example,
        // rank 4 of a max-5 skill reports cost 1, and rank 5 reports 0.
        int cost = rank >= skill.maxLevel() ? 0 : 1;
        return new UpgradeResult(changed, code, skill.id(), rank, cost);
    }

    /**
     * success mirrors change.changed(), so a purchase the owner rejects returns false with its
     * reason in code.
     */
    public record UpgradeResult(
            boolean success,
            String code,
            String skillId,
            int level,
            int nextCost) {}

    public record UndoResult(
            boolean success,
            String code,
            String skillId,
            int level,
            int refundAmount) {}
}
