#version 330 core

// Lays one bucket's premultiplied smoke over the frame (blend ONE, ONE_MINUS_SRC_ALPHA). The
// smoke may be at a lower resolution: each full-resolution pixel takes the four nearest smoke
// texels, weighted by distance and by how well the scene distance each was marched against
// matches this pixel's own, so smoke does not bleed across depth edges as a halo.

uniform sampler2D u_SmokeAccum;
uniform sampler2D u_SmokeSceneDepth;
uniform sampler2D u_FullDepth;
// Bound to texture 0 (no scene-colour copy is made); nothing reads it.
uniform sampler2D u_SceneColor;

uniform mat4 u_IProjMat;
// Set with the other camera uniforms; distances need only the inverse projection.
uniform vec3 u_CameraPos;
uniform vec3 u_CameraRight;
uniform vec3 u_CameraUp;
uniform vec3 u_CameraForward;
uniform float u_MaxDistance;
// Horizon Fix: between start and end (metres, clamped to the smoke range) the depth test relaxes
// for distant terrain, and sky specks inside near geometry (cutout leaves) take the surrounding
// smoke in proportion to the fill strength.
uniform float u_HorizonBlendStart;
uniform float u_HorizonBlendEnd;
uniform float u_SkyHoleFillStrength;

in vec2 v_TexCoord;

layout(location = 0) out vec4 fragColor;

const float SKY = 1.0e19;

void main() {
    float depth = texture(u_FullDepth, v_TexCoord).r;
    bool skyPixel = depth >= 1.0;
    float pixelDistance = 1.0e20;
    if (!skyPixel) {
        vec4 view = u_IProjMat * vec4(v_TexCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
        pixelDistance = length(view.xyz / view.w);
    }

    ivec2 size = textureSize(u_SmokeAccum, 0);
    vec2 texel = v_TexCoord * vec2(size) - 0.5;
    ivec2 base = ivec2(floor(texel));
    vec2 f = texel - vec2(base);

    vec4 smoke[4];
    float tapDistance[4];
    float bilinear[4];
    int nearTaps = 0;
    for (int k = 0; k < 4; k++) {
        ivec2 offset = ivec2(k & 1, k >> 1);
        ivec2 coord = clamp(base + offset, ivec2(0), size - 1);
        smoke[k] = texelFetch(u_SmokeAccum, coord, 0);
        tapDistance[k] = texelFetch(u_SmokeSceneDepth, coord, 0).r;
        bilinear[k] = (offset.x == 1 ? f.x : 1.0 - f.x) * (offset.y == 1 ? f.y : 1.0 - f.y);
        nearTaps += tapDistance[k] < SKY ? 1 : 0;
    }

    if (skyPixel) {
        // Sky texels match a sky pixel exactly. A sky speck inside near geometry (a gap in cutout
        // leaves) has only near texels around it, which stopped at the leaves; the fill strength
        // decides how much of their smoke covers the speck instead of leaving it clear.
        vec4 skySmoke = vec4(0.0);
        vec4 nearSmoke = vec4(0.0);
        float skyWeight = 0.0;
        float nearWeight = 0.0;
        for (int k = 0; k < 4; k++) {
            if (tapDistance[k] >= SKY) {
                skySmoke += smoke[k] * bilinear[k];
                skyWeight += bilinear[k];
            } else {
                nearSmoke += smoke[k] * bilinear[k];
                nearWeight += bilinear[k];
            }
        }
        vec4 result = skyWeight > 0.0 ? skySmoke / skyWeight : vec4(0.0);
        if (nearWeight > 0.0) {
            float nearShare = float(nearTaps) / 4.0;
            float fill = clamp(u_SkyHoleFillStrength * 0.5 * nearShare * nearShare * nearShare, 0.0, 1.0);
            result = mix(result, nearSmoke / nearWeight, fill);
        }
        fragColor = result;
        return;
    }

    // Distant terrain between start and end relaxes toward plain bilinear filtering, where depth
    // differences stop mattering and would only leave jagged smoke edges.
    float start = min(u_HorizonBlendStart, u_MaxDistance);
    float end = max(min(u_HorizonBlendEnd, u_MaxDistance), start + 0.001);
    float relax = smoothstep(start, end, pixelDistance);

    vec4 sum = vec4(0.0);
    float weightSum = 0.0;
    int closest = 0;
    float closestDifference = 1.0e30;
    for (int k = 0; k < 4; k++) {
        // Relative difference, so one tolerance serves near and far. Example: 10 m against 11 m
        // is 0.1, which keeps half the weight. A sky texel's smoke ran past this pixel's surface,
        // so it gets none.
        float difference = tapDistance[k] >= SKY
                ? 1.0e6
                : abs(tapDistance[k] - pixelDistance) / max(min(tapDistance[k], pixelDistance), 0.05);
        float depthWeight = 1.0 / (1.0 + difference * difference * 100.0);
        float weight = bilinear[k] * mix(depthWeight, 1.0, relax);
        sum += smoke[k] * weight;
        weightSum += weight;
        if (difference < closestDifference) {
            closestDifference = difference;
            closest = k;
        }
    }
    // When no texel matches (a thin object at a low-resolution edge), the closest match in depth
    // stands in.
    fragColor = weightSum > 1.0e-4 ? sum / weightSum : smoke[closest];
}
