/*
 * Draws many billboards with one instanced draw call, using a single shared quad and a
 * per-instance buffer that is uploaded again on every render. The vertex array and both buffers
 * live in static fields, so every caller shares them. init creates them lazily and render calls it
 * itself, so only a GL context is required. cleanup deletes the three objects and zeroes the
 * handles, so a later render builds them again.
 */
package com.example.mathiasfabric.post;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/**
 * Instanced billboard quad: a shared six-vertex quad (position + uv at
 * locations 0 and 1) plus one 32-float record per instance, exposed as
 * eight vec4 attributes at locations 2-9.
 */
public final class InstancedBillboardQuad {
    /**
     * The 32 floats per instance give a 128-byte stride. render's buffer limit and init's
     * attribute offsets both depend on this value.
     */
    public static final int INSTANCE_FLOATS = 32;

    private static final int ATTR_CENTER_RADIUS = 2;
    private static final int ATTR_LAYER = 3;
    private static final int ATTR_PROFILE0 = 4;
    private static final int ATTR_PROFILE1 = 5;
    private static final int ATTR_PROFILE2 = 6;
    private static final int ATTR_COLOR_BRIGHTNESS = 7;
    private static final int ATTR_LIGHTING = 8;
    private static final int ATTR_DEBUG = 9;

    /**
     * Zero means the objects have not been created; init uses this as its guard.
     */
    private static int vao;
    private static int quadVbo;
    private static int instanceVbo;

    private InstancedBillboardQuad() {}

    public static void init() {
        if (vao != 0) return;

        // Each row is x, y, u, v: two triangles covering -1..1 in position and 0..1 in uv.
        float[] vertices = new float[] {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
             1f,  1f, 1f, 1f,
            -1f, -1f, 0f, 0f,
             1f,  1f, 1f, 1f,
            -1f,  1f, 0f, 1f
        };
        FloatBuffer quadBuffer = BufferUtils.createFloatBuffer(vertices.length);
        // flip sets the limit to the 24 floats written and rewinds to 0, so the upload reads
        // exactly the quad.
        quadBuffer.put(vertices).flip();

        vao = GL30.glGenVertexArrays();
        quadVbo = GL15.glGenBuffers();
        instanceVbo = GL15.glGenBuffers();

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, quadBuffer, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 4 * Float.BYTES, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 4 * Float.BYTES, 2L * Float.BYTES);

        // Each instance attribute records instanceVbo while it is bound here, so later uploads to
        // that buffer need no attribute setup.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        int stride = INSTANCE_FLOATS * Float.BYTES;
        enableInstanceVec4(ATTR_CENTER_RADIUS, stride, 0);
        enableInstanceVec4(ATTR_LAYER, stride, 4);
        enableInstanceVec4(ATTR_PROFILE0, stride, 8);
        enableInstanceVec4(ATTR_PROFILE1, stride, 12);
        enableInstanceVec4(ATTR_PROFILE2, stride, 16);
        enableInstanceVec4(ATTR_COLOR_BRIGHTNESS, stride, 20);
        enableInstanceVec4(ATTR_LIGHTING, stride, 24);
        enableInstanceVec4(ATTR_DEBUG, stride, 28);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    private static void enableInstanceVec4(int attrib, int strideBytes, int offsetFloats) {
        GL20.glEnableVertexAttribArray(attrib);
        // Float offsets are converted to bytes; for example, lighting at 24 floats starts at byte
        // 96. Divisor 1 advances the attribute once per instance instead of once per vertex.
        GL20.glVertexAttribPointer(attrib, 4, GL11.GL_FLOAT, false, strideBytes, offsetFloats * (long) Float.BYTES);
        ARBInstancedArrays.glVertexAttribDivisorARB(attrib, 1);
    }

    public static void render(FloatBuffer instances, int instanceCount) {
        // A count of zero or less returns before touching GL or the buffer.
        if (instanceCount <= 0) return;
        init();
        instances.position(0);
        // The buffer must hold at least instanceCount × 32 floats; for example, 10 instances
        // upload 320 floats (1280 bytes). A limit above capacity throws IllegalArgumentException.
        instances.limit(instanceCount * INSTANCE_FLOATS);
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, instances, GL15.GL_STREAM_DRAW);
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, instanceCount);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        // clear resets position and limit without erasing data, so the caller can refill the same
        // buffer from 0.
        instances.clear();
    }

    public static void cleanup() {
        if (instanceVbo != 0) GL15.glDeleteBuffers(instanceVbo);
        if (quadVbo != 0) GL15.glDeleteBuffers(quadVbo);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        instanceVbo = 0;
        quadVbo = 0;
        vao = 0;
    }
}
