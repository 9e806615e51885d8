package com.example.mathiasfabric.post;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A linked GL program built from a vertex and a fragment shader on the classpath, with uniform
 * setters that look each location up once and skip names the program does not have.
 */
public final class ShaderProgram {
    private final int program;
    private final Map<String, Integer> locations = new HashMap<>();
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

    public ShaderProgram(String vertexPath, String fragmentPath) {
        int vertex = compile(GL20.GL_VERTEX_SHADER, vertexPath);
        int fragment;
        try {
            fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentPath);
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vertex);
            throw e;
        }
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glLinkProgram(program);
        // The shaders are not needed once linked; deleting them here frees them with the program.
        GL20.glDetachShader(program, vertex);
        GL20.glDetachShader(program, fragment);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Failed to link " + vertexPath + " + " + fragmentPath + ": " + log);
        }
    }

    private static int compile(int type, String path) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, readResource(path));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Failed to compile " + path + ": " + log);
        }
        return shader;
    }

    private static String readResource(String path) {
        // Paths are classpath-relative, as they ship under src/main/resources.
        try (InputStream in = ShaderProgram.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing shader resource " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read shader resource " + path, e);
        }
    }

    public void use() {
        GL20.glUseProgram(program);
    }

    /**
     * Cached per name, including -1 for a name the program lacks (or the compiler dropped), so
     * every setter can skip it the way GL itself ignores location -1.
     */
    private int location(String name) {
        return locations.computeIfAbsent(name, n -> GL20.glGetUniformLocation(program, n));
    }

    public void setInt(String name, int value) {
        int loc = location(name);
        if (loc >= 0) GL20.glUniform1i(loc, value);
    }

    public void setFloat(String name, float value) {
        int loc = location(name);
        if (loc >= 0) GL20.glUniform1f(loc, value);
    }

    public void setVec2(String name, float x, float y) {
        int loc = location(name);
        if (loc >= 0) GL20.glUniform2f(loc, x, y);
    }

    public void setVec3(String name, float x, float y, float z) {
        int loc = location(name);
        if (loc >= 0) GL20.glUniform3f(loc, x, y, z);
    }

    public void setMat4(String name, Matrix4f matrix) {
        int loc = location(name);
        if (loc < 0) return;
        // Column-major, as JOML stores it and GL expects without transposing.
        matrix.get(matrixBuffer);
        GL20.glUniformMatrix4fv(loc, false, matrixBuffer);
    }

    /**
     * Uploads count floats from the buffer's start, whatever its position and limit.
     */
    public void setFloatArray(String name, FloatBuffer values, int count) {
        int loc = location(name);
        if (loc < 0 || count <= 0) return;
        GL20.glUniform1fv(loc, values.duplicate().position(0).limit(count));
    }

    /**
     * Uploads count vec3s, which are 3 * count floats from the buffer's start.
     */
    public void setVec3Array(String name, FloatBuffer values, int count) {
        int loc = location(name);
        if (loc < 0 || count <= 0) return;
        GL20.glUniform3fv(loc, values.duplicate().position(0).limit(count * 3));
    }
}
