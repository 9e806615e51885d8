#version 330 core

// Fullscreen pass: FullscreenQuad's one triangle, clip-space xy at location 0. The screen uv
// (0..1 over the viewport) is derived from it.
layout(location = 0) in vec2 a_Position;

out vec2 v_TexCoord;

void main() {
    v_TexCoord = a_Position * 0.5 + 0.5;
    gl_Position = vec4(a_Position, 0.0, 1.0);
}
