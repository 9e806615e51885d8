/*
 * Holds three integer coordinates with no equals or hashCode, so equal positions compare unequal
 * here, unlike the game's BlockPos.
 */
package net.minecraft;

/**
 * Stand-in for the game's BlockPos: integer block coordinates.
 */
public class class_2338 {
    private final int x;
    private final int y;
    private final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }
}
