#version 330 core

// Separable 9-tap Gaussian along u_Direction (in texels of u_TexelSize). With a zero direction
// every tap reads the same texel and the weights sum to 1, so the pass is a plain copy.

uniform sampler2D u_Source;
uniform vec2 u_TexelSize;
uniform vec2 u_Direction;

in vec2 v_TexCoord;

layout(location = 0) out vec4 fragColor;

const float WEIGHTS[5] = float[](0.2270270, 0.1945946, 0.1216216, 0.0540541, 0.0162162);

void main() {
    vec2 stepUv = u_Direction * u_TexelSize;
    vec4 sum = texture(u_Source, v_TexCoord) * WEIGHTS[0];
    for (int i = 1; i < 5; i++) {
        sum += texture(u_Source, v_TexCoord + stepUv * float(i)) * WEIGHTS[i];
        sum += texture(u_Source, v_TexCoord - stepUv * float(i)) * WEIGHTS[i];
    }
    fragColor = sum;
}
