package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import java.nio.FloatBuffer;

/**
 * Stand-in for the game's BufferRenderer: draws a finished buffer with the program set in
 * RenderSystem, quads as two triangles each and lines as lines.
 */
public final class class_286 {
    private static int vao;
    private static int vbo;

    private class_286() {
    }

    public static void method_43433(class_287.class_7433 built) {
        // Quads are expanded to two triangles here, where the game draws them through a shared
        // index buffer.
        float[] vertices = built.mode() == class_293.class_5596.field_27382 ? quadsToTriangles(built.vertices()) : built.vertices();
        int count = vertices.length / 7;
        if (count == 0) return;
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
        }
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int program = RenderSystem.getShader().glId();
        GL20.glUseProgram(program);
        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        // Only ProjMat is set; the game's draw also sets the model-view matrix, colour modulator
        // and the shader's other uniforms.
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ProjMat"), false, RenderSystem.projectionMatrix.get(matrix));
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 28, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, 28, 12L);
        GL11.glDrawArrays(built.mode() == class_293.class_5596.field_27377 ? GL11.GL_LINES : GL11.GL_TRIANGLES, 0, count);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(previousProgram);
    }

    private static float[] quadsToTriangles(float[] quads) {
        int quadCount = quads.length / 28;
        float[] triangles = new float[quadCount * 42];
        int[] order = {0, 1, 2, 0, 2, 3};
        for (int q = 0; q < quadCount; q++) {
            for (int i = 0; i < 6; i++) {
                System.arraycopy(quads, q * 28 + order[i] * 7, triangles, q * 42 + i * 7, 7);
            }
        }
        return triangles;
    }
}
