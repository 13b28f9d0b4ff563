// Stand-in for NeoForge's AttachmentHolder: the attachment map an entity carries, with save/load/copy hooks for the host.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
    /** Key of the compound that holds every serialized attachment by type id. */
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = Objects.requireNonNull(type.createDefault(this), "default attachment value");
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data, "attachment value");
        T previous = (T) attachments.put(type, data);
        onAttachmentChanged(type);
        return previous;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        T previous = (T) attachments.remove(type);
        if (previous != null) onAttachmentChanged(type);
        return previous;
    }

    @Override
    public void syncData(AttachmentType<?> type) {
        onAttachmentChanged(type);
    }

    /** The types currently present, in insertion order. */
    public final Set<AttachmentType<?>> attachmentTypes() {
        return java.util.Collections.unmodifiableSet(attachments.keySet());
    }

    /** Host hook: called after setData/removeData and by syncData (the server side sends syncs here). */
    protected void onAttachmentChanged(AttachmentType<?> type) {
    }

    /** Writes every serializable attachment under "neoforge:attachments" (nothing when there are none). */
    public final void saveAttachments(ValueOutput output) {
        CompoundTag bag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            Identifier id = e.getKey().id();
            CompoundTag saved = id == null ? null : serialize(e.getKey(), e.getValue());
            if (saved != null) bag.put(id.toString(), saved);
        }
        if (!bag.isEmpty()) output.child(ATTACHMENTS_NBT_KEY).store(MapCodec.assumeMapUnsafe(CompoundTag.CODEC), bag);
    }

    /** Reads the attachments saved by saveAttachments; unknown ids and failed reads are skipped. */
    public final void loadAttachments(ValueInput input) {
        input.child(ATTACHMENTS_NBT_KEY).ifPresent(bag -> {
            for (String key : new ArrayList<>(bag.keySet())) {
                Identifier id = Identifier.tryParse(key);
                AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id);
                if (type == null || type.serializer() == null) continue;
                try {
                    Object value = type.serializer().read(this, bag.childOrEmpty(key));
                    if (value != null) attachments.put(type, value);
                } catch (RuntimeException ignored) {
                    // a value that fails to read is dropped, as the game logs and skips it
                }
            }
        });
    }

    /** Copies the copyOnDeath attachments of from (through their serializer, so the copy is detached). */
    public final void copyAttachmentsOnDeath(AttachmentHolder from) {
        for (Map.Entry<AttachmentType<?>, Object> e : from.attachments.entrySet()) {
            if (!e.getKey().copyOnDeath()) continue;
            Object copy = copy(e.getKey(), e.getValue());
            if (copy != null) attachments.put(e.getKey(), copy);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> CompoundTag serialize(AttachmentType<T> type, Object value) {
        if (type.serializer() == null) return null;
        TagValueOutput out = TagValueOutput.createWithoutContext();
        return type.serializer().write((T) value, out) ? out.buildResult() : null;
    }

    private <T> Object copy(AttachmentType<T> type, Object value) {
        CompoundTag saved = serialize(type, value);
        return saved == null ? null : type.serializer().read(this, TagValueInput.create(saved));
    }
}
