#version 330 core

// Writes the scene distance of each pixel (metres from the camera along its view ray) into the
// smoke target's attachment 1, for the flipbook path. Attachment 0 is left transparent.

uniform sampler2D u_Depth;
uniform mat4 u_IProjMat;
// Set with the other camera uniforms; the distance needs only the inverse projection.
uniform vec3 u_CameraPos;
uniform vec3 u_CameraRight;
uniform vec3 u_CameraUp;
uniform vec3 u_CameraForward;
uniform float u_MaxDistance;

in vec2 v_TexCoord;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragSceneDepth;

void main() {
    float depth = texture(u_Depth, v_TexCoord).r;
    // Cleared depth (sky) counts as infinitely far, matching the target's clear value.
    float sceneDistance = 1.0e20;
    if (depth < 1.0) {
        vec4 view = u_IProjMat * vec4(v_TexCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
        sceneDistance = length(view.xyz / view.w);
    }
    fragColor = vec4(0.0);
    fragSceneDepth = vec4(sceneDistance, 0.0, 0.0, 0.0);
}
