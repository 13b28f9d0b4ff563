// Stand-in for Mojang's Axis: the three positive axes giving a rotation by degrees.
package com.mojang.math;

public enum Axis {
    XP, YP, ZP;

    public Rotation rotationDegrees(float degrees) {
        return new Rotation(this, degrees);
    }

    public record Rotation(Axis axis, float degrees) {}
}
