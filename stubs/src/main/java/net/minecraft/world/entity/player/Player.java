// Stand-in for Minecraft's Player: inventory-backed hands, experience, food, abilities, stats and menus.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final Map<Identifier, Integer> stats = new HashMap<>();
    private final RandomSource random = RandomSource.create();

    protected Player(Level level, UUID id, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = id;
        this.name = name;
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0D);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1D);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    // ----- game mode -----

    /** The player's game mode; the server player keeps it in its ServerPlayerGameMode. */
    protected GameType gameMode() {
        // Fixed at survival unless a subclass overrides it, so isSpectator and isCreative both
        // give false on a plain stub player.
        return GameType.SURVIVAL;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    // ----- hands -----

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getOffhand();
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    // ----- experience -----

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** Posts PlayerXpEvent.XpChange, then adds (or removes) the possibly changed amount. */
    public void giveExperiencePoints(int amount) {
        PlayerXpEvent.XpChange event = NeoForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(this, amount));
        if (event.isCanceled()) {
            return;
        }
        amount = event.getAmount();
        totalExperience = (int) Math.clamp((long) totalExperience + amount, 0L, Integer.MAX_VALUE);
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        while (experienceProgress < 0.0F) {
            float points = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + points / getXpNeededForNextLevel();
            } else {
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    // ----- chat, stats, menus -----

    public void sendSystemMessage(Component message) {
    }

    public void awardStat(Identifier stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Identifier stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /**
     * Plays nothing in this stub, whereas the game plays the sound at the player's position.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    // ----- saving -----

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        foodData.setFoodLevel(input.getIntOr("foodLevel", 20));
        foodData.setSaturation(input.getFloatOr("foodSaturationLevel", 5.0F));
        inventory.clearContent();
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        input.child("Inventory").ifPresent(saved -> {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                final int index = slot;
                saved.child("slot" + slot).ifPresent(one -> {
                    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(one.getStringOr("id", "minecraft:air")));
                    if (item != null) {
                        ItemStack stack = new ItemStack(item, one.getIntOr("count", 1));
                        stack.setDamageValue(one.getIntOr("damage", 0));
                        inventory.setItem(index, stack);
                    }
                });
            }
        });
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putFloat("XpP", experienceProgress);
        output.putInt("foodLevel", foodData.getFoodLevel());
        output.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        // Each non-empty stack is saved only as id, count and damage, in a child named after its
        // slot; the game saves the inventory as a list of full stacks with their slot, so any
        // other component is lost here.
        ValueOutput saved = output.child("Inventory");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                ValueOutput one = saved.child("slot" + slot);
                one.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                one.putInt("count", stack.getCount());
                one.putInt("damage", stack.getDamageValue());
            }
        }
    }
}
