// Stand-in for NeoForge's IAttachmentSerializer: saves and loads one attachment value through ValueOutput/ValueInput.
package net.neoforged.neoforge.attachment;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public interface IAttachmentSerializer<T> {
    T read(IAttachmentHolder holder, ValueInput input);

    /** False stores nothing for this attachment. */
    boolean write(T attachment, ValueOutput output);
}
