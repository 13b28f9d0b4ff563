// Stand-in for Minecraft's NumericTag: the tags that hold a number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
