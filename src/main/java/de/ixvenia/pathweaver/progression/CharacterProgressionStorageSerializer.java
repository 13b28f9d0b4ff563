/*
 * Connects CharacterProgressionStorage to NeoForge's attachment save system: reading takes the
 * whole stored value as one raw CompoundTag and hands it to fromPersisted, and writing stores
 * whatever payloadForSave returns. Read failures and absent input both become UNREADABLE instead
 * of an exception.
 */
package de.ixvenia.pathweaver.progression;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public final class CharacterProgressionStorageSerializer implements IAttachmentSerializer<CharacterProgressionStorage> {
    public static final CharacterProgressionStorageSerializer INSTANCE = new CharacterProgressionStorageSerializer();
    /**
     * Reads and writes the attachment's fields as a single CompoundTag, so keys outside the known
     * layout are kept for quarantine.
     */
    private static final MapCodec<CompoundTag> RAW_COMPOUND = MapCodec.<CompoundTag>assumeMapUnsafe(CompoundTag.CODEC);

    private CharacterProgressionStorageSerializer() {}

    @Override
    public CharacterProgressionStorage read(IAttachmentHolder holder, ValueInput input) {
        Optional<CompoundTag> stored;
        try {
            stored = input.read(RAW_COMPOUND);
        } catch (RuntimeException ignored) {
            return CharacterProgressionStorage.unreadable();
        }
        // An absent compound is treated as unreadable, not missing.
        return stored
                .map(CharacterProgressionStorage::fromPersisted)
                .orElseGet(CharacterProgressionStorage::unreadable);
    }

    @Override
    public boolean write(CharacterProgressionStorage attachment, ValueOutput output) {
        var payload = attachment.payloadForSave();
        // Returning false stores nothing, which happens only for MISSING storage.
        if (payload.isEmpty()) return false;
        output.store(RAW_COMPOUND, payload.orElseThrow());
        return true;
    }
}
