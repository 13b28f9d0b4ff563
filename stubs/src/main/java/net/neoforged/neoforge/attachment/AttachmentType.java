// Stand-in for NeoForge's AttachmentType: default factory, optional serializer, copy-on-death flag and player sync.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValue;
    private final IAttachmentSerializer<T> serializer;
    private final boolean copyOnDeath;
    private final BiPredicate<IAttachmentHolder, ServerPlayer> syncTo;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncTo = builder.syncTo;
        this.syncCodec = builder.syncCodec;
    }

    /**
     * Only the supplier form of builder exists here; NeoForge also offers a builder overload that
     * takes a function of the holder.
     */
    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(holder -> defaultValue.get());
    }

    public T createDefault(IAttachmentHolder holder) {
        return defaultValue.apply(holder);
    }

    public IAttachmentSerializer<T> serializer() { return serializer; }

    public boolean copyOnDeath() { return copyOnDeath; }

    /** False when the type does not sync or player is not a ServerPlayer it syncs to. */
    public boolean syncsTo(IAttachmentHolder holder, Object player) {
        return syncTo != null && player instanceof ServerPlayer serverPlayer && syncTo.test(holder, serverPlayer);
    }

    /** Null when the type does not sync. */
    public StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() { return syncCodec; }

    /** The id under which the type is registered, or null. */
    public Identifier id() {
        return NeoForgeRegistries.ATTACHMENT_TYPES.getKey(this);
    }

    @Override
    public String toString() {
        Identifier id = id();
        return "AttachmentType[" + (id == null ? "unregistered" : id) + "]";
    }

    public static final class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private IAttachmentSerializer<T> serializer;
        private boolean copyOnDeath;
        private BiPredicate<IAttachmentHolder, ServerPlayer> syncTo;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Function<IAttachmentHolder, T> defaultValue) {
            this.defaultValue = Objects.requireNonNull(defaultValue);
        }

        public Builder<T> serialize(IAttachmentSerializer<T> serializer) {
            if (this.serializer != null) throw new IllegalStateException("Serializer already set");
            this.serializer = Objects.requireNonNull(serializer);
            return this;
        }

        /** Stores the value's fields directly in the attachment's compound. */
        public Builder<T> serialize(MapCodec<T> codec) {
            return serialize(new IAttachmentSerializer<>() {
                @Override
                public T read(IAttachmentHolder holder, ValueInput input) {
                    return input.read(codec).orElseThrow(() -> new IllegalStateException("Unable to read attachment"));
                }

                @Override
                public boolean write(T attachment, ValueOutput output) {
                    output.store(codec, attachment);
                    return true;
                }
            });
        }

        public Builder<T> copyOnDeath() {
            if (serializer == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            this.copyOnDeath = true;
            return this;
        }

        public Builder<T> sync(BiPredicate<IAttachmentHolder, ServerPlayer> sendToPlayer, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.syncTo = Objects.requireNonNull(sendToPlayer);
            this.syncCodec = Objects.requireNonNull(codec);
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
