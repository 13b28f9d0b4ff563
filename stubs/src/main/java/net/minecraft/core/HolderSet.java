// Stand-in for Minecraft's HolderSet: a fixed set of holders (direct lists only).
package net.minecraft.core;

import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();
}
