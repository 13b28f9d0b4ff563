/*
 * Declares, for every skill role, the mod and entry point that consume it, and checks at class
 * initialization that the table covers each role exactly once, in enum order. The list is built
 * first; index() then walks it against Role.values(), rejects any gap, reordering, unknown mod or
 * repeated role id, and freezes a lookup keyed by role id. Catalog code uses that lookup through
 * integrated and requireBinding to confirm that a node's id, rank bounds and kind agree with its
 * role. The public methods expose the list, the role set, the allowed mods and a bit mask of all
 * roles.
 */
package de.ixvenia.pathweaver.progression.tree;

import static de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role.*;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Feste Zuordnung jeder Rolle zu ihrem integrierten Verbraucher, in der Reihenfolge der Rollen. */
public final class SkillTreeActivation {
  /**
   * Position matters: entry i must carry the i-th constant of Role, or class initialization fails
   * in index(). Entry strings are stored as given, and several roles may share one, because only
   * role ids are checked for uniqueness. List.of makes the list immutable and rejects null
   * elements.
   */
  private static final List<ConsumerBinding> INTEGRATED_BINDINGS = List.of(
      new ConsumerBinding(AWARENESS,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczArmorGapShots#headshotMultiplier"),
      new ConsumerBinding(POWER,
          "b7_survival", "com.ixnovik.survival.combat.AttributeMeleeRules#headLossChance"),
      new ConsumerBinding(RESILIENCE,
          "b7_survival", "com.ixnovik.survival.combat.BrawlingAttributeScope#resilience"),
      new ConsumerBinding(COORDINATION,
          "b7_survival", "com.ixnovik.survival.combat.AttributeMeleeRules#appendHeadshot"),
      new ConsumerBinding(INGENUITY,
          "b7_survival", "com.ixnovik.survival.combat.AttributeMeleeRules#headLossChance"),
      new ConsumerBinding(MEASURED_SHOT,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczMeasuredShotBloom#spread"),
      new ConsumerBinding(BLAST_HANDLING,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczLauncherShots#Scope"),
      new ConsumerBinding(LONG_REACH,
          "b7_survival", "com.ixnovik.survival.combat.LongReachControlService#afterHit"),
      new ConsumerBinding(PRECISE_RHYTHM,
          "b7_core", "de.ixvenia.dtccore.combat.MeleeCadenceService#refresh"),
      new ConsumerBinding(TRAP_AWARENESS,
          "b7_survival", "com.ixnovik.survival.compat.traps.BearTrapDamage#damage"),
      new ConsumerBinding(TRAIL_READING,
          "b7_survival", "com.ixnovik.survival.tracking.TrailReadingService#update"),
      new ConsumerBinding(ARMOR_GAPS,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczArmorGapShots#Attack"),
      new ConsumerBinding(BURIED_CLUES,
          "b7_settlements", "de.sevendaystocraft.settlements.runtime.mission.BuriedDigScope#complete"),
      new ConsumerBinding(CAREFUL_STRIPPING,
          "b7_survival", "com.ixnovik.survival.combat.MeleeSkillDamageScope#appendSkill"),
      new ConsumerBinding(FIELD_FORESIGHT,
          "b7_survival", "com.ixnovik.survival.combat.CuttingBleedService#afterSpearHit"),
      new ConsumerBinding(CLOSE_FORCE,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczShotgunCadence#capture"),
      new ConsumerBinding(FIRM_SWING,
          "b7_survival", "com.ixnovik.survival.combat.MeleeSkillDamageScope#appendSkill"),
      new ConsumerBinding(HEAVY_IMPACT,
          "b7_zombies", "de.ixvenia.dtczombie.animation.server.ZombieImpactService#onHeavyImpact"),
      new ConsumerBinding(SWEEPING_BLOW,
          "b7_zombies", "de.ixvenia.dtczombie.animation.server.ZombieImpactService#onSweepingBlow"),
      new ConsumerBinding(DRIVEN_RHYTHM,
          "b7_core", "de.ixvenia.dtccore.combat.MeleeCadenceService#refresh"),
      new ConsumerBinding(LOAD_BALANCE,
          "b7_survival", "com.ixnovik.survival.engine.LoadBalanceSkillService#unlockedExtraSlots"),
      new ConsumerBinding(POWER_RESERVE,
          "b7_survival", "com.ixnovik.survival.combat.PowerHeadLossScope#capture"),
      new ConsumerBinding(TOOL_DRIVE,
          "b7_core", "de.ixvenia.dtccore.blockhp.MeleeBlockSkill#appendTool"),
      new ConsumerBinding(RESOURCE_RECOVERY,
          "b7_core", "de.ixvenia.dtccore.harvest.NaturalHarvestScope#award"),
      new ConsumerBinding(SCRAP_PROSPECTING,
          "b7_core", "de.ixvenia.dtccore.harvest.NaturalHarvestScope#award"),
      new ConsumerBinding(BARE_HANDS,
          "b7_survival", "com.ixnovik.survival.combat.BrawlingDamageScope#capture"),
      new ConsumerBinding(SUSTAINED_FIRE,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczSustainedFireControl#spread"),
      new ConsumerBinding(ENDURING_RHYTHM,
          "b7_core", "de.ixvenia.dtccore.combat.MeleeCadenceService#refresh"),
      new ConsumerBinding(CLEAN_DRESSING,
          "b7_core", "de.ixvenia.dtccore.server.TimedInteractionService#completeCarcass"),
      new ConsumerBinding(PAIN_CONTROL,
          "b7_survival", "com.ixnovik.survival.armor.GeneralResistanceSkillService#incomingDamage"),
      new ConsumerBinding(HARDY_RESERVE,
          "b7_survival", "com.ixnovik.survival.combat.HardyReserveBleeding#afterKill"),
      new ConsumerBinding(COMBAT_RECOVERY,
          "b7_survival", "com.ixnovik.survival.combat.CombatRecoveryScope#heal"),
      new ConsumerBinding(STEADY_HEALING,
          "b7_survival", "com.ixnovik.survival.engine.SteadyHealingService#tick"),
      new ConsumerBinding(MEASURED_NEEDS,
          "b7_survival", "com.ixnovik.survival.engine.RestorationNeedsRules#restore"),
      new ConsumerBinding(ENDURANCE_PACE,
          "b7_survival", "com.ixnovik.survival.engine.EndurancePaceSkillService#quote"),
      new ConsumerBinding(DRAW_CONTROL,
          "b7_core", "de.ixvenia.dtccore.archery.DrawControlShots#spawn"),
      new ConsumerBinding(COMPACT_FIRE,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczShotgunCadence#capture"),
      new ConsumerBinding(CUTTING_WORK,
          "b7_survival", "com.ixnovik.survival.combat.CuttingBleedRules#stacks"),
      new ConsumerBinding(NIMBLE_RHYTHM,
          "b7_core", "de.ixvenia.dtccore.combat.MeleeCadenceService#refresh"),
      new ConsumerBinding(MOVING_AIM,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczMovingAimShots#spread"),
      new ConsumerBinding(MOVING_COVER,
          "b7_survival", "com.ixnovik.survival.armor.GeneralResistanceSkillService#incomingDamage"),
      new ConsumerBinding(ROUTE_FINDING,
          "b7_survival", "com.ixnovik.survival.engine.RouteFindingJumpCost#cost"),
      new ConsumerBinding(QUICK_RECOVERY,
          "b7_survival", "com.ixnovik.survival.compat.tacz.TaczReloadSessions#QUICK_RECOVERY"),
      new ConsumerBinding(UNSEEN_OPENING,
          "b7_survival", "com.ixnovik.survival.combat.UnseenOpeningScope#appendSkill"),
      new ConsumerBinding(QUIET_PRESENCE,
          "b7_survival", "com.ixnovik.survival.engine.QuietPresenceNoise#playerSoundVolume"),
      new ConsumerBinding(SHOCK_HANDLING,
          "b7_survival", "com.ixnovik.survival.combat.PracticalBatonScope#electricHit"),
      new ConsumerBinding(REMOTE_SUPPORT,
          "b7_zombies", "de.ixvenia.dtczombie.turret.JunkTurretOwnerRank#REMOTE_SUPPORT"),
      new ConsumerBinding(TECHNICAL_RHYTHM,
          "b7_core", "de.ixvenia.dtccore.combat.MeleeCadenceService#refresh"),
      new ConsumerBinding(FAIR_TERMS,
          "b7_settlements", "de.sevendaystocraft.settlements.runtime.economy.FairTermsAccess#admit"),
      new ConsumerBinding(CONTRACT_SENSE,
          "b7_settlements", "de.sevendaystocraft.settlements.runtime.economy.TraderStockPeriods#CONTRACT_SENSE"),
      new ConsumerBinding(TEAM_BACKING,
          "b7_survival", "com.ixnovik.survival.armor.TeamBackingRead#TEAM_BACKING"),
      new ConsumerBinding(FIELD_MEDICINE,
          "b7_survival", "com.ixnovik.survival.medicine.FieldMedicineRules#dose"),
      new ConsumerBinding(WORKSHOP_METHOD,
          "b7_survival", "com.ixnovik.survival.station.StationWorkshopTiming#duration"),
      new ConsumerBinding(VEHICLE_SERVICE,
          "b7_survival", "com.ixnovik.survival.compat.mts.MtsVehicleMaterialCraft#materials"),
      new ConsumerBinding(PRACTICAL_INSIGHT,
          "b7_survival", "com.ixnovik.survival.compat.mts.PracticalVehicleService#collision"),
      new ConsumerBinding(LIGHT_GEAR_CARE,
          "b7_survival", "com.ixnovik.survival.armor.ArmorCareService#hurtArmor"),
      new ConsumerBinding(MEDIUM_GEAR_CARE,
          "b7_survival", "com.ixnovik.survival.armor.ArmorCareService#hurtArmor"),
      new ConsumerBinding(HEAVY_GEAR_CARE,
          "b7_survival", "com.ixnovik.survival.armor.ArmorCareService#hurtArmor"),
      new ConsumerBinding(MEAL_PREPARATION,
          "b7_survival", "com.ixnovik.survival.cooking.MealPreparationRuntime#MEAL_PREPARATION"),
      new ConsumerBinding(CROP_PRACTICE,
          "b7_survival", "com.ixnovik.survival.content.CropPracticeHarvest#CROP_PRACTICE"),
      new ConsumerBinding(LOCK_HANDLING,
          "b7_loot", "com.ixnovik.immersiveloot.FurnitureLockpickService#LockpickSkillBridge.capture"),
      new ConsumerBinding(SEARCH_METHOD,
          "b7_settlements", "de.sevendaystocraft.settlements.runtime.api.TeamLootRead#SEARCH_METHOD"));
  /**
   * Must stay declared after INTEGRATED_BINDINGS, because static fields initialize in textual
   * order and index() would otherwise read a null list. Any failed check there throws during class
   * initialization, which leaves the whole class unusable.
   */
  private static final Map<String, ConsumerBinding> BY_ID = index();

  private SkillTreeActivation() {}
  /** Gibt alle integrierten Bindungen in Rollenreihenfolge zurück. */
  public static List<ConsumerBinding> integratedBindings() { return INTEGRATED_BINDINGS; }
  /** Liefert die Menge aller gebundenen Rollen. */
  public static Set<Role> integratedRoles() {
    // index() has already required one binding per constant and rejected repeated roles, so this
    // set holds every Role. Set.copyOf gives an unmodifiable set with no defined iteration order,
    // unlike integratedBindings.
    return Set.copyOf(INTEGRATED_BINDINGS.stream().map(ConsumerBinding::role).toList());
  }
  /** Listet die Mods auf, in denen die Verbraucher liegen müssen. */
  public static Set<String> requiredConsumerMods() { return Set.of(
      "b7_core", "b7_survival", "b7_settlements", "b7_zombies", "b7_loot"); }
  /** Fasst alle gebundenen Rollen als Bitmaske nach Ordinalzahl zusammen. */
  public static long purchaseMask() {
    long mask = 0;
    // Sets the bit at each bound role's ordinal. Because index() forces one binding per constant,
    // every bit from 0 to values().length - 1 ends up set; with the 62 roles listed here that is
    // bits 0..61, i.e. 2^62 - 1. Java takes a long shift count modulo 64, so this layout holds
    // only while Role has at most 64 constants.
    for (ConsumerBinding binding : INTEGRATED_BINDINGS) mask |= 1L << binding.role().ordinal();
    return mask;
  }

  /**
   * Runs once, from the BY_ID initializer, and validates the table while building the id lookup.
   */
  private static Map<String, ConsumerBinding> index() {
    Map<String, ConsumerBinding> index = new HashMap<>();
    Role[] canonical = Role.values();
    // A size mismatch means a role has no consumer or the list has extras. It is checked first so
    // that the positional comparison below never indexes past Role.values().
    if (INTEGRATED_BINDINGS.size() != canonical.length) {
      throw new IllegalStateException("Incomplete integrated consumer list");
    }
    for (int position = 0; position < INTEGRATED_BINDINGS.size(); position++) {
      ConsumerBinding binding = INTEGRATED_BINDINGS.get(position);
      // Three rules per entry, in order: the role equals the constant at the same position, so the
      // list mirrors enum order; modId is one of requiredConsumerMods(); and put returns null,
      // meaning no earlier binding had the same role id.
      if (binding.role() != canonical[position]
          || !requiredConsumerMods().contains(binding.modId())
          || index.put(binding.role().id(), binding) != null) {
        throw new IllegalStateException("Noncanonical integrated consumer");
      }
    }
    // Map.copyOf yields an unmodifiable map, so BY_ID cannot change after initialization.
    return Map.copyOf(index);
  }

  static boolean integrated(SkillTreeNode node) {
    // The node's own id is looked up against role ids, so a node counts as bound only when its id
    // equals some role's id.
    ConsumerBinding binding = BY_ID.get(node.id());
    // The last line parses as (kind == ATTRIBUTE) == (baselineRank == 1). A role with baseline
    // rank 1 must therefore be matched by an ATTRIBUTE node, and a role with any other baseline by
    // a node of another kind. Example: a node matching a baseline-1 role whose kind is not
    // ATTRIBUTE returns false even when its ranks agree.
    return binding != null
        && node.baselineRank() == binding.role().baselineRank()
        && node.maxRank() == binding.role().maxRank()
        && node.kind() == SkillTreeNode.Kind.ATTRIBUTE == (binding.role().baselineRank() == 1);
  }

  static void requireBinding(SkillTreeNode node) {
    // Throws instead of returning, for callers that treat an unbound node as a broken catalog.
    if (!integrated(node)) throw new IllegalStateException("Unbound catalog consumer");
  }

  /** Bindung einer Rolle an Mod und Einstiegspunkt ihres Verbrauchers. */
  public record ConsumerBinding(Role role, String modId, String entry) {
    /**
     * A null role fails with NullPointerException; a null or whitespace-only modId or entry fails
     * with IllegalArgumentException. The entry text is not parsed, so its class#member shape is
     * not checked here.
     */
    public ConsumerBinding {
      Objects.requireNonNull(role);
      if (modId == null || modId.isBlank() || entry == null || entry.isBlank()) {
        throw new IllegalArgumentException("Missing integrated consumer");
      }
    }
  }
}
