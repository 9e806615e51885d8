package net.minecraft;

import org.lwjgl.opengl.GL20;

/**
 * Stand-in for the game's core ShaderProgram: one plain position-colour program, whose vertices
 * come already moved by the matrix stack and are projected with RenderSystem's projection.
 */
public class class_5944 {
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in vec4 Color;
            uniform mat4 ProjMat;
            out vec4 vertexColor;
            void main() {
                gl_Position = ProjMat * vec4(Position, 1.0);
                vertexColor = Color;
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec4 vertexColor;
            out vec4 fragColor;
            void main() {
                fragColor = vertexColor;
            }
            """;
    private int program;

    public int glId() {
        // The program is compiled from the inline sources on the first call, unlike the game,
        // which loads its core programs from resource files with more uniforms.
        if (program == 0) {
            int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
            int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        return shader;
    }
}
