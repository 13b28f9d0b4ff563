// Stand-in for NeoForge's IAttachmentHolder: typed data attached to an object (entity here).
package net.neoforged.neoforge.attachment;


public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The value, created from the type's default (and stored) when absent. */
    <T> T getData(AttachmentType<T> type);

    <T> T getExistingDataOrNull(AttachmentType<T> type);

    /** Returns the previous value or null. */
    <T> T setData(AttachmentType<T> type, T data);

    <T> T removeData(AttachmentType<T> type);

    /** Sends the current value to the players the type syncs to. */
    void syncData(AttachmentType<?> type);
}
