/*
 * Tracks how a server player's saved data was loaded and whether its progression may be released.
 * The mixin targets every entity, but only server players act on it. The HEAD hook on load calls
 * dtc$characterLoadBegin, which blocks release and inspects the input into pending fields. The
 * RETURN hook calls dtc$characterLoadComplete, which turns those pending fields into the final
 * state and release observation. Cloning and fresh confirmation set the observation outside a
 * load, and owner commits advance it.
 */
package de.ixvenia.pathweaver.mixin;

import de.ixvenia.pathweaver.progression.CharacterLoadProvenance;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class CharacterLoadProvenanceMixin implements CharacterLoadProvenance.Access {
    /**
     * Starts as NEVER_LOADED, so a player that never passes through load reports that state; the
     * getter also maps null to NEVER_LOADED.
     */
    @Unique private CharacterLoadProvenance.State dtc$loadState = CharacterLoadProvenance.State.NEVER_LOADED;
    /**
     * Set at load start and applied on completion only if the legacy observation still matches.
     */
    @Unique private CharacterLoadProvenance.State dtc$pendingState;
    @Unique private CharacterLoadProvenance.LegacyObservation dtc$legacy;
    @Unique private CharacterLoadProvenance.ReleaseLoad dtc$releasePending;
    /**
     * Release starts blocked, and every load begin resets it to blocked, so readers during a load
     * see blocked until completion.
     */
    @Unique private CharacterLoadProvenance.ReleaseObservation dtc$release =
            CharacterLoadProvenance.ReleaseObservation.blocked();

    @Override public CharacterLoadProvenance.ReleaseObservation dtc$characterReleaseObservation() {
        return dtc$release;
    }

    @Override public void dtc$characterOwnerCommitted(CharacterProgressionStorage previous,
            CharacterProgressionStorage committed) {
        // The current observation decides its successor from the previous and committed storage;
        // this method only stores the result.
        dtc$release = dtc$release.afterOwnerCommit(previous, committed);
    }

    @Override public void dtc$characterCloneFrom(ServerPlayer original) {
        if ((Object) this instanceof ServerPlayer clone) {
            // A clone is marked LOADED_PRESENT whatever its earlier state was, so a later fresh
            // confirmation leaves its cloned observation alone.
            dtc$release = CharacterLoadProvenance.clonedObservation(original, clone);
            dtc$loadState = CharacterLoadProvenance.State.LOADED_PRESENT;
        }
    }

    @Override public void dtc$characterConfirmFresh() {
        if ((Object) this instanceof ServerPlayer player) {
            CharacterLoadProvenance.State state = dtc$loadState;
            if (state == null) {
                state = CharacterLoadProvenance.State.NEVER_LOADED;
            }
            // Only a player still in NEVER_LOADED gets a fresh observation. Once a load has begun
            // or a clone has happened, this call changes nothing.
            if (state == CharacterLoadProvenance.State.NEVER_LOADED) {
                dtc$release = CharacterLoadProvenance.freshObservation(player);
            }
        }
    }

    @Override public CharacterLoadProvenance.State dtc$characterLoadState() {
        CharacterLoadProvenance.State current = dtc$loadState;
        if (current == null) {
            return CharacterLoadProvenance.State.NEVER_LOADED;
        }
        return current;
    }

    @Override public void dtc$characterLoadBegin(ValueInput input) {
        dtc$release = CharacterLoadProvenance.ReleaseObservation.blocked();
        // Entities that are not players get no pending release, so completion would yield blocked.
        dtc$releasePending = (Object) this instanceof ServerPlayer player
                ? CharacterLoadProvenance.observeRelease(player, input) : null;
        dtc$loadState = CharacterLoadProvenance.State.LOADING;
        dtc$pendingState = CharacterLoadProvenance.inspect(input);
        dtc$legacy = CharacterLoadProvenance.inspectLegacy(input);
    }

    @Override public void dtc$characterLoadComplete() {
        if ((Object) this instanceof ServerPlayer player) {
            ProgressionData legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
            // This relies on dtc$characterLoadBegin having already set dtc$legacy and
            // dtc$pendingState. If the progression attachment present after loading does not match
            // what was inspected in the input, the state becomes UNREADABLE instead of the pending
            // one.
            dtc$loadState = dtc$legacy.matches(legacy)
                    ? dtc$pendingState : CharacterLoadProvenance.State.UNREADABLE;
            dtc$release = dtc$releasePending == null
                    ? CharacterLoadProvenance.ReleaseObservation.blocked()
                    : dtc$releasePending.complete(player);
            // Cleared so that a later completion without a new begin falls back to blocked.
            dtc$releasePending = null;
        }
    }

    /**
     * The ServerPlayer check is repeated because the mixin applies to every Entity.
     */
    @Inject(method = "load(Lnet/minecraft/world/level/storage/ValueInput;)V",
            at = @At("HEAD"))
    private void dtc$observeLoadHead(ValueInput input, CallbackInfo callback) {
        if ((Object) this instanceof ServerPlayer) {
            dtc$characterLoadBegin(input);
        }
    }

    /**
     * RETURN injection runs only on a normal return, so a load that throws leaves the state at
     * LOADING and release blocked.
     */
    @Inject(method = "load(Lnet/minecraft/world/level/storage/ValueInput;)V",
            at = @At("RETURN"))
    private void dtc$observeLoadReturn(ValueInput input, CallbackInfo callback) {
        if ((Object) this instanceof ServerPlayer) {
            dtc$characterLoadComplete();
        }
    }
}
