package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Stand-in for the game's BufferBuilder: collects position-colour vertices, each position moved
 * through the matrix it is written with.
 */
public class class_287 implements class_4588 {
    private class_293.class_5596 mode;
    private float[] data = new float[7 * 256];
    private int floats;
    private final Vector4f position = new Vector4f();
    private final float[] color = new float[4];

    public void method_1328(class_293.class_5596 mode, class_293 format) {
        this.mode = mode;
        this.floats = 0;
    }

    @Override
    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        matrix.transform(position.set(x, y, z, 1.0F));
        return this;
    }

    @Override
    public class_4588 method_22915(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
        return this;
    }

    @Override
    public void method_1344() {
        if (floats + 7 > data.length) data = java.util.Arrays.copyOf(data, data.length * 2);
        data[floats++] = position.x;
        data[floats++] = position.y;
        data[floats++] = position.z;
        System.arraycopy(color, 0, data, floats, 4);
        floats += 4;
    }

    public class_7433 method_1326() {
        return new class_7433(mode, java.util.Arrays.copyOf(data, floats));
    }

    /**
     * A finished buffer: its draw mode and seven floats a vertex (x, y, z, r, g, b, a).
     */
    public record class_7433(class_293.class_5596 mode, float[] vertices) {
    }
}
