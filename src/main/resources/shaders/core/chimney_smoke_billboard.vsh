#version 330 core

// One camera-facing quad per flipbook layer. Locations 0 and 1 are InstancedBillboardQuad's
// corner (-1..1) and uv; 2..8 are the first seven vec4s of the 32-float instance record, in the
// order BillboardInstance.writeTo puts them (the eighth, at 9, holds debug values nothing reads).
layout(location = 0) in vec2 a_Corner;
layout(location = 1) in vec2 a_Uv;
layout(location = 2) in vec4 a_CenterRadius;   // centre xyz, radius
layout(location = 3) in vec4 a_Layer;          // h01, seed, cycle fade, layer thickness
layout(location = 4) in vec4 a_Profile0;       // softness, density, plume contrast, pocket contrast
layout(location = 5) in vec4 a_Profile1;       // top thinness, detach, cloudiness, flow speed
layout(location = 6) in vec4 a_Profile2;       // wind x, wind z, swirl, noise scale
layout(location = 7) in vec4 a_ColorBrightness;
layout(location = 8) in vec4 a_Lighting;       // detail contrast, sun and moon visibility, rise speed

uniform mat4 u_ProjMat;
uniform vec3 u_CameraPos;
uniform vec3 u_CameraRight;
uniform vec3 u_CameraUp;
uniform vec3 u_CameraForward;

out vec2 v_Uv;
out vec3 v_WorldPos;
out float v_ViewDepth;
flat out vec4 v_CenterRadius;
flat out vec4 v_Layer;
flat out vec4 v_Profile0;
flat out vec4 v_Profile1;
flat out vec4 v_Profile2;
flat out vec4 v_ColorBrightness;
flat out vec4 v_Lighting;

void main() {
    vec3 world = a_CenterRadius.xyz + (u_CameraRight * a_Corner.x + u_CameraUp * a_Corner.y) * a_CenterRadius.w;
    vec3 rel = world - u_CameraPos;
    // Camera space in the projection's convention: x right, y up, looking down -z.
    vec3 view = vec3(dot(rel, u_CameraRight), dot(rel, u_CameraUp), -dot(rel, u_CameraForward));
    gl_Position = u_ProjMat * vec4(view, 1.0);

    v_Uv = a_Uv;
    v_WorldPos = world;
    v_ViewDepth = -view.z;
    v_CenterRadius = a_CenterRadius;
    v_Layer = a_Layer;
    v_Profile0 = a_Profile0;
    v_Profile1 = a_Profile1;
    v_Profile2 = a_Profile2;
    v_ColorBrightness = a_ColorBrightness;
    v_Lighting = a_Lighting;
}
