/*
 * Decides whether a loot pool entry should be wrapped to give a multiplied yield. This applies
 * only to the ANTRIEB knowledge magazine, rolled under a supported tag, with a player as the loot
 * entity. The player's state is captured in a Frame before the multiplier is worked out.
 * Frame.current is passed into that calculation and checked again afterwards, so the wrapper is
 * used only if nothing about the player changed in between.
 */
package com.ixnovik.survival.vehicleloot;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModItems;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class VehicleMagazineLootService {
	private VehicleMagazineLootService() {}

	public static LootPoolEntry entry(TagKey<Item> tag, Holder<Item> item, LootContext context, LootPoolEntry child) {
		if (!VehicleMagazineLootRules.supportedTag(tag.location().toString()) || item.value() != ModItems.KNOWLEDGE_MAGAZINES.get(KnowledgeSeries.ANTRIEB).get()
				|| !(context.getOptional(LootContextParams.THIS_ENTITY) instanceof ServerPlayer player)) return child;
		ServerLevel level = context.getLevel();
		// Any failed precondition returns the child unchanged, so the entry is never dropped.
		if (!level.getServer().isSameThread() || !eligible(player, level)) return child;
		Frame frame = new Frame(player, level);
		// The rank snapshot is passed as a supplier, so it is fetched only if the calculation asks
		// for it; an absent snapshot arrives as null.
		int multiplier = VehicleMagazineLootRead.multiplier(()
				-> CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID()).orElse(null),
				frame::current, frame.knowledge.points(KnowledgeSeries.ANTRIEB));
		return multiplier <= 1 || !frame.current() ? child : new VehicleMagazineLootEntry(child, multiplier);
	}

	/**
	 * The player list must map the UUID to this exact object, which rejects any other instance
	 * carrying the same UUID.
	 */
	private static boolean eligible(ServerPlayer subject, ServerLevel source) { return subject.level() == source && subject.connection != null && !subject.hasDisconnected() && source.getServer().getPlayerList().getPlayer(subject.getUUID()) == subject && subject.isAlive() && !subject.isRemoved() && !subject.isSpectator(); }

	private static final class Frame {
		final ServerPlayer player; final ServerLevel level; final Object connection; final KnowledgeData knowledge; final Vec3 position; final int tick; final boolean creative;
		Frame(ServerPlayer player, ServerLevel level) { this.player = player; this.level = level; connection = player.connection; position = player.position(); tick = player.tickCount; creative = player.getAbilities().instabuild; knowledge = KnowledgeService.data(player); }
		/**
		 * Connection and knowledge attachment are compared by identity, and tick count, position
		 * and creative flag must be unchanged. Any tick, movement, mode switch, new connection or
		 * replaced knowledge object therefore invalidates the frame.
		 */
		boolean current() { return level.getServer().isSameThread() && eligible(player, level) && player.connection == connection && player.tickCount == tick && player.position().equals(position) && player.getAbilities().instabuild == creative && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == knowledge; }
	}
}
