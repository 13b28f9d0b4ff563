// Stand-in for Minecraft's NbtAccounterException: thrown when an NBT read exceeds its quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
