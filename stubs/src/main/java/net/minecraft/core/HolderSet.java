// Stand-in for Minecraft's HolderSet: a fixed set of holders (direct lists only).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    Holder<T> get(int index);

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        return direct(List.of(holders));
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> list = List.copyOf(holders);
        return new HolderSet<>() {
            @Override public Stream<Holder<T>> stream() { return list.stream(); }
            @Override public int size() { return list.size(); }
            @Override public boolean contains(Holder<T> holder) { return list.stream().anyMatch(h -> h.is(holder)); }
            @Override public Holder<T> get(int index) { return list.get(index); }
            @Override public Iterator<Holder<T>> iterator() { return list.iterator(); }
        };
    }
}
