#version 330 core

// Ray-marched smoke (RAY emitters). Each pixel marches its view ray through the plumes of the
// uploaded batch, from u_EmitterStart for u_EmitterCount emitters, and stops at the scene and at
// u_MaxDistance. Output 0 is premultiplied smoke; output 1 the pixel's scene distance, written
// even with no emitters (the first pass of a bucket runs with a count of 0 to write it).

#define MAX_EMITTERS 32

uniform sampler2D u_Depth;
uniform sampler3D u_SmokeNoise;
uniform float u_SmokeNoisePeriod;

uniform mat4 u_IProjMat;
uniform vec3 u_CameraPos;
uniform vec3 u_CameraRight;
uniform vec3 u_CameraUp;
uniform vec3 u_CameraForward;
uniform float u_TanHalfFovY;
uniform float u_Aspect;

uniform float u_Time;
uniform int u_Steps;
uniform float u_StepScale;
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

uniform int u_EmitterStart;
uniform int u_EmitterCount;
uniform vec3 u_EmitterPos[MAX_EMITTERS];
uniform float u_EmitterSeed[MAX_EMITTERS];
uniform float u_Height[MAX_EMITTERS];
uniform float u_BaseRadius[MAX_EMITTERS];
uniform float u_TopRadius[MAX_EMITTERS];
uniform float u_Softness[MAX_EMITTERS];
uniform float u_Density[MAX_EMITTERS];
uniform float u_PlumeContrast[MAX_EMITTERS];
uniform float u_PocketContrast[MAX_EMITTERS];
uniform float u_TopThinness[MAX_EMITTERS];
uniform float u_DetachAmount[MAX_EMITTERS];
uniform float u_Cloudiness[MAX_EMITTERS];
uniform float u_RiseSpeed[MAX_EMITTERS];
uniform float u_FlowSpeed[MAX_EMITTERS];
uniform float u_WindX[MAX_EMITTERS];
uniform float u_WindZ[MAX_EMITTERS];
uniform float u_Swirl[MAX_EMITTERS];
uniform float u_NoiseScale[MAX_EMITTERS];
uniform vec3 u_SmokeColor[MAX_EMITTERS];
uniform float u_Brightness[MAX_EMITTERS];
uniform float u_BlockLight[MAX_EMITTERS];
uniform float u_SunVisibilityBase[MAX_EMITTERS];
uniform float u_SunVisibilityTop[MAX_EMITTERS];
uniform float u_MoonVisibilityBase[MAX_EMITTERS];
uniform float u_MoonVisibilityTop[MAX_EMITTERS];

in vec2 v_TexCoord;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fragSceneDepth;

// The 3D noise at frequency f of noise-space point q, moved by offset (noise units at f = 1). The
// offset is wrapped after scaling, at the period where the noise repeats exactly, so it keeps
// its precision however long the session runs.
float smokeNoise(vec3 q, float f, vec3 offset) {
    return texture(u_SmokeNoise, (q * f + mod(offset * f, u_SmokeNoisePeriod)) / u_SmokeNoisePeriod).r;
}

// The plume axis at height fraction h: it leans downwind (the bend grows faster than linearly,
// reaching 1.6 times the wind vector, in blocks, at the top) and sways with swirl.
vec2 plumeAxis(int i, float h) {
    vec2 wind = vec2(u_WindX[i], u_WindZ[i]);
    float phase = u_Time * (0.35 + 0.25 * u_FlowSpeed[i]) + u_EmitterSeed[i] * 6.2831;
    vec2 sway = vec2(sin(h * 5.3 + phase), cos(h * 4.1 + phase * 0.83));
    float swayReach = u_Swirl[i] * 0.13 * min(max(u_BaseRadius[i], u_TopRadius[i]), 4.0);
    return wind * 1.6 * h * (0.5 + 0.5 * h) + sway * swayReach * h;
}

// Width at height fraction h; the top loosens and puffs out a little wider.
float plumeRadius(int i, float h) {
    float upper = smoothstep(0.45, 1.0, h);
    float widen = 1.0 + upper * (0.06 * u_DetachAmount[i] + 0.04 * u_Cloudiness[i]);
    return max(mix(u_BaseRadius[i], u_TopRadius[i], smoothstep(0.0, 1.0, h)) * widen, 0.01);
}

// Extinction (per metre) of emitter i at world point p, and the height fraction there.
float plumeDensity(int i, vec3 p, out float h) {
    vec3 local = p - u_EmitterPos[i];
    h = local.y / max(u_Height[i], 0.05);
    if (h <= 0.0 || h >= 1.0) {
        return 0.0;
    }
    vec2 radial = local.xz - plumeAxis(i, h);
    float radius = plumeRadius(i, h);
    float upper = smoothstep(0.35, 1.0, h);

    // Noise space rides with the smoke: it rises at u_RiseSpeed and churns at u_FlowSpeed. The
    // seed shifts each emitter to its own part of the tiling noise.
    float ns = max(u_NoiseScale[i], 0.05);
    float seed = u_EmitterSeed[i];
    vec3 q = vec3(radial.x, local.y, radial.y) * ns + vec3(seed * 1.37, seed * 0.71, seed * 2.13);
    float rise = u_Time * u_RiseSpeed[i] * ns;
    float churn = u_Time * u_FlowSpeed[i] * 0.12;
    float shape = smokeNoise(q, 1.0, vec3(churn, -rise, -churn));
    float pocket = smokeNoise(q, 2.3, vec3(-churn, churn - rise, 0.0));
    float puff = smokeNoise(q, 0.45, vec3(0.0, -churn - rise, churn));

    // Outline breakup: plume contrast bends the edge in and out, cloudiness adds big soft bulges
    // toward the top, and the fine pocket noise frays it.
    float r = length(radial) / radius;
    r += (shape - 0.5) * u_PlumeContrast[i] * 0.3;
    r -= (puff - 0.5) * u_Cloudiness[i] * 0.2 * upper;
    r += (pocket - 0.5) * 0.25;
    // Softness sets how far in from the edge the density starts to fall off.
    float density = 1.0 - smoothstep(1.0 - 0.6 * clamp(u_Softness[i], 0.05, 1.0), 1.0, r);
    if (density <= 0.0) {
        return 0.0;
    }

    // Pockets: the detail noise always varies the density a little; pocket contrast sharpens it
    // into dense and empty patches.
    float pocketContrast = clamp(u_PocketContrast[i] / 4.0, 0.0, 1.0);
    float pockets = clamp(0.5 + (pocket - 0.5) * (1.0 + 4.0 * pocketContrast), 0.0, 1.0);
    density *= mix(0.55 + 0.9 * pocket, pockets * 1.6, pocketContrast);

    // Detach: toward the top, thin parts of the noise drop out and the rest floats as loose puffs.
    float detachCut = clamp(u_DetachAmount[i] / 4.0, 0.0, 1.0) * upper * 0.6;
    density *= smoothstep(detachCut, detachCut + 0.25, shape * 0.6 + pocket * 0.4);

    // Thinning: density fades in just above the source and out toward the top; top thinness
    // moves the start of the fade down the plume.
    float fadeStart = mix(0.92, 0.30, clamp(u_TopThinness[i] / 4.0, 0.0, 1.0));
    density *= smoothstep(0.0, 0.04, h) * (1.0 - smoothstep(fadeStart, 1.0, h));
    return density * max(u_Density[i], 0.0) * 1.6;
}

// Henyey-Greenstein phase, scaled so isotropic scattering is 1.
float phase(float cosTheta) {
    float g = u_PhaseG;
    float g2 = g * g;
    return (1.0 - g2) / pow(max(1.0 + g2 - 2.0 * g * cosTheta, 1.0e-4), 1.5);
}

// Light left after marching u_ShadowSteps samples toward the light through the same plume,
// lifted by u_ShadowLift so the shaded side never goes fully black.
float shadow(int i, vec3 p, vec3 lightDir) {
    int steps = max(u_ShadowSteps, 1);
    float stepLength = u_ShadowDistance / float(steps);
    float opticalDepth = 0.0;
    float h;
    for (int s = 0; s < steps; s++) {
        opticalDepth += plumeDensity(i, p + lightDir * (float(s) + 0.5) * stepLength, h);
    }
    float transmittance = exp(-opticalDepth * stepLength * u_ShadowDensity);
    return mix(transmittance, 1.0, u_ShadowLift);
}

vec3 smokeColor(int i, vec3 p, float h, vec3 rayDir) {
    vec3 base = u_SmokeColor[i] * u_Brightness[i];
    if (u_DebugResolutionColor == 1) {
        return u_DebugSmokeColor;
    }
    if (u_VolumetricLightingEnabled != 1) {
        return base * u_FlatLightMultiplier;
    }
    // Per-emitter sky visibility is sampled at the base and the top of the plume on the CPU.
    float along = smoothstep(0.18, 0.92, h);
    vec3 light = vec3(u_AmbientLight + u_BlockLight[i]);
    if (u_SunIntensity > 0.0001) {
        float visibility = mix(u_SunVisibilityBase[i], u_SunVisibilityTop[i], along);
        float direct = phase(dot(rayDir, u_SunDir)) * shadow(i, p, u_SunDir) * u_DirectionalLightStrength;
        light += u_SunColor * u_SunIntensity * visibility * (direct + u_MultipleScattering);
    }
    if (u_MoonIntensity > 0.0001) {
        float visibility = mix(u_MoonVisibilityBase[i], u_MoonVisibilityTop[i], along);
        float direct = phase(dot(rayDir, u_MoonDir)) * shadow(i, p, u_MoonDir) * u_DirectionalLightStrength;
        light += u_MoonColor * u_MoonIntensity * visibility * (direct + u_MultipleScattering);
    }
    return base * light;
}

// Entry and exit distances of the ray through emitter i's bounds: a box around the leaning plume
// at its widest, with the most that the outline breakup can push the edge out. Returns exit <
// entry when the ray misses.
vec2 boundsHit(int i, vec3 origin, vec3 dir) {
    float widest = max(u_BaseRadius[i], u_TopRadius[i]) * (1.0 + 0.06 * u_DetachAmount[i] + 0.04 * u_Cloudiness[i]);
    float reach = widest * (1.125 + 0.15 * u_PlumeContrast[i] + 0.1 * u_Cloudiness[i])
            + 1.6 * length(vec2(u_WindX[i], u_WindZ[i]))
            + u_Swirl[i] * 0.13 * min(max(u_BaseRadius[i], u_TopRadius[i]), 4.0);
    vec3 boxMin = u_EmitterPos[i] - vec3(reach, 0.0, reach);
    vec3 boxMax = u_EmitterPos[i] + vec3(reach, max(u_Height[i], 0.05), reach);
    vec3 inv = 1.0 / dir;
    vec3 t0 = (boxMin - origin) * inv;
    vec3 t1 = (boxMax - origin) * inv;
    vec3 tNear = min(t0, t1);
    vec3 tFar = max(t0, t1);
    return vec2(max(max(tNear.x, tNear.y), tNear.z), min(min(tFar.x, tFar.y), tFar.z));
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

    // The march covers only the span where the ray is inside some emitter's bounds.
    float start = 1.0e20;
    float end = 0.0;
    for (int k = 0; k < u_EmitterCount; k++) {
        vec2 hit = boundsHit(u_EmitterStart + k, u_CameraPos, rayDir);
        if (hit.y > max(hit.x, 0.0)) {
            start = min(start, max(hit.x, 0.0));
            end = max(end, hit.y);
        }
    }
    end = min(end, min(sceneDistance, u_MaxDistance));
    if (end <= start) {
        fragColor = vec4(0.0);
        return;
    }

    int steps = clamp(int(float(u_Steps) * u_StepScale), 1, 512);
    float stepLength = (end - start) / float(steps);
    // A per-pixel offset along the first step turns banding into fine noise.
    float jitter = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453);

    vec3 color = vec3(0.0);
    float transmittance = 1.0;
    for (int s = 0; s < steps; s++) {
        vec3 p = u_CameraPos + rayDir * (start + (float(s) + jitter) * stepLength);
        float extinction = 0.0;
        vec3 emitted = vec3(0.0);
        for (int k = 0; k < u_EmitterCount; k++) {
            int i = u_EmitterStart + k;
            float h;
            float density = plumeDensity(i, p, h);
            if (density > 0.0001) {
                extinction += density;
                emitted += density * smokeColor(i, p, h, rayDir);
            }
        }
        if (extinction > 0.0) {
            // Front-to-back: this step's share of the remaining light, coloured by the density
            // weighted mix of the emitters present here.
            float absorbed = 1.0 - exp(-extinction * stepLength);
            color += transmittance * absorbed * emitted / extinction;
            transmittance *= 1.0 - absorbed;
            if (transmittance < 0.003) {
                break;
            }
        }
    }
    fragColor = vec4(color, 1.0 - transmittance);
}
