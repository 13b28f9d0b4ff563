/*
 * Registers the two player progression attachment types under the pathweaver_progression namespace
 * through one DeferredRegister. That register must itself be registered on the mod event bus
 * before either supplier can be resolved. Both types persist with their own serializer, survive
 * death and sync only to the player who holds them; they differ in data class, default value and
 * codecs.
 */
package de.ixvenia.pathweaver.registry;

import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorageSerializer;
import de.ixvenia.pathweaver.progression.ProgressionData;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {
    public static final DeferredRegister<AttachmentType<?>> REGISTRY =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "pathweaver_progression");

    /**
     * New holders start with a ProgressionData built by its no-argument constructor, and the cast
     * selects the Supplier overload of builder.
     */
    public static final Supplier<AttachmentType<ProgressionData>> PROGRESSION = REGISTRY.register("progression",
            () -> AttachmentType.builder((Supplier<ProgressionData>) ProgressionData::new)
                    .serialize(ProgressionData.CODEC)
                    // Respawn keeps the existing progression instead of starting a fresh one.
                    .copyOnDeath()
                    // Synced only to the player who holds the attachment.
                    .sync((holder, player) -> holder == player, ProgressionData.STREAM_CODEC)
                    .build());

    /** Per-character progression storage, persisted, kept on death and synced only to its owning player. */
    public static final Supplier<AttachmentType<CharacterProgressionStorage>> CHARACTER_PROGRESSION = REGISTRY.register("character_progression",
            () -> AttachmentType.builder(CharacterProgressionStorage::missing)
                    .serialize(CharacterProgressionStorageSerializer.INSTANCE)
                    .copyOnDeath()
                    .sync((holder, player) -> holder == player, CharacterProgressionStorage.STREAM_CODEC)
                    .build());

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModAttachments() {}
}
