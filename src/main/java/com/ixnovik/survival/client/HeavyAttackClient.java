/*
 * Runs heavy attacks on the client. It intercepts use-key interactions, decides whether to cancel
 * the vanilla action and send a HeavyAttackRequestPayload, and animates windup, impact and
 * recovery from the server's feedback payloads. accept records one Animation per actor in
 * OBSERVED_ANIMATIONS and mirrors the local player's entry in the animation field. tick advances
 * and expires these entries, while the first-person, third-person and camera hooks only read them.
 * Mouse and keyboard listeners feed use-key edges into HeavyUseHold, whose decision gates repeat
 * requests. install must run before any of this reacts, and clear resets the shared state whenever
 * the level disappears.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.combat.HeavyAttackProfile;
import com.ixnovik.survival.combat.HeavyAttackRules;
import com.ixnovik.survival.combat.HeavyMiningRules;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.ixvenia.dtccore.client.ClientBrawlingAttackController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.lwjgl.glfw.GLFW;

public final class HeavyAttackClient {
    private static final Set<Identifier> HANDHELD_LANCES = Set.of();
    /**
     * Keyed by entity id and covers every actor, including the local player. An entry leaves on a
     * CANCEL payload, when its elapsed ticks reach its total, or on clear.
     */
    private static final Map<Integer, Animation> OBSERVED_ANIMATIONS = new HashMap<>();
    /**
     * Always the same object as the local player's entry in OBSERVED_ANIMATIONS, so identity
     * checks against it decide when it must be nulled alongside a removal.
     */
    private static Animation animation;
    /**
     * Counts down once per client tick; while it is positive, every attack and use interaction is
     * canceled. A windup of 8 and a recovery of 12 lock input for 20 ticks.
     */
    private static int inputLockTicks;
    private static final HeavyUseHold USE_HOLD = new HeavyUseHold();
    /**
     * Captured in the mouse Pre listener so the Post listener can compare the use key's state
     * before and after the click.
     */
    private static boolean useDownBeforeMouse;
    /**
     * Plays the role of useDownBeforeMouse for the keyboard, which has no Pre hook; it is
     * refreshed every tick and after each edge.
     */
    private static boolean lastKnownUseDown;
    /**
     * These three counters only ever increase, so a consumer of feedbackState can spot new windup,
     * impact or cancel events by comparing counts between reads.
     */
    private static long localWindupSequence;
    private static long localImpactSequence;
    private static long localCancelSequence;
    private static HeavyAttackFeedbackPayload.Phase localFeedbackPhase = HeavyAttackFeedbackPayload.Phase.CANCEL;
    private static HeavyAttackProfile.Style localFeedbackStyle = HeavyAttackProfile.Style.BALANCED;
    private static HeavyAttackFeedbackPayload.Impact localFeedbackImpact = HeavyAttackFeedbackPayload.Impact.NONE;
    /**
     * Decided on the first use event of a press and reused for the rest of that press, so a press
     * either targets a managed block throughout or not at all.
     */
    private static boolean blockOnlyPress;

    private HeavyAttackClient() {
    }

    /**
     * input and the mouse Pre snapshot run at HIGHEST so they cancel or record before other
     * listeners act; the Post and key listeners run at LOWEST so they read the key state after
     * other handlers have run.
     */
    public static void install(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, HeavyAttackClient::input);
        bus.addListener(EventPriority.HIGHEST, HeavyAttackClient::useMousePre);
        bus.addListener(EventPriority.LOWEST, HeavyAttackClient::useMousePost);
        bus.addListener(EventPriority.LOWEST, HeavyAttackClient::useKeyInput);
        bus.addListener(HeavyAttackClient::tick);
        bus.addListener(HeavyAttackClient::renderPlayer);
        bus.addListener(HeavyAttackClient::cameraAngles);
    }

    /**
     * A CANCEL payload needs no level and only drops state. A WINDUP payload always replaces the
     * actor's animation with a fresh one. Any other phase is treated as an impact on the existing
     * animation, or on one built for it.
     */
    public static void accept(HeavyAttackFeedbackPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean local = minecraft.player != null && minecraft.player.getId() == payload.actorId();
        if (payload.phase() == HeavyAttackFeedbackPayload.Phase.CANCEL) {
            // remove returns the dropped entry, so the local animation is nulled only when that
            // exact object was removed.
            if (OBSERVED_ANIMATIONS.remove(payload.actorId()) == animation) {
                animation = null;
            }
            if (local) {
                localCancelSequence++;
                rememberLocalFeedback(payload);
            }
            return;
        }

        if (minecraft.level == null) {
            return;
        }
        if (payload.phase() == HeavyAttackFeedbackPayload.Phase.WINDUP) {
            ItemStack stack = animationItem(minecraft, payload.actorId(), local);
            Animation next = new Animation(payload.style(), payload.windupTicks(), payload.recoveryTicks(), stack);
            OBSERVED_ANIMATIONS.put(payload.actorId(), next);
            if (local) {
                // A fist windup also stops any brawling attack in progress, matching the same call
                // on the request path in input.
                if (payload.style() == HeavyAttackProfile.Style.FIST) {
                    ClientBrawlingAttackController.cancelForHeavyAttack();
                }
                animation = next;
                localWindupSequence++;
                rememberLocalFeedback(payload);
                // The lock spans the whole swing; max keeps a longer lock that is already running.
                inputLockTicks = Math.max(inputLockTicks, payload.windupTicks() + payload.recoveryTicks());
            }
            return;
        }

        Animation current = OBSERVED_ANIMATIONS.get(payload.actorId());
        // An impact with no tracked windup, or with a different style, gets a new animation that
        // starts at the end of its windup, so only recovery plays.
        if (current == null || current.style != payload.style()) {
            ItemStack stack = animationItem(minecraft, payload.actorId(), local);
            current = new Animation(payload.style(), payload.windupTicks(), payload.recoveryTicks(), stack);
            current.elapsedTicks = payload.windupTicks();
            OBSERVED_ANIMATIONS.put(payload.actorId(), current);
        }
        // Forces the recovery segment to begin: with a windup of 8, an elapsed count of 5 jumps to
        // 8. A count already past windup is kept.
        current.elapsedTicks = Math.max(current.elapsedTicks, current.windupTicks);
        current.impact = payload.impact();
        // Five ticks of impact pulse drive the camera kick in cameraAngles.
        current.impactPulseTicks = 5;
        if (local) {
            animation = current;
            localImpactSequence++;
            rememberLocalFeedback(payload);
            // After an impact, the lock lasts at least the recovery length counted from now.
            inputLockTicks = Math.max(inputLockTicks, current.recoveryTicks);
        }
    }

    /**
     * The stack is copied at windup so that later changes to the held stack do not alter the item
     * that hasFirstPersonPose compares against. An actor that is missing or not a LivingEntity
     * yields EMPTY.
     */
    private static ItemStack animationItem(Minecraft minecraft, int actorId, boolean local) {
        if (local) {
            return minecraft.player.getMainHandItem().copy();
        }
        return minecraft.level.getEntity(actorId) instanceof LivingEntity living
                ? living.getMainHandItem().copy()
                : ItemStack.EMPTY;
    }

    /**
     * Reports -1 elapsed ticks and 0 pulse when there is no local animation.
     */
    public static FeedbackState feedbackState() {
        Animation current = animation;
        return new FeedbackState(
                localWindupSequence,
                localImpactSequence,
                localCancelSequence,
                localFeedbackPhase,
                localFeedbackStyle,
                localFeedbackImpact,
                current != null,
                current == null ? -1 : current.elapsedTicks,
                current == null ? 0 : current.impactPulseTicks
        );
    }

    private static void rememberLocalFeedback(HeavyAttackFeedbackPayload payload) {
        localFeedbackPhase = payload.phase();
        localFeedbackStyle = payload.style();
        localFeedbackImpact = payload.impact();
    }

    /**
     * Leaves the sequence counters and the last feedback phase, style and impact untouched, so
     * counts keep rising across worlds.
     */
    public static void clear() {
        animation = null;
        inputLockTicks = 0;
        OBSERVED_ANIMATIONS.clear();
        USE_HOLD.reset();
        blockOnlyPress = false;
    }

    /**
     * The hold tracker is updated before the lock check, so press detection stays consistent even
     * while input is locked.
     */
    private static void input(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        HeavyUseHold.Decision useDecision = HeavyUseHold.Decision.PASS;
        boolean newUsePress = false;
        if (event.isUseItem() && event.getHand() == InteractionHand.MAIN_HAND
                && minecraft.player != null) {
            newUsePress = USE_HOLD.newPress();
            if (newUsePress) {
                blockOnlyPress = false;
            }
            useDecision = USE_HOLD.onUse(
                    minecraft.options.toggleUse().get(), minecraft.player.getMainHandItem().isEmpty());
        }
        // While locked, attack and use are both canceled with no hand swing, whatever the item.
        if (inputLockTicks > 0 && (event.isAttack() || event.isUseItem())) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // Everything below handles only use events that occur in a world, with a connection that has
        // the request channel, no open screen, no item in use, no spectator mode and no water
        // interaction.
        if (!event.isUseItem() || minecraft.player == null || minecraft.level == null
                || minecraft.getConnection() == null
                || !NetworkRegistry.hasChannel(minecraft.getConnection(), HeavyAttackRequestPayload.TYPE.id())
                || minecraft.gui.screen() != null
                || minecraft.player.isUsingItem() || minecraft.player.isSpectator()
                || DtcSurvivalClient.waterInteractionHand(minecraft) != null) {
            return;
        }
        Optional<HeavyAttackProfile> profile = HeavyAttackRules.resolve(minecraft.player.getMainHandItem());
        if (profile.isEmpty()) {
            // Items without a heavy profile can still trigger a heavy action on a block the mining
            // rules manage.
            if (newUsePress && event.getHand() == InteractionHand.MAIN_HAND) {
                // Decided once per press: does this use target a managed block?
                blockOnlyPress = managedSecondaryTarget(minecraft);
            }
            if (!blockOnlyPress) {
                return;
            }
            // Block-only press: suppress vanilla use and request the heavy action once per press.
            event.setCanceled(true);
            event.setSwingHand(false);
            // Later use events of the same held press stay canceled but never send again, so a
            // press sends only one request.
            if (newUsePress && event.getHand() == InteractionHand.MAIN_HAND) {
                ClientPacketDistributor.sendToServer(new HeavyAttackRequestPayload());
            }
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
        // Off-hand use is canceled too but never sends. A SUPPRESS decision from the hold tracker
        // blocks repeat requests while the key is held.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && useDecision != HeavyUseHold.Decision.SUPPRESS) {
            if (profile.orElseThrow().style() == HeavyAttackProfile.Style.FIST) {
                ClientBrawlingAttackController.cancelForHeavyAttack();
            }
            ClientPacketDistributor.sendToServer(new HeavyAttackRequestPayload());
        }
    }

    private static void useMousePre(InputEvent.MouseButton.Pre event) {
        KeyMapping use = Minecraft.getInstance().options.keyUse;
        if (isUseMouse(use, event.getButton())) {
            useDownBeforeMouse = use.isDown();
        }
    }

    private static void useMousePost(InputEvent.MouseButton.Post event) {
        KeyMapping use = Minecraft.getInstance().options.keyUse;
        if (isUseMouse(use, event.getButton())) {
            // Compares the state from before vanilla handled the click with the state afterwards.
            useEdge(event.getAction(), useDownBeforeMouse);
        }
    }

    private static void useKeyInput(InputEvent.Key event) {
        InputConstants.Key useKey = Minecraft.getInstance().options.keyUse.getKey();
        boolean matches = useKey.getType() == InputConstants.Type.KEYBOARD
                && useKey.getValue() == event.getKey();
        if (matches) {
            useEdge(event.getAction(), lastKnownUseDown);
        }
    }

    private static boolean isUseMouse(KeyMapping use, int button) {
        InputConstants.Key key = use.getKey();
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    /**
     * Repeat actions are ignored; only press and release edges reach the hold tracker.
     */
    private static void useEdge(int action, boolean previousDown) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean toggle = minecraft.options.toggleUse().get();
        boolean currentDown = minecraft.options.keyUse.isDown();

        // A physical release resets the hold latch; with toggle-use, a press that
        // flips the key state is reported as a toggle.
        if (action == GLFW.GLFW_RELEASE) {
            USE_HOLD.physicalRelease(toggle);
        } else if (action == GLFW.GLFW_PRESS && toggle && previousDown != currentDown) {
            USE_HOLD.toggled(currentDown);
        }
        lastKnownUseDown = currentDown;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Losing the level wipes every animation and lock, so nothing carries over into the next
        // world.
        if (minecraft.level == null) {
            clear();
            return;
        }
        // The second argument is true only when no screen is open and the window has focus.
        USE_HOLD.observe(minecraft.options.keyUse.isDown(),
                minecraft.gui.screen() == null && minecraft.isWindowActive(),
                minecraft.options.toggleUse().get());
        lastKnownUseDown = minecraft.options.keyUse.isDown();
        if (inputLockTicks > 0) {
            inputLockTicks--;
        }
        // An explicit iterator lets finished entries be removed during the loop.
        Iterator<Map.Entry<Integer, Animation>> observed = OBSERVED_ANIMATIONS.entrySet().iterator();
        while (observed.hasNext()) {
            Animation current = observed.next().getValue();
            current.elapsedTicks++;
            if (current.impactPulseTicks > 0) {
                current.impactPulseTicks--;
            }
            // With a windup of 8 and a recovery of 12, the entry is removed on the tick its
            // elapsed count reaches 20.
            if (current.elapsedTicks >= current.totalTicks()) {
                if (current == animation) {
                    animation = null;
                }
                observed.remove();
            }
        }
    }

    /**
     * The first-person pose applies only to the main hand, and only while it holds the same item
     * type that was captured when the animation began.
     */
    public static boolean hasFirstPersonPose(InteractionHand hand, ItemStack stack) {
        Animation current = animation;
        return current != null && hand == InteractionHand.MAIN_HAND
                && ItemStack.isSameItem(current.item, stack);
    }

    /**
     * The arm is translated to a pivot, rotated, and translated back, so the rotation happens
     * around the pivot. For a blade held in the right hand at equipProgress 0.5, the pivot is
     * (0.56, -0.82, -0.72); the left hand mirrors x.
     */
    public static void applyFirstPersonPose(PoseStack pose, float partialTick, float equipProgress) {
        Animation current = animation;
        if (current == null) {
            return;
        }

        float side = handSide();
        float elapsed = current.elapsedTicks + partialTick;
        // Thrust animations use their own curve, which also reflects the native spear grip; every
        // other animation uses the style curve.
        HeavyAttackAnimationMath.Pose frame = current.thrust
                ? HeavyAttackAnimationMath.thrustPose(side, elapsed, current.windupTicks, current.recoveryTicks,
                        current.nativeSpearGrip)
                : HeavyAttackAnimationMath.pose(current.style, side, elapsed,
                        current.windupTicks, current.recoveryTicks);
        float pivotX = side * (current.style == HeavyAttackProfile.Style.FIST ? 0.64F : 0.56F);
        float pivotY = (current.style == HeavyAttackProfile.Style.FIST ? -0.60F : -0.52F) - 0.60F * equipProgress;
        float pivotZ = -0.72F;

        pose.translate(
                frame.x() + pivotX,
                frame.y() + pivotY,
                frame.z() + pivotZ
        );
        // Rotation order shapes the result: fists pitch before they yaw, while other styles yaw
        // first.
        if (current.style == HeavyAttackProfile.Style.FIST) {
            pose.rotate(Axis.XP.rotationDegrees(frame.pitch()));
            pose.rotate(Axis.YP.rotationDegrees(frame.yaw()));
            pose.rotate(Axis.ZP.rotationDegrees(frame.roll()));
        } else {
            pose.rotate(Axis.YP.rotationDegrees(frame.yaw()));
            pose.rotate(Axis.XP.rotationDegrees(frame.pitch()));
            pose.rotate(Axis.ZP.rotationDegrees(frame.roll()));
        }
        pose.translate(-pivotX, -pivotY, -pivotZ);
    }

    /**
     * Applies to any rendered player that has an observed animation, so it also covers the local
     * player in third person.
     */
    private static void renderPlayer(RenderPlayerEvent.Pre<?> event) {
        Animation current = OBSERVED_ANIMATIONS.get(event.getRenderState().id);
        if (current == null) {
            return;
        }
        float side = event.getRenderState().mainArm == HumanoidArm.LEFT ? -1.0F : 1.0F;
        HeavyAttackAnimationMath.ObserverPose pose = HeavyAttackAnimationMath.observerPose(
                current.style, side, current.elapsedTicks + event.getPartialTick(),
                current.windupTicks, current.recoveryTicks);
        AvatarRenderState renderState = event.getRenderState();
        // Thrusts and fists show as a stab and everything else as a whack. The vanilla swing
        // progress is overridden with the pose's own attack time.
        SwingAnimationType swingType = current.thrust || current.style == HeavyAttackProfile.Style.FIST
                ? SwingAnimationType.STAB
                : SwingAnimationType.WHACK;
        renderState.currentSwing = new LivingEntity.SwingDescription(
                InteractionHand.MAIN_HAND, new SwingAnimation(swingType, 6), 6);
        renderState.swingAnimation = pose.attackTime();
        event.getPoseStack().translate(pose.x(), pose.y(), pose.z());
        event.getPoseStack().rotate(Axis.YP.rotationDegrees(pose.yaw()));
        event.getPoseStack().rotate(Axis.XP.rotationDegrees(pose.pitch()));
        event.getPoseStack().rotate(Axis.ZP.rotationDegrees(pose.roll()));
    }

    private static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Animation current = animation;
        Minecraft minecraft = Minecraft.getInstance();
        if (current == null || current.impactPulseTicks <= 0
                || minecraft.options.getCameraType() != CameraType.FIRST_PERSON) {
            return;
        }
        // Progress climbs from 0 to 1 as the pulse counts down. With a pulse of 3 and a partial
        // tick of 0.5 it is (5 - 3 + 0.5) / 5 = 0.5, so the sine envelope peaks at 1.
        float progress = Mth.clamp((5.0F - current.impactPulseTicks
                + event.getPartialTick()) / 5.0F, 0.0F, 1.0F);
        float envelope = (float) Math.sin(Math.PI * progress);
        float impact = switch (current.impact) {
            case ENTITY -> 1.0F;
            case BLOCK -> 0.72F;
            case MISS, NONE -> 0.0F;
        };
        // An entity hit in the IMPACT style at that peak adds 0.25 × 1 × 1.0 × 1.25 = 0.3125
        // degrees of pitch. Misses add nothing.
        float styleWeight = current.style == HeavyAttackProfile.Style.IMPACT ? 1.25F : 1.0F;
        event.setPitch(event.getPitch() + 0.25F * (envelope * impact * styleWeight));
    }

    private static float handSide() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.getMainArm() == HumanoidArm.LEFT
                ? -1.0F : 1.0F;
    }

    /**
     * Also requires that the server has registered the request channel, so no request is ever sent
     * to a server that does not know it.
     */
    public static boolean managedSecondaryTarget(Minecraft minecraft) {
        return minecraft.player != null && minecraft.level != null
                && minecraft.getConnection() != null && minecraft.gui.screen() == null
                && !minecraft.player.isSpectator() && !minecraft.player.isUsingItem()
                && NetworkRegistry.hasChannel(minecraft.getConnection(),
                        HeavyAttackRequestPayload.TYPE.id())
                && DtcSurvivalClient.waterInteractionHand(minecraft) == null
                && minecraft.hitResult instanceof BlockHitResult target
                && HeavyMiningRules.managedBlock(
                        minecraft.player, target, minecraft.player.getMainHandItem());
    }

    /**
     * Holds the mutable tick state for one swing; the style, timings and captured item are fixed
     * when it is created.
     */
    private static final class Animation {
        private final HeavyAttackProfile.Style style;
        private final int windupTicks;
        private final int recoveryTicks;
        private final ItemStack item;
        private final boolean thrust;
        private final boolean nativeSpearGrip;
        private int elapsedTicks;
        private int impactPulseTicks;
        private HeavyAttackFeedbackPayload.Impact impact = HeavyAttackFeedbackPayload.Impact.NONE;

        private Animation(HeavyAttackProfile.Style style, int windupTicks, int recoveryTicks, ItemStack item) {
            this.style = style;
            // A floor of 1 on both phases keeps every animation at least 2 ticks long.
            this.windupTicks = Math.max(1, windupTicks);
            this.recoveryTicks = Math.max(1, recoveryTicks);
            this.item = item;
            // Only BLADE animations can be thrusts, decided from the item captured at creation.
            this.thrust = style == HeavyAttackProfile.Style.BLADE && (HeavyAttackRules.overridesNativeAirUse(item)
                    || HANDHELD_LANCES.contains(BuiltInRegistries.ITEM.getKey(item.getItem())));
            // Thrusts with items from the minecraft namespace use the native spear grip curve.
            this.nativeSpearGrip = thrust
                    && BuiltInRegistries.ITEM.getKey(item.getItem()).getNamespace().equals("minecraft");
        }

        private int totalTicks() {
            return windupTicks + recoveryTicks;
        }
    }

    /**
     * An immutable snapshot of local feedback, taken by feedbackState.
     */
    public record FeedbackState(
            long windups,
            long impacts,
            long cancels,
            HeavyAttackFeedbackPayload.Phase phase,
            HeavyAttackProfile.Style style,
            HeavyAttackFeedbackPayload.Impact impact,
            boolean animationActive,
            int animationElapsedTicks,
            int animationImpactPulseTicks
    ) {
    }
}
