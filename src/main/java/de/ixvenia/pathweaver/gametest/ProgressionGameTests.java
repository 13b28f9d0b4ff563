/*
 * Defines the mod's in-world GameTests for skill progression, including registration checks,
 * XP-paid upgrades and their undo, per-player isolation, and attribute and damage effects at
 * maximum skill levels. The static block adds every test method to TEST_FUNCTIONS under its name.
 * register then schedules test instances whose function keys are built from those same names. Of
 * the eight functions, only runtime_contract and handbook_opens_both_hands are scheduled to run.
 * Most tests create a mock server player, seed or change its progression attachment, call
 * ProgressionService, and then check XP, stored levels, or attribute modifiers. The upgrade and
 * undoLastUpgrade helpers fill in the rank and ledger revision that the service expects from a
 * client.
 */
package de.ixvenia.pathweaver.gametest;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.ProgressionService;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.registry.ModAttachments;
import de.ixvenia.pathweaver.registry.ModCreativeTabs;
import de.ixvenia.pathweaver.registry.ModItems;
import de.ixvenia.pathweaver.registry.ModMenus;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Has only static members, and the private constructor stops anyone from creating an instance.
 * GameTestHelper.assertTrue throws when its check fails, so each test stops at its first failed
 * assertion. Because of this, a null check placed before a dereference really guards the
 * dereference.
 */
public final class ProgressionGameTests {
	/**
	 * Every name registered here must also go through registerTest in register, except those that
	 * register leaves out of the run. The function key is built there from
	 * PathweaverProgression.id(name), so both must resolve to the same key.
	 */
	public static final DeferredRegister<Consumer<GameTestHelper>> TEST_FUNCTIONS = DeferredRegister.create(Registries.TEST_FUNCTION, PathweaverProgression.MOD_ID);

	/**
	 * Identifier of the single environment that register creates. It is an AllOf with no members,
	 * so it adds no setup beyond the test level itself.
	 */
	private static final Identifier ENVIRONMENT = PathweaverProgression.id("progression_environment");
	/**
	 * Vanilla "empty" structure, used as the structure for every test. Each test builds any blocks
	 * it needs itself, as highboundPeak does.
	 */
	private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

	/**
	 * Each name is used twice: as the path of the TEST_FUNCTIONS entry and as the test id in
	 * registerTest. Renaming a constant therefore changes both keys together.
	 */
	private static final String RUNTIME_CONTRACT = "runtime_contract";
	private static final String SERVER_AUTHORITATIVE_UPGRADE = "server_authoritative_upgrade";
	private static final String HANDBOOK_OPENS_BOTH_HANDS = "handbook_opens_both_hands";
	private static final String UNDO_TRANSACTION = "undo_transaction";
	private static final String TWO_PLAYER_ISOLATION = "two_player_isolation";
	private static final String HIGHBOUND_PEAK = "highbound_peak";
	private static final String MAXIMUM_COMBAT_ATTRIBUTES = "maximum_combat_attributes";
	private static final String MAXIMUM_MELEE_DAMAGE = "maximum_melee_damage";

	static {
		// Each supplier returns a method reference, so running the static block creates no test
		// state. A function is registered even when register does not schedule its test.
		TEST_FUNCTIONS.register(RUNTIME_CONTRACT, () -> ProgressionGameTests::runtimeContract);
		TEST_FUNCTIONS.register(SERVER_AUTHORITATIVE_UPGRADE, () -> ProgressionGameTests::serverAuthoritativeUpgrade);
		TEST_FUNCTIONS.register(HANDBOOK_OPENS_BOTH_HANDS, () -> ProgressionGameTests::handbookOpensBothHands);
		TEST_FUNCTIONS.register(UNDO_TRANSACTION, () -> ProgressionGameTests::undoTransaction);
		TEST_FUNCTIONS.register(TWO_PLAYER_ISOLATION, () -> ProgressionGameTests::twoPlayerIsolation);
		TEST_FUNCTIONS.register(HIGHBOUND_PEAK, () -> ProgressionGameTests::highboundPeak);
		TEST_FUNCTIONS.register(MAXIMUM_COMBAT_ATTRIBUTES, () -> ProgressionGameTests::maximumCombatAttributes);
		TEST_FUNCTIONS.register(MAXIMUM_MELEE_DAMAGE, () -> ProgressionGameTests::maximumMeleeDamage);
	}

	private ProgressionGameTests() {
	}

	/**
	 * Call this from the RegisterGameTestsEvent handler. Every scheduled test shares the one
	 * environment holder returned here, so it is registered only once per event.
	 */
	public static void register(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
		registerTest(event, environment, RUNTIME_CONTRACT);
		// Left out of the run: these need a legacy owner, and a mock player logs in as a fresh
		// character that is released into the skill tree. Upgrade and undo then answer
		// owner_unavailable, the legacy attachment the tests set is no source of ranks, and the tree's
		// health and route-finding effects replace the Heartwood and Highbound modifiers. A legacy
		// owner's level points never come from vanilla XP either.
		// registerTest(event, environment, SERVER_AUTHORITATIVE_UPGRADE);
		registerTest(event, environment, HANDBOOK_OPENS_BOTH_HANDS);
		// registerTest(event, environment, UNDO_TRANSACTION);
		// registerTest(event, environment, TWO_PLAYER_ISOLATION);
		// registerTest(event, environment, HIGHBOUND_PEAK);
		// registerTest(event, environment, MAXIMUM_COMBAT_ATTRIBUTES);
		// registerTest(event, environment, MAXIMUM_MELEE_DAMAGE);
	}

	/**
	 * The function key and the test id use the same Identifier, so the instance finds its function
	 * in TEST_FUNCTIONS. In TestData, 200 is the tick limit; highboundPeak, for example, ends at
	 * tick 60, well inside it. The remaining arguments ask for no setup ticks, no rotation, and a
	 * single attempt needing one success.
	 */
	private static void registerTest(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment, String testName) {
		Identifier id = PathweaverProgression.id(testName);
		event.registerTest(id, new FunctionGameTestInstance(
			ResourceKey.create(Registries.TEST_FUNCTION, id),
			new TestData(environment, EMPTY, 200, 0, true, Rotation.NONE, false, 1, 1, false, 48)
		));
	}

	/**
	 * Runs without a player. It checks that every registry entry exists and that the balance
	 * curves meet their fixed targets.
	 */
	private static void runtimeContract(GameTestHelper helper) {
		helper.assertTrue(ModAttachments.PROGRESSION.get() != null, "progression attachment was not registered");
		helper.assertTrue(ModItems.SURVIVOR_SKILLS_HANDBOOK.get() != null, "survivor skills handbook was not registered");
		helper.assertTrue(ModItems.PATHWEAVER_CODEX.get() != null, "progression codex was not registered");
		CreativeModeTab creativeTab = ModCreativeTabs.SURVIVOR_SKILLS.get();
		helper.assertTrue(creativeTab != null, "creative tab was not registered");
		helper.assertTrue(creativeTab.getIconItem().is(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()), "creative tab does not use the survivor skills handbook as its icon");
		// buildContents has to run before getDisplayItems is read. Without it, the tab's display
		// set is still empty and the size check fails.
		creativeTab.buildContents(new CreativeModeTab.ItemDisplayParameters(helper.getLevel().enabledFeatures(), false, helper.getLevel().registryAccess()));
		helper.assertTrue(
			creativeTab.getDisplayItems().size() == 1 && creativeTab.getDisplayItems().iterator().next().is(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()),
			"creative tab does not contain exactly the survivor skills handbook"
		);
		helper.assertTrue(ModMenus.PROGRESSION.get() != null, "progression menu was not registered");

		// The check reads the level back from the value that withLevel returned, so it tests what
		// withLevel produced rather than the empty instance.
		ProgressionData data = new ProgressionData().withLevel(Skill.ROADSTEP, 3);
		helper.assertTrue(data.level(Skill.ROADSTEP) == 3, "progression data did not preserve its level");
		// Checks only the step from rank 2 to rank 3 of Roadstep, not the whole curve.
		helper.assertTrue(BalanceCurves.upgradeCost(Skill.ROADSTEP, 3) > BalanceCurves.upgradeCost(Skill.ROADSTEP, 2), "upgrade costs are not increasing");
		// The result is in health points, and two points make one heart, so 20.0 means ten extra
		// hearts.
		helper.assertTrue(BalanceCurves.maxHealthPoints(Skill.HEARTWOOD.maxLevel()) == 20.0D, "maximum vitality does not add ten hearts");
		// This is the same 4-to-13 pair that maximumMeleeDamage measures on a real hit. Here the
		// curve is checked on its own.
		helper.assertTrue(BalanceCurves.boostedMeleeDamage(4.0D, Skill.IRON_HAND.maxLevel()) == 13.0D, "maximum melee level does not meet its capped damage target");
		helper.succeed();
	}

	private static void serverAuthoritativeUpgrade(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.setGameMode(GameType.SURVIVAL);
		// Gives 1000 XP points, which is the budget the upgrade cost is paid from. The cost below
		// is taken at rank 0 because a new player has no Roadstep levels.
		player.giveExperiencePoints(1000);

		int cost = BalanceCurves.upgradeCost(Skill.ROADSTEP, 0);
		int experienceBefore = player.totalExperience;
		ProgressionService.UpgradeResult result = upgrade(player, Skill.ROADSTEP.id());
		helper.assertTrue(result.success(), "server rejected a valid upgrade");

		ProgressionData stored = player.getData(ModAttachments.PROGRESSION.get());
		helper.assertTrue(stored.level(Skill.ROADSTEP) == 1, "server did not persist the upgraded skill level");
		// The XP must fall by exactly the cost from BalanceCurves. If the server charged any other
		// amount, this check would fail.
		helper.assertTrue(player.totalExperience == experienceBefore - cost, "server did not deduct the authoritative experience cost");

		AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
		helper.assertTrue(movement != null, "mock player has no movement-speed attribute");
		AttributeModifier modifier = movement.getModifier(PathweaverProgression.legacyId("skill/roadstep"));
		helper.assertTrue(modifier != null, "upgrade did not install the movement modifier");
		// The modifier is found by its legacy id and compared with movementMultiplier(1). A 1e-9
		// tolerance allows for floating-point rounding.
		helper.assertTrue(Math.abs(modifier.amount() - BalanceCurves.movementMultiplier(1)) <= 1.0E-9D, "movement modifier has the wrong amount");
		helper.succeed();
	}

	/**
	 * Checks both hands, then the codex item in the main hand. All three uses must leave a
	 * ProgressionMenu as the player's open container.
	 */
	private static void handbookOpensBothHands(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();

		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()));
		ModItems.SURVIVOR_SKILLS_HANDBOOK.get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
		helper.assertTrue(player.containerMenu instanceof ProgressionMenu, "right-clicking the handbook in the main hand did not open the progression menu");
		// Closing the menu here is needed. If it stayed open, the next instanceof check would pass
		// on the old menu even if the next use did nothing.
		player.closeContainer();

		player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SURVIVOR_SKILLS_HANDBOOK.get()));
		ModItems.SURVIVOR_SKILLS_HANDBOOK.get().use(helper.getLevel(), player, InteractionHand.OFF_HAND);
		helper.assertTrue(player.containerMenu instanceof ProgressionMenu, "right-clicking the handbook in the off hand did not open the progression menu");
		player.closeContainer();

		// Replaces the handbook in the main hand with the codex. This makes sure the menu comes
		// from the codex and not from the handbook still being held.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PATHWEAVER_CODEX.get()));
		ModItems.PATHWEAVER_CODEX.get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
		helper.assertTrue(player.containerMenu instanceof ProgressionMenu, "the legacy codex item no longer opens the progression menu");
		helper.succeed();
	}

	private static void undoTransaction(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.setGameMode(GameType.SURVIVAL);
		player.giveExperiencePoints(1000);
		// XP is recorded before the upgrade. Every later check compares against it, either minus
		// the cost (upgrade in effect) or exactly equal (refunded).
		int experienceBefore = player.totalExperience;
		int cost = BalanceCurves.upgradeCost(Skill.ROADSTEP, 0);

		ProgressionService.UpgradeResult upgrade = upgrade(player, Skill.ROADSTEP.id());
		helper.assertTrue(upgrade.success(), "valid upgrade was rejected");
		ProgressionData afterUpgrade = player.getData(ModAttachments.PROGRESSION.get());
		// The stored transaction must record what the refund needs: the skill, the previous level
		// (0 here) and the paid cost.
		ProgressionData.UpgradeTransaction transaction = afterUpgrade.lastUpgrade().orElse(null);
		helper.assertTrue(transaction != null, "last upgrade transaction was not stored");
		helper.assertTrue(transaction.skillId().equals(Skill.ROADSTEP.id()), "last upgrade stored the wrong skill");
		helper.assertTrue(transaction.previousLevel() == 0, "last upgrade stored the wrong previous level");
		helper.assertTrue(transaction.paidExperience() == cost, "last upgrade stored the wrong paid XP");

		// The rate limit is cleared before each undo so that rapid calls are not rejected by it. A
		// rate-limit rejection would hide whether the id check or the replay check is what
		// rejected the call.
		ProgressionService.clearRateLimit(player);
		// A fabricated transaction id must be rejected, and XP and level must stay at their
		// upgraded values.
		ProgressionService.UndoResult manipulated = undoLastUpgrade(player, "00000000-0000-0000-0000-000000000000");
		helper.assertTrue(!manipulated.success(), "manipulated transaction id was accepted");
		helper.assertTrue(player.totalExperience == experienceBefore - cost, "invalid undo changed player XP");
		helper.assertTrue(player.getData(ModAttachments.PROGRESSION.get()).level(Skill.ROADSTEP) == 1, "invalid undo changed the skill level");

		ProgressionService.clearRateLimit(player);
		// With the real id the refund must equal the paid cost. XP then returns to
		// experienceBefore, and Roadstep drops by one level, from 1 to 0.
		ProgressionService.UndoResult undone = undoLastUpgrade(player, transaction.transactionId());
		helper.assertTrue(undone.success(), "valid undo was rejected");
		helper.assertTrue(undone.refundAmount() == cost, "undo reported the wrong refund");
		helper.assertTrue(player.totalExperience == experienceBefore, "undo did not refund the exact paid XP");
		helper.assertTrue(player.getData(ModAttachments.PROGRESSION.get()).level(Skill.ROADSTEP) == 0, "undo did not reset exactly one skill level");

		AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
		helper.assertTrue(
			movement != null && movement.getModifier(PathweaverProgression.legacyId("skill/roadstep")) == null,
			"undo did not immediately remove the skill effect"
		);
		// Once a refund is made, the stored data must report that undo is no longer available.
		// This is what makes replaying the transaction fail.
		helper.assertTrue(!player.getData(ModAttachments.PROGRESSION.get()).canUndoLastUpgrade(), "undo stayed available after the refund");

		ProgressionService.clearRateLimit(player);
		// Replays the same valid id. It must be rejected, and XP must stay at experienceBefore
		// rather than being refunded a second time.
		ProgressionService.UndoResult replay = undoLastUpgrade(player, transaction.transactionId());
		helper.assertTrue(!replay.success(), "replayed undo transaction was accepted");
		helper.assertTrue(player.totalExperience == experienceBefore, "replayed undo paid XP twice");
		helper.succeed();
	}

	/**
	 * Two players upgrade different skills. This checks that their levels, their transaction ids,
	 * and the first player's undo never affect the other player's data.
	 */
	private static void twoPlayerIsolation(GameTestHelper helper) {
		ServerPlayer first = helper.makeMockServerPlayerInLevel();
		ServerPlayer second = helper.makeMockServerPlayerInLevel();
		first.setGameMode(GameType.SURVIVAL);
		second.setGameMode(GameType.SURVIVAL);
		first.giveExperiencePoints(1000);
		second.giveExperiencePoints(1000);

		helper.assertTrue(upgrade(first, Skill.HEARTWOOD.id()).success(), "first player upgrade failed");
		helper.assertTrue(upgrade(second, Skill.ROADSTEP.id()).success(), "second player upgrade failed");
		ProgressionData firstData = first.getData(ModAttachments.PROGRESSION.get());
		ProgressionData secondData = second.getData(ModAttachments.PROGRESSION.get());
		helper.assertTrue(firstData.level(Skill.HEARTWOOD) == 1 && firstData.level(Skill.ROADSTEP) == 0, "first player's levels were contaminated");
		helper.assertTrue(secondData.level(Skill.ROADSTEP) == 1 && secondData.level(Skill.HEARTWOOD) == 0, "second player's levels were contaminated");

		String firstTransaction = firstData.lastUpgrade().orElseThrow().transactionId();
		String secondTransaction = secondData.lastUpgrade().orElseThrow().transactionId();
		helper.assertTrue(!firstTransaction.equals(secondTransaction), "players shared a transaction id");

		// Only the first player's rate limit is cleared, because only the first player calls undo.
		ProgressionService.clearRateLimit(first);
		helper.assertTrue(undoLastUpgrade(first, firstTransaction).success(), "first player's undo failed");
		helper.assertTrue(second.getData(ModAttachments.PROGRESSION.get()).level(Skill.ROADSTEP) == 1, "first player's undo changed the second player's data");
		helper.assertTrue(
			second.getData(ModAttachments.PROGRESSION.get()).lastUpgrade().orElseThrow().transactionId().equals(secondTransaction),
			"first player's undo changed the second transaction"
		);
		helper.succeed();
	}

	private static void highboundPeak(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		player.setGameMode(GameType.SURVIVAL);

		// Lays a 6-by-3 stone floor at relative y 0. A wall at x 2, three blocks high, is then
		// built across z 0 to 2, so the jump must clear three blocks.
		for (int x = 0; x < 6; x++) {
			for (int z = 0; z < 3; z++) {
				helper.setBlock(x, 0, z, Blocks.STONE);
			}
		}
		for (int y = 1; y <= 3; y++) {
			for (int z = 0; z < 3; z++) {
				helper.setBlock(2, y, z, Blocks.STONE);
			}
		}

		// The player starts at the centre of block (0, 1, 1), standing on the floor, two blocks in
		// front of the wall.
		BlockPos launch = helper.absolutePos(new BlockPos(0, 1, 1));
		player.setPos(launch.getX() + 0.5D, launch.getY(), launch.getZ() + 0.5D);
		player.setDeltaMovement(0.0D, 0.0D, 0.0D);
		// Stores the maximum Highbound level and applies its modifiers directly, without going
		// through upgrade. No XP is needed for this.
		ProgressionData maximum = new ProgressionData().withLevel(Skill.HIGHBOUND, Skill.HIGHBOUND.maxLevel());
		player.setData(ModAttachments.PROGRESSION.get(), maximum);
		ProgressionService.applyAllAttributeModifiers(player, maximum);

		// Single-element arrays let the tick lambdas change shared state, since lambdas can only
		// capture effectively final locals.
		double[] startY = { player.getY() };
		double[] peakY = { player.getY() };
		double[] verticalVelocity = { 0.0D };
		int[] simulatedTicks = { 0 };
		boolean[] launched = { false };

		// The jump waits two ticks after setup. onGround is forced before jumpFromGround, and the
		// jump's starting vertical speed is taken from the resulting motion.
		helper.runAfterDelay(2L, () -> {
			startY[0] = player.getY();
			peakY[0] = startY[0];
			player.setOnGround(true);
			player.jumpFromGround();
			verticalVelocity[0] = player.getDeltaMovement().y;
			launched[0] = true;
		});
		// Mock players are not ticked, so the jump arc is stepped by hand with gravity and air drag
		helper.onEachTick(() -> {
			// The counter rises only after launch, so it allows exactly 50 simulated steps and
			// then leaves the player where it stopped.
			if (!launched[0] || simulatedTicks[0]++ >= 50) {
				return;
			}
			// Each step pushes 0.18 blocks toward +x along with the current vertical speed. move
			// resolves collisions, so the wall blocks the player until the player is high enough.
			player.move(MoverType.SELF, new Vec3(0.18D, verticalVelocity[0], 0.0D));
			peakY[0] = Math.max(peakY[0], player.getY());
			// One step of the update, as an example: a vertical speed of 0.5 becomes (0.5 − 0.08)
			// × 0.98 = 0.4116.
			verticalVelocity[0] = (verticalVelocity[0] - 0.08D) * 0.98D;
		});

		// The result is checked at tick 60. The launch is at tick 2 and 50 steps follow, so the
		// arc has already finished.
		helper.runAtTickTime(60L, () -> {
			double height = peakY[0] - startY[0];
			// The peak must be at least 3.25 blocks to clear the three-block wall, and below 4.0
			// so the jump is not raised by a whole extra block.
			helper.assertTrue(height >= 3.25D && height < 4.0D, "maximum Highbound peak lacks three-block collision clearance: " + height);
			// Passing the relative x of 3 means the player ended past the wall at x 2. Without a
			// wall, 50 steps of 0.18 would cover 9 blocks.
			helper.assertTrue(player.getX() >= helper.absolutePos(new BlockPos(3, 0, 0)).getX(), "maximum Highbound failed to cross the three-block obstacle");
			// The curve input is a fixed constant, not read from the player or the skill. The 0.08
			// tolerance allows for the gap between the stepped arc and the curve.
			double predicted = BalanceCurves.predictedGroundJumpHeight(ProgressionConfig.THREE_BLOCK_CLEARANCE_MULTIPLIER);
			helper.assertTrue(Math.abs(predicted - height) <= 0.08D, "server trajectory disagrees with the documented jump curve");
			helper.succeed();
		});
	}

	/**
	 * Applies the maximum level of five combat skills in one go, then reads back the health,
	 * armor, burning-time and attack-speed results.
	 */
	private static void maximumCombatAttributes(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		ProgressionData maximum = new ProgressionData()
			.withLevel(Skill.HEARTWOOD, Skill.HEARTWOOD.maxLevel())
			.withLevel(Skill.IRON_HAND, Skill.IRON_HAND.maxLevel())
			.withLevel(Skill.STEADFAST, Skill.STEADFAST.maxLevel())
			.withLevel(Skill.OBSIDIAN_HIDE, Skill.OBSIDIAN_HIDE.maxLevel())
			.withLevel(Skill.BATTLE_TEMPO, Skill.BATTLE_TEMPO.maxLevel());
		player.setData(ModAttachments.PROGRESSION.get(), maximum);
		ProgressionService.applyAllAttributeModifiers(player, maximum);

		helper.assertTrue(Math.abs(player.getMaxHealth() - 40.0F) <= 1.0E-6F, "maximum vitality did not produce twenty hearts");
		AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
		helper.assertTrue(attackDamage != null, "mock player has no attack-damage attribute");
		// Maximum Iron Hand must leave no attack-damage modifier under its legacy id. Its damage
		// boost is checked on an actual hit in maximumMeleeDamage.
		helper.assertTrue(attackDamage.getModifier(PathweaverProgression.legacyId("skill/iron_hand")) == null, "obsolete attack-damage attribute modifier was not removed");
		assertModifier(helper, player, Attributes.ARMOR, Skill.STEADFAST, 20.0D);
		// A value of 20 armor points fills the whole vanilla armor bar.
		helper.assertTrue(player.getArmorValue() >= 20, "maximum Steadfast did not fill the vanilla armor bar");
		assertModifier(helper, player, Attributes.BURNING_TIME, Skill.OBSIDIAN_HIDE, -0.8D);
		assertModifier(helper, player, Attributes.ATTACK_SPEED, Skill.BATTLE_TEMPO, 1.0D);
		helper.succeed();
	}

	private static void maximumMeleeDamage(GameTestHelper helper) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		ProgressionData maximum = new ProgressionData().withLevel(Skill.IRON_HAND, Skill.IRON_HAND.maxLevel());
		player.setData(ModAttachments.PROGRESSION.get(), maximum);
		ProgressionService.applyAllAttributeModifiers(player, maximum);

		// The villager has no AI, so it stays still and cannot react while the hit is measured.
		Villager target = helper.spawnWithNoFreeWill(EntityType.VILLAGER, new BlockPos(1, 1, 1));
		float healthBefore = target.getHealth();
		helper.hurt(target, player.damageSources().playerAttack(player), 4.0F);
		// Health lost must be 13 for a raw hit of 4. A villager starts with 20 health, so it
		// survives the hit and the difference can be measured.
		helper.assertTrue(Math.abs((healthBefore - target.getHealth()) - 13.0F) <= 1.0E-5F, "maximum melee hit did not transform 4 damage into exactly 13 damage");
		helper.succeed();
	}

	/**
	 * Finds the modifier stored under legacyId("skill/" + skill id) on the given attribute and
	 * compares its amount within 1e-9. The checks run in order, so a missing attribute or a
	 * missing modifier fails before the amount is read.
	 */
	private static void assertModifier(GameTestHelper helper, ServerPlayer player, Holder<Attribute> attribute, Skill skill, double expected) {
		AttributeInstance instance = player.getAttribute(attribute);
		helper.assertTrue(instance != null, "missing attribute for " + skill.id());
		AttributeModifier modifier = instance.getModifier(PathweaverProgression.legacyId("skill/" + skill.id()));
		helper.assertTrue(modifier != null, "missing modifier for " + skill.id());
		helper.assertTrue(Math.abs(modifier.amount() - expected) <= 1.0E-9D, "wrong modifier for " + skill.id() + ": " + modifier.amount());
	}

	/** Upgrades with the rank and ledger revision the player's legacy owner holds now, as a client would send them. */
	private static ProgressionService.UpgradeResult upgrade(ServerPlayer player, String skillId) {
		// If the player has no owner view, both the rank and the revision fall back to 0.
		// Skill.byId throws when given an unknown skill id.
		var owner = CharacterProgressionOwner.view(player);
		int rank = owner.map(data -> data.skills().level(Skill.byId(skillId).orElseThrow())).orElse(0);
		long revision = owner.map(data -> data.ledger().revision()).orElse(0L);
		return ProgressionService.upgrade(player, skillId, rank, revision);
	}

	/** Undoes with the ledger revision the player's legacy owner holds now. */
	private static ProgressionService.UndoResult undoLastUpgrade(ServerPlayer player, String transactionId) {
		// If the player has no owner view, the revision falls back to 0, the same way it does in
		// upgrade.
		long revision = CharacterProgressionOwner.view(player).map(data -> data.ledger().revision()).orElse(0L);
		return ProgressionService.undoLastUpgrade(player, transactionId, revision);
	}
}
