// Stand-in for the sibling mod b7_survival's KnowledgeSeries: the knowledge series players collect points in.
package com.ixnovik.survival.knowledge;

import java.util.Locale;

public enum KnowledgeSeries {
    ANTRIEB;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
