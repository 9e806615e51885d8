#version 330 core

// One flipbook smoke layer (TEXTURE emitters). The shape is the circle mask times an animated
// flipbook frame, broken up by the sprite noise and the 3D smoke noise; its opacity follows the
// layer's density, thickness and cycle fade. Layers fade out softly before they cut into the
// scene and beyond u_MaxDistance. Output is premultiplied; the pass blends "over", far to near.

uniform sampler2D u_Depth;
uniform sampler3D u_SmokeNoise;
uniform sampler2D u_SpriteNoise;
uniform sampler2D u_CircleMask;
uniform sampler2D u_FlipbookAtlas;
uniform int u_FlipbookCols;
uniform int u_FlipbookRows;
uniform int u_FlipbookFrameCount;
uniform float u_SmokeNoisePeriod;

uniform mat4 u_IProjMat;
uniform vec2 u_TargetSize;
uniform vec3 u_CameraPos;
uniform vec3 u_CameraRight;
uniform vec3 u_CameraUp;
uniform vec3 u_CameraForward;
uniform float u_Time;
uniform float u_MaxDistance;

uniform int u_DebugResolutionColor;
uniform vec3 u_DebugSmokeColor;

uniform int u_VolumetricLightingEnabled;
uniform float u_FlatLightMultiplier;
uniform vec3 u_SunDir;
uniform vec3 u_MoonDir;
uniform vec3 u_SunColor;
uniform vec3 u_MoonColor;
uniform float u_SunIntensity;
uniform float u_MoonIntensity;
uniform float u_AmbientLight;
uniform float u_ShadowDensity;
uniform int u_ShadowSteps;
uniform float u_ShadowDistance;
uniform float u_PhaseG;
uniform float u_ShadowLift;
uniform float u_MultipleScattering;
uniform float u_DirectionalLightStrength;

in vec2 v_Uv;
in vec3 v_WorldPos;
in float v_ViewDepth;
flat in vec4 v_CenterRadius;
flat in vec4 v_Layer;
flat in vec4 v_Profile0;
flat in vec4 v_Profile1;
flat in vec4 v_Profile2;
flat in vec4 v_ColorBrightness;
flat in vec4 v_Lighting;

layout(location = 0) out vec4 fragColor;

vec2 atlasUv(float frame, vec2 uv) {
    int cols = max(u_FlipbookCols, 1);
    int rows = max(u_FlipbookRows, 1);
    int index = int(frame);
    return (vec2(float(index % cols), float(index / cols)) + uv) / vec2(float(cols), float(rows));
}

// Layer coverage at uv (0..1 over the quad): circle mask times the flipbook, cross-faded
// between two frames. The frame advances with time at the layer's internal roll speed, from a
// start that the seed picks.
float layerShape(vec2 uv, vec2 spriteUv) {
    float frames = float(max(u_FlipbookFrameCount, 1));
    float clock = u_Time * (0.6 + 0.9 * max(v_Profile1.w, 0.0)) + v_Layer.y * 7.31;
    float frame0 = mod(floor(clock), frames);
    float frame1 = mod(frame0 + 1.0, frames);
    float flip = mix(texture(u_FlipbookAtlas, atlasUv(frame0, spriteUv)).a,
            texture(u_FlipbookAtlas, atlasUv(frame1, spriteUv)).a, fract(clock));
    return texture(u_CircleMask, uv).a * flip;
}

// Henyey-Greenstein phase, scaled so isotropic scattering is 1.
float phase(float cosTheta) {
    float g = u_PhaseG;
    float g2 = g * g;
    return (1.0 - g2) / pow(max(1.0 + g2 - 2.0 * g * cosTheta, 1.0e-4), 1.5);
}

void main() {
    float radius = v_CenterRadius.w;
    // Each layer turns by its seed, and slowly with swirl, so stacked layers do not repeat.
    float angle = v_Layer.y * 6.2831 + u_Time * v_Profile2.z * 0.12;
    mat2 turn = mat2(cos(angle), sin(angle), -sin(angle), cos(angle));
    vec2 spriteUv = clamp(turn * (v_Uv * 2.0 - 1.0) * 0.5 + 0.5, 0.0, 1.0);
    float shape = layerShape(v_Uv, spriteUv);

    // Breakup: the sprite noise drifts up with the rise speed, the 3D noise is sampled in world
    // space so neighbouring layers break up together. Plume, pocket and detail contrast widen
    // its effect; source blend (softness) keeps the edge of the sprite soft.
    vec2 noiseUv = spriteUv * 0.6 + vec2(v_Layer.y * 0.37, v_Layer.y * 0.61 - u_Time * max(v_Lighting.w, 0.0) * 0.03);
    vec4 spriteNoise = texture(u_SpriteNoise, noiseUv);
    float worldNoise = texture(u_SmokeNoise, v_WorldPos * v_Profile2.w * 0.25 / u_SmokeNoisePeriod).r;
    float breakup = mix(spriteNoise.r * 0.6 + spriteNoise.g * 0.4, worldNoise, 0.5) - 0.5;
    float contrast = 0.35 * v_Profile0.z + 0.2 * v_Profile0.w + 0.08 * v_Lighting.x;
    shape = clamp(shape * (1.0 + breakup * contrast), 0.0, 1.0);
    shape *= smoothstep(0.0, 1.0 - 0.5 * clamp(v_Profile0.x, 0.0, 1.0), shape);

    // Scene proximity: fades out over about half the layer's radius in front of the scene, so
    // the quad never shows a hard line where it meets a block.
    vec2 screenUv = gl_FragCoord.xy / u_TargetSize;
    float depth = texture(u_Depth, screenUv).r;
    float fade = 1.0;
    if (depth < 1.0) {
        vec4 view = u_IProjMat * vec4(screenUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
        float sceneDepth = -view.z / view.w;
        fade = clamp((sceneDepth - v_ViewDepth) / max(radius * 0.5, 0.05), 0.0, 1.0);
    }
    fade *= 1.0 - smoothstep(u_MaxDistance * 0.85, u_MaxDistance, length(v_WorldPos - u_CameraPos));

    // Opacity of one layer: the density over the layer's own thickness, so a stack of layers
    // adds up to about the same optical depth however many are drawn.
    float extinction = max(v_Profile0.y, 0.0) * 1.6 * shape * max(v_Layer.z, 0.0);
    float alpha = (1.0 - exp(-extinction * max(v_Layer.w, 0.02))) * fade;
    if (alpha <= 0.001) {
        discard;
    }

    vec3 color = v_ColorBrightness.rgb * v_ColorBrightness.a;
    if (u_DebugResolutionColor == 1) {
        color = u_DebugSmokeColor;
    } else if (u_VolumetricLightingEnabled != 1) {
        color *= u_FlatLightMultiplier;
    } else {
        // Shadow: coverage marched across this layer toward the light, over u_ShadowDistance.
        vec3 viewDir = normalize(v_WorldPos - u_CameraPos);
        vec3 light = vec3(u_AmbientLight);
        for (int l = 0; l < 2; l++) {
            vec3 dir = l == 0 ? u_SunDir : u_MoonDir;
            float intensity = l == 0 ? u_SunIntensity : u_MoonIntensity;
            if (intensity <= 0.0001) {
                continue;
            }
            int steps = max(u_ShadowSteps, 1);
            vec2 lightStep = vec2(dot(dir, u_CameraRight), dot(dir, u_CameraUp)) * (u_ShadowDistance / radius * 0.5) / float(steps);
            float opticalDepth = 0.0;
            for (int s = 1; s <= steps; s++) {
                vec2 uv = v_Uv + lightStep * float(s);
                opticalDepth += layerShape(uv, clamp(turn * (uv * 2.0 - 1.0) * 0.5 + 0.5, 0.0, 1.0));
            }
            opticalDepth *= max(v_Profile0.y, 0.0) * u_ShadowDistance / float(steps);
            float shadow = mix(exp(-opticalDepth * u_ShadowDensity), 1.0, u_ShadowLift);
            float visibility = l == 0 ? v_Lighting.y : v_Lighting.z;
            vec3 tint = l == 0 ? u_SunColor : u_MoonColor;
            light += tint * intensity * visibility * (phase(dot(viewDir, dir)) * shadow * u_DirectionalLightStrength + u_MultipleScattering);
        }
        color *= light;
    }
    fragColor = vec4(color * alpha, alpha);
}
