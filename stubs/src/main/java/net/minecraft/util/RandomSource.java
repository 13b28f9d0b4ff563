// Stand-in for Minecraft's RandomSource: a seeded java.util.Random behind the calls the game makes.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create() { return new RandomSource(System.nanoTime()); }

    public double nextDouble() { return random.nextDouble(); }
}
