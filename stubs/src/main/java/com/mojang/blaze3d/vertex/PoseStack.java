// Stand-in for Mojang's PoseStack: records the transforms applied to it; nothing is rendered.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;

public final class PoseStack {
    private final List<String> operations = new ArrayList<>();

    public void translate(float x, float y, float z) {
        operations.add("translate " + x + " " + y + " " + z);
    }

    public void rotate(Axis.Rotation rotation) {
        operations.add("rotate " + rotation.axis() + " " + rotation.degrees());
    }
}
