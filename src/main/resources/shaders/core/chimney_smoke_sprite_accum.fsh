#version 330 core

// Fullscreen variant of the flipbook look: each pixel's view ray crosses a stack of
// camera-facing sprite layers per emitter of the batch, rising with the smoke, and sums their
// coverage. Same outputs as the ray-marched accumulation: premultiplied smoke, and the pixel's
// scene distance, written whatever the emitter count.

#define MAX_EMITTERS 32
#define LAYERS 24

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
uniform vec3 u_CameraPos;
uniform vec3 u_CameraRight;
uniform vec3 u_CameraUp;
uniform vec3 u_CameraForward;
uniform float u_TanHalfFovY;
uniform float u_Aspect;
uniform float u_Time;
uniform float u_MaxDistance;

uniform int u_DebugResolutionColor;
uniform vec3 u_DebugSmokeColor;
uniform float u_FlatLightMultiplier;

uniform int u_EmitterStart;
uniform int u_EmitterCount;
uniform vec3 u_EmitterPos[MAX_EMITTERS];
uniform float u_EmitterSeed[MAX_EMITTERS];
uniform float u_Height[MAX_EMITTERS];
uniform float u_BaseRadius[MAX_EMITTERS];
uniform float u_TopRadius[MAX_EMITTERS];
uniform float u_Density[MAX_EMITTERS];
uniform float u_TopThinness[MAX_EMITTERS];
uniform float u_RiseSpeed[MAX_EMITTERS];
uniform float u_FlowSpeed[MAX_EMITTERS];
uniform float u_WindX[MAX_EMITTERS];
uniform float u_WindZ[MAX_EMITTERS];
uniform float u_NoiseScale[MAX_EMITTERS];
uniform vec3 u_SmokeColor[MAX_EMITTERS];
uniform float u_Brightness[MAX_EMITTERS];

in vec2 v_TexCoord;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragSceneDepth;

vec2 atlasUv(float frame, vec2 uv) {
    int cols = max(u_FlipbookCols, 1);
    int rows = max(u_FlipbookRows, 1);
    int index = int(frame);
    return (vec2(float(index % cols), float(index / cols)) + uv) / vec2(float(cols), float(rows));
}

void main() {
    vec2 ndc = v_TexCoord * 2.0 - 1.0;
    float depth = texture(u_Depth, v_TexCoord).r;
    // Cleared depth (sky) counts as infinitely far, matching the target's clear value.
    float sceneDistance = 1.0e20;
    if (depth < 1.0) {
        vec4 view = u_IProjMat * vec4(ndc, depth * 2.0 - 1.0, 1.0);
        sceneDistance = length(view.xyz / view.w);
    }
    fragSceneDepth = vec4(sceneDistance, 0.0, 0.0, 0.0);

    vec3 rayDir = normalize(u_CameraForward
            + u_CameraRight * (ndc.x * u_TanHalfFovY * u_Aspect)
            + u_CameraUp * (ndc.y * u_TanHalfFovY));
    float facing = dot(rayDir, u_CameraForward);
    float frames = float(max(u_FlipbookFrameCount, 1));

    vec3 color = vec3(0.0);
    float coverageSum = 0.0;
    float transmittance = 1.0;
    for (int k = 0; k < u_EmitterCount; k++) {
        int i = u_EmitterStart + k;
        float height = max(u_Height[i], 0.05);
        float seed = u_EmitterSeed[i];
        vec3 tint = u_DebugResolutionColor == 1 ? u_DebugSmokeColor : u_SmokeColor[i] * u_Brightness[i] * u_FlatLightMultiplier;
        float fadeStart = mix(0.85, 0.35, clamp(u_TopThinness[i] / 4.0, 0.0, 1.0));
        for (int j = 0; j < LAYERS; j++) {
            // Layers stream upward at the rise speed and wrap back to the source.
            float h = fract((float(j) + 0.5) / float(LAYERS) + u_Time * max(u_RiseSpeed[i], 0.0) * 0.55 / height);
            vec2 lean = vec2(u_WindX[i], u_WindZ[i]) * 1.6 * h * (0.5 + 0.5 * h);
            vec3 center = u_EmitterPos[i] + vec3(lean.x, h * height, lean.y);
            float radius = max(mix(u_BaseRadius[i], u_TopRadius[i], smoothstep(0.0, 1.0, h)), 0.02);

            // Where the ray crosses the camera-facing plane through the layer's centre.
            float t = dot(center - u_CameraPos, u_CameraForward) / facing;
            if (t <= 0.0 || t >= sceneDistance || t >= u_MaxDistance) {
                continue;
            }
            vec3 local = u_CameraPos + rayDir * t - center;
            vec2 uv = vec2(dot(local, u_CameraRight), dot(local, u_CameraUp)) / radius * 0.5 + 0.5;
            if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) {
                continue;
            }

            float layerSeed = seed + float(j) * 0.173;
            float clock = u_Time * (0.6 + 0.9 * max(u_FlowSpeed[i], 0.0)) + layerSeed * 7.31;
            float frame0 = mod(floor(clock), frames);
            float flip = mix(texture(u_FlipbookAtlas, atlasUv(frame0, uv)).a,
                    texture(u_FlipbookAtlas, atlasUv(mod(frame0 + 1.0, frames), uv)).a, fract(clock));
            float shape = texture(u_CircleMask, uv).a * flip;
            vec4 spriteNoise = texture(u_SpriteNoise, uv * 0.6 + vec2(layerSeed * 0.37, layerSeed * 0.61));
            float worldNoise = texture(u_SmokeNoise, (u_CameraPos + rayDir * t) * u_NoiseScale[i] * 0.25 / u_SmokeNoisePeriod).r;
            shape = clamp(shape * (1.0 + (mix(spriteNoise.r, worldNoise, 0.5) - 0.5)), 0.0, 1.0);

            float cycleFade = smoothstep(0.0, 0.1, h) * (1.0 - smoothstep(fadeStart, 1.0, h));
            float alpha = 1.0 - exp(-max(u_Density[i], 0.0) * 1.6 * shape * cycleFade * height / float(LAYERS) * 8.0);
            // Summed independently of order: colour by coverage share, opacity by the product of
            // what each layer lets through.
            color += tint * alpha;
            coverageSum += alpha;
            transmittance *= 1.0 - alpha;
        }
    }
    float opacity = 1.0 - transmittance;
    fragColor = coverageSum > 0.0 ? vec4(color / coverageSum * opacity, opacity) : vec4(0.0);
}
