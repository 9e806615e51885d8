package net.minecraft;

import org.joml.Matrix4f;

/**
 * Stand-in for the game's WorldRenderer: only the box outline helper.
 */
public final class class_761 {
    private class_761() {
    }

    /**
     * Writes the 12 edges of the box as line pairs.
     */
    public static void method_22982(class_4587 matrices, class_4588 vertices, class_238 box, float r, float g, float b, float a) {
        Matrix4f m = matrices.method_23760().method_23761();
        float[] xs = {(float) box.field_1323, (float) box.field_1320};
        float[] ys = {(float) box.field_1322, (float) box.field_1325};
        float[] zs = {(float) box.field_1321, (float) box.field_1324};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(m, vertices, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], r, g, b, a);
                line(m, vertices, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], r, g, b, a);
                line(m, vertices, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], r, g, b, a);
            }
        }
    }

    private static void line(Matrix4f m, class_4588 vertices, float x1, float y1, float z1, float x2, float y2, float z2, float r, float g, float b, float a) {
        // No normal is written per vertex here, unlike the game's box helper, which adds one for
        // each line vertex.
        vertices.method_22918(m, x1, y1, z1).method_22915(r, g, b, a).method_1344();
        vertices.method_22918(m, x2, y2, z2).method_22915(r, g, b, a).method_1344();
    }
}
