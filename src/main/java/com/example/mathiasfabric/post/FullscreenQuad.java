package com.example.mathiasfabric.post;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Fullscreen draw for the post passes: one triangle whose clip-space xy (location 0) covers the
 * whole viewport; chimney_fullscreen.vsh derives the screen uv from it.
 */
public final class FullscreenQuad {
    private static int vao;
    private static int vbo;

    private FullscreenQuad() {
    }

    public static void init() {
        // Idempotent: GL objects are created once.
        if (vao != 0) return;

        // One oversized triangle: its corners at (-1,-1), (3,-1) and (-1,3) clip to exactly the
        // -1..1 square, so every pixel is shaded once and no diagonal seam exists.
        FloatBuffer vertices = BufferUtils.createFloatBuffer(6);
        vertices.put(new float[]{-1f, -1f, 3f, -1f, -1f, 3f}).flip();

        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 2 * Float.BYTES, 0L);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    public static void render() {
        init();
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Unbound again, as the state snapshot around the smoke pass does not cover the VAO.
        GL30.glBindVertexArray(0);
    }
}
