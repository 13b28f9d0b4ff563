// Stand-in for Minecraft's LivingEntity: attributes, health, damage and death events, hands, item use.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Every living entity gets every attribute from Attributes at its default base value, unlike
 * Minecraft, where each entity type brings its own attribute set and base values, so getAttribute
 * there can give null for an attribute the type lacks.
 */
public abstract class LivingEntity extends Entity {
    /** Swing progress of the arm; only its tick counter is read (through an accessor mixin). */
    public static class SwingState {
        int ticks;
        InteractionHand hand = InteractionHand.MAIN_HAND;
    }

    /** Which hand swings and with what animation; recorded by the client render state. */
    public record SwingDescription(InteractionHand hand, SwingAnimation animation, int duration) {
    }

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private float health;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private final SwingState swingState = new SwingState();
    /**
     * Nothing in this stub sets fallFlying, sleeping or onClimbable, so their getters always give
     * false; in Minecraft they follow the elytra flag, the sleeping position and the block at the
     * entity's feet.
     */
    private boolean fallFlying;
    private boolean sleeping;
    private boolean onClimbable;
    private boolean noAi;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Holder<Attribute> attribute : Attributes.all()) {
            attributes.put(attribute, new AttributeInstance(attribute, this::onAttributeUpdated));
        }
        this.health = getMaxHealth();
    }

    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && health > getMaxHealth()) {
            health = getMaxHealth();
        }
    }

    // ----- attributes -----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    // ----- health -----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isBaby() {
        return false;
    }

    /**
     * The damage source is ignored here, unlike Minecraft, which also weighs the invulnerable flag
     * and the kind of source.
     */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || dead;
    }

    /** Deals damage on the server: posts LivingIncomingDamageEvent, lowers health, dies at zero. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) {
            return false;
        }
        float damage = event.getAmount();
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            if (attacker instanceof Player player) {
                lastHurtByPlayer = player;
            }
        }
        hurtTime = 10;
        if (damage <= 0.0F) {
            return false;
        }
        // Health drops by the event's amount with no armour, effects, absorption, shield or hurt
        // cooldown, and death follows without a totem check, unlike Minecraft.
        setHealth(getHealth() - damage);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Posts LivingDeathEvent; unless cancelled the entity is dead and is removed 20 ticks later. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0.0F) {
                health = 0.1F;
            }
            return;
        }
        dead = true;
        health = 0.0F;
    }

    public LivingEntity getKillCredit() {
        return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob;
    }

    /** Posts LivingFallEvent and applies fall damage from what the event leaves. */
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, damageMultiplier));
        if (event.isCanceled()) {
            return false;
        }
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        double scaled = (event.getDistance() - safe) * event.getDamageMultiplier()
                * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER);
        int damage = (int) Math.ceil(scaled);
        if (damage > 0 && level() instanceof ServerLevel server) {
            hurtServer(server, source, damage);
            return true;
        }
        return false;
    }

    @Override
    protected void checkFallDamage(double fallen) {
        if (level() instanceof ServerLevel) {
            causeFallDamage(fallen, 1.0F, damageSources().fall());
        }
    }

    /** How well the looking entity sees this one (1 = fully); posts LivingVisibilityEvent. */
    public double getVisibilityPercent(Entity lookingEntity) {
        // Only crouching lowers visibility here, while Minecraft also lowers it for invisibility
        // and for a matching mob head.
        double visibility = isCrouching() ? 0.8D : 1.0D;
        LivingEvent.LivingVisibilityEvent event = NeoForge.EVENT_BUS.post(
                new LivingEvent.LivingVisibilityEvent(this, lookingEntity, visibility));
        return Math.max(0.0D, event.getVisibilityModifier());
    }

    // ----- movement -----

    protected float getJumpPower() {
        // Only the attribute counts here, while Minecraft also scales it by the block's jump
        // factor and adds Jump Boost.
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power > 1.0E-5F) {
            setDeltaMovement(getDeltaMovement().x(), Math.max(power, getDeltaMovement().y()), getDeltaMovement().z());
            setOnGround(false);
        }
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean onClimbable() {
        return onClimbable;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // ----- hands and item use -----

    public ItemStack getItemInHand(InteractionHand hand) {
        return handItems[hand.ordinal()];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        handItems[hand.ordinal()] = stack == null ? ItemStack.EMPTY : stack;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) {
            return;
        }
        // No NeoForge LivingEntityUseItemEvent is posted for start, tick or finish, so listeners
        // cannot change or cancel the use.
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    /** Finishes the item in use (eating, drinking); a mixin target. */
    protected void completeUsingItem() {
        if (useItem.isEmpty() || !isUsingItem()) {
            return;
        }
        InteractionHand hand = usedHand;
        if (getItemInHand(hand) != useItem) {
            releaseUsingItem();
            return;
        }
        ItemStack result = useItem.finishUsingItem(level(), this);
        if (result != useItem) {
            setItemInHand(hand, result);
        }
        stopUsingItem();
    }

    protected void updateUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        if (--useItemRemaining <= 0) {
            useItemRemaining = 0;
            completeUsingItem();
        }
    }

    @Override
    public void tick() {
        super.tick();
        updateUsingItem();
        if (swingState.ticks > 0) {
            swingState.ticks--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying() && !isRemoved()) {
            if (++deathTime >= 20 && !(this instanceof Player)) {
                remove(RemovalReason.KILLED);
            }
        }
    }

    // ----- saving -----

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.child("attributes").ifPresent(saved -> {
            for (Map.Entry<Holder<Attribute>, AttributeInstance> entry : attributes.entrySet()) {
                String key = entry.getValue().getAttribute().value().getDescriptionId();
                saved.child(key).ifPresent(one -> readAttribute(entry.getValue(), one));
            }
        });
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", health);
        ValueOutput saved = output.child("attributes");
        // Attributes are stored as children named by description id, which is this stub's own
        // layout, while Minecraft saves a list keyed by attribute id.
        for (AttributeInstance instance : attributes.values()) {
            writeAttribute(instance, saved.child(instance.getAttribute().value().getDescriptionId()));
        }
    }

    private static void writeAttribute(AttributeInstance instance, ValueOutput out) {
        out.putDouble("base", instance.getBaseValue());
        int i = 0;
        for (AttributeModifier m : instance.savedModifiers()) {
            ValueOutput one = out.child("modifier" + i++);
            one.putString("id", m.id().toString());
            one.putDouble("amount", m.amount());
            one.putString("operation", m.operation().name());
        }
        out.putInt("modifiers", i);
    }

    private static void readAttribute(AttributeInstance instance, ValueInput in) {
        instance.setBaseValue(in.getDoubleOr("base", instance.getBaseValue()));
        int count = in.getIntOr("modifiers", 0);
        for (int i = 0; i < count; i++) {
            in.child("modifier" + i).ifPresent(one -> {
                Identifier id = Identifier.parse(one.getStringOr("id", "minecraft:unknown"));
                instance.removeModifier(id);
                instance.addPermanentModifier(new AttributeModifier(id, one.getDoubleOr("amount", 0.0D),
                        AttributeModifier.Operation.valueOf(one.getStringOr("operation", "ADD_VALUE"))));
            });
        }
    }
}
