/*
 * Applies a player's skill ranks on the server by reacting to NeoForge player events. Login,
 * respawn, dimension change and every 200th tick re-apply attribute modifiers, and logout drops
 * the player's rate limit and weapon snapshot. XP gains, incoming damage and each tick read the
 * ranks through CharacterProgressionOwner and turn skill levels into amounts through
 * BalanceCurves. The tick handler keeps a per-player snapshot of the main-hand weapon so that wear
 * between two ticks can be partly undone.
 */
package de.ixvenia.pathweaver.server;

import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.ProgressionService;
import de.ixvenia.pathweaver.progression.Skill;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "b7_skills")
public final class ServerEvents {
    // Main-hand weapon stack and its damage value as seen on the previous tick, per player. Wear is only
    // compared against the exact same stack instance, so swapping items does not count as durability loss.
    private static final Map<UUID, DurabilitySnapshot> DURABILITY_SNAPSHOTS = new ConcurrentHashMap<>();

    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Attribute modifiers are recomputed from the owner's legacy ranks here, after respawn and
        // after a dimension change.
        if (event.getEntity() instanceof ServerPlayer player) {
            ProgressionService.applyAllAttributeModifiers(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ProgressionService.applyAllAttributeModifiers(player);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ProgressionService.applyAllAttributeModifiers(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dropping the snapshot on logout means the first tick after rejoining only records a
            // baseline and never compares against a stack from the earlier session.
            ProgressionService.clearRateLimit(player);
            DURABILITY_SNAPSHOTS.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onExperience(PlayerXpEvent.XpChange event) {
        // Zero or negative changes, such as spending XP, are left untouched, so the bonus scales
        // only gains.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) {
            return;
        }

        ProgressionData data = CharacterProgressionOwner.ranks(player);
        int level = data.level(Skill.BRIGHT_HARVEST);
        double multiplier = BalanceCurves.experienceBonus(level);
        if (multiplier > 0.0D) {
            // For example, amount 3 with multiplier 0.5 gives an expected bonus of 1.5, so the
            // event ends at 4, or at 5 when the roll is below 0.5.
            event.setAmount(event.getAmount() + bonusExperience(
                    event.getAmount(),
                    multiplier,
                    player.getRandom().nextDouble()
            ));
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The three blocks run in order on the same event, and each reads the amount left by the
        // previous one. For example, a fire reduction of 0.25 turns 8 damage into 6.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getSource().is(DamageTypeTags.IS_FIRE)) {
            ProgressionData data = CharacterProgressionOwner.ranks(player);
            double reduction = BalanceCurves.fireDamageReduction(data.level(Skill.OBSIDIAN_HIDE));
            if (reduction > 0.0D) {
                event.setAmount((float) (event.getAmount() * (1.0D - reduction)));
            }
        }

        // The attacking player is the source's owning entity, and a Projectile as the direct
        // entity marks the hit as ranged. For example, a multiplier of 0.2 turns 5 into 6.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && event.getSource().getDirectEntity() instanceof Projectile) {
            ProgressionData data = CharacterProgressionOwner.ranks(player);
            double rangedMultiplier = BalanceCurves.rangedMultiplier(data.level(Skill.FAR_MARK));
            if (rangedMultiplier > 0.0D) {
                event.setAmount((float) (event.getAmount() * (1.0D + rangedMultiplier)));
            }
        }

        // This block needs a direct entity that is not a Projectile, while the ranged block needs
        // one that is, so one hit never gets both bonuses.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && !event.getSource().is(DamageTypeTags.IS_PROJECTILE)
                && !(event.getSource().getDirectEntity() instanceof Projectile)) {
            ProgressionData data = CharacterProgressionOwner.ranks(player);
            int level = data.level(Skill.IRON_HAND);
            if (level > 0) {
                // The curve receives the amount itself instead of a factor, so it alone decides
                // the final melee damage.
                event.setAmount((float) BalanceCurves.boostedMeleeDamage(event.getAmount(), level));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ProgressionData data = CharacterProgressionOwner.ranks(player);
        // Runs first on each tick, so the snapshot it stores always describes the stack as the
        // previous tick left it.
        protectWeaponDurability(player, data);

        int regenerationLevel = data.level(Skill.MENDING_PULSE);
        int interval = BalanceCurves.regenerationIntervalTicks(regenerationLevel);
        // Integer.MAX_VALUE means no regeneration at this level. For example, interval 100 heals 1
        // health every 100 ticks while the player is alive and hurt, and when the config requires
        // food, only while hasEnoughFood holds.
        if (interval != Integer.MAX_VALUE
                && player.tickCount % interval == 0
                && player.getHealth() > 0.0F
                && player.getHealth() < player.getMaxHealth()
                && (!ProgressionConfig.REGENERATION_REQUIRES_FOOD.getAsBoolean()
                || player.getFoodData().hasEnoughFood())) {
            player.heal(1.0F);
        }

        int hungerLevel = data.level(Skill.LEAN_FLAME);
        if (hungerLevel > 0
                && player.tickCount % 1200 == 0
                && player.getFoodData().getFoodLevel() > 0) {
            float saturation = player.getFoodData().getSaturationLevel();
            // Saturation is capped at the current food level. For example, hungerSupport 0.5 gives
            // a bonus of 1.0, which lifts saturation from 5.5 to 6 when food is 6.
            float saturationCap = player.getFoodData().getFoodLevel();
            float bonus = (float) (2.0D * BalanceCurves.hungerSupport(hungerLevel));
            player.getFoodData().setSaturation(Math.min(saturationCap, saturation + bonus));
        }

        if (player.tickCount % 200 == 0) {
            // Reuses the ranks already read for this tick instead of looking them up again.
            ProgressionService.applyAllAttributeModifiers(player, data);
        }
    }

    /**
     * The roll is passed in rather than drawn here, so the result depends only on the arguments. A
     * negative base or multiplier counts as 0, which gives no bonus.
     */
    static int bonusExperience(int baseExperience, double multiplier, double deterministicRoll) {
        double expectedBonus = Math.max(0, baseExperience) * Math.max(0.0D, multiplier);
        int guaranteed = (int) Math.floor(expectedBonus);
        return guaranteed + (deterministicRoll < expectedBonus - guaranteed ? 1 : 0);
    }

    /**
     * Each lost point gets its own roll. For example, 3 points, chance 0.4 and rolls 0.1, 0.7 and
     * 0.3 give 2 protected points, and a chance above 1 protects every point.
     */
    static int preventedDurabilityLoss(int lostDamage, double chance, DoubleSupplier random) {
        int protectedUnits = 0;
        double boundedChance = Math.clamp(chance, 0.0D, 1.0D);
        for (int index = 0; index < Math.max(0, lostDamage); index++) {
            if (random.getAsDouble() < boundedChance) {
                protectedUnits++;
            }
        }
        return protectedUnits;
    }

    private static void protectWeaponDurability(ServerPlayer player, ProgressionData data) {
        ItemStack mainHand = player.getMainHandItem();
        // Only damageable stacks with the WEAPON component are tracked. Anything else, including
        // an empty hand, clears the snapshot, so the next weapon starts from a fresh baseline.
        if (!mainHand.isEmpty() && mainHand.isDamageableItem() && mainHand.has(DataComponents.WEAPON)) {
            int currentDamage = mainHand.getDamageValue();
            DurabilitySnapshot previous = DURABILITY_SNAPSHOTS.get(player.getUUID());
            // The identity check (==) means a different stack with a higher damage value is not
            // counted as wear, and repairs that lower the damage are ignored.
            if (previous != null && previous.stack() == mainHand && currentDamage > previous.damage()) {
                int lostDamage = currentDamage - previous.damage();
                int level = data.level(Skill.TEMPERED_EDGE);
                int prevented = preventedDurabilityLoss(
                        lostDamage,
                        BalanceCurves.weaponDurabilityPreservation(level),
                        player.getRandom()::nextDouble
                );
                if (prevented > 0) {
                    mainHand.setDamageValue(Math.max(0, currentDamage - prevented));
                }
            }
            // Stores the damage after any restoration, so the next tick measures new wear from the
            // restored value.
            DURABILITY_SNAPSHOTS.put(player.getUUID(), new DurabilitySnapshot(mainHand, mainHand.getDamageValue()));
        } else {
            DURABILITY_SNAPSHOTS.remove(player.getUUID());
        }
    }

    /**
     * Holds a reference to the live stack rather than a copy, which is what the identity
     * comparison relies on.
     */
    private record DurabilitySnapshot(ItemStack stack, int damage) {
    }
}
