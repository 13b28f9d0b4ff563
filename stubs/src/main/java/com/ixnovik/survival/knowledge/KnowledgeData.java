// Stand-in for the sibling mod b7_survival's KnowledgeData: a player's knowledge points per series (immutable).
package com.ixnovik.survival.knowledge;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public final class KnowledgeData {
    public static final KnowledgeData EMPTY = new KnowledgeData(new EnumMap<>(KnowledgeSeries.class));

    private final Map<KnowledgeSeries, Integer> points;

    private KnowledgeData(EnumMap<KnowledgeSeries, Integer> points) {
        this.points = points;
    }

    public int points(KnowledgeSeries series) {
        return points.getOrDefault(series, 0);
    }

    /** A copy with the series set to the given points (negative counts as 0). */
    public KnowledgeData withPoints(KnowledgeSeries series, int value) {
        EnumMap<KnowledgeSeries, Integer> next = new EnumMap<>(KnowledgeSeries.class);
        next.putAll(points);
        next.put(series, Math.max(0, value));
        return new KnowledgeData(next);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KnowledgeData other && other.points.equals(points);
    }

    @Override
    public int hashCode() {
        return points.hashCode();
    }

    @Override
    public String toString() {
        return "KnowledgeData" + points;
    }

    public static final IAttachmentSerializer<KnowledgeData> SERIALIZER = new IAttachmentSerializer<>() {
        @Override
        public KnowledgeData read(IAttachmentHolder holder, ValueInput in) {
            KnowledgeData data = EMPTY;
            for (KnowledgeSeries series : KnowledgeSeries.values()) {
                int value = in.getIntOr(series.id(), 0);
                if (value > 0) data = data.withPoints(series, value);
            }
            return data;
        }

        @Override
        public boolean write(KnowledgeData data, ValueOutput out) {
            data.points.forEach((series, value) -> out.putInt(series.id(), value));
            return true;
        }
    };
}
