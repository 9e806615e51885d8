package com.example.mathiasfabric.post;

import com.example.mathiasfabric.MathiasFabricClient;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Tileable 3D value-noise fBm (one channel, 64^3) that the smoke shaders sample for shape and
 * pocket breakup. It is built once on the CPU from a fixed hash, so every run looks the same.
 */
public final class SmokeNoiseTexture {
    private static final int SIZE = 64;
    /**
     * Lattice cells of the lowest octave across the texture. A shader samples noise-space point p
     * at p / PERIOD, so one noise unit is one low-octave cell and the pattern repeats every PERIOD
     * units.
     */
    private static final int PERIOD = 4;
    private static final int OCTAVES = 4;

    private static int texture;

    private SmokeNoiseTexture() {
    }

    public static int texture() {
        ensureReady();
        return texture;
    }

    public static float period() {
        return PERIOD;
    }

    public static void ensureReady() {
        // Needs a current context on this thread, like SmokeSpriteTextures.
        if (texture != 0) {
            return;
        }
        long start = System.nanoTime();
        ByteBuffer data = buildNoise();
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // The noise wraps at every face, so REPEAT tiles it without seams.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        // One byte per texel; rows of 64 bytes meet the default unpack alignment of 4.
        GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, SIZE, SIZE, SIZE, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, data);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        double ms = (System.nanoTime() - start) / 1_000_000.0;
        MathiasFabricClient.LOGGER.info("Generated smoke 3D noise texture in {} ms.", String.format("%.1f", ms));
    }

    private static ByteBuffer buildNoise() {
        float[] values = new float[SIZE * SIZE * SIZE];
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        int index = 0;
        for (int z = 0; z < SIZE; z++) {
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Octave o has PERIOD << o cells and half the amplitude of the one before.
                    float sum = 0.0f;
                    float amplitude = 1.0f;
                    for (int o = 0; o < OCTAVES; o++) {
                        int cells = PERIOD << o;
                        float scale = (float) cells / SIZE;
                        sum += amplitude * valueNoise(x * scale, y * scale, z * scale, cells, o);
                        amplitude *= 0.5f;
                    }
                    values[index++] = sum;
                    min = Math.min(min, sum);
                    max = Math.max(max, sum);
                }
            }
        }
        // Summed octaves bunch up around the middle; stretching the actual range to 0..1 gives
        // the shaders the full contrast to threshold against.
        float range = Math.max(max - min, 1.0e-6f);
        ByteBuffer data = BufferUtils.createByteBuffer(values.length);
        for (float value : values) {
            data.put((byte) Math.round((value - min) / range * 255.0f));
        }
        data.flip();
        return data;
    }

    /**
     * Trilinear value noise with a smoothstep fade. Lattice indices wrap at cells, which is what
     * makes each octave tile over the texture.
     */
    private static float valueNoise(float x, float y, float z, int cells, int octave) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        float fx = fade(x - x0);
        float fy = fade(y - y0);
        float fz = fade(z - z0);
        float c000 = lattice(x0, y0, z0, cells, octave);
        float c100 = lattice(x0 + 1, y0, z0, cells, octave);
        float c010 = lattice(x0, y0 + 1, z0, cells, octave);
        float c110 = lattice(x0 + 1, y0 + 1, z0, cells, octave);
        float c001 = lattice(x0, y0, z0 + 1, cells, octave);
        float c101 = lattice(x0 + 1, y0, z0 + 1, cells, octave);
        float c011 = lattice(x0, y0 + 1, z0 + 1, cells, octave);
        float c111 = lattice(x0 + 1, y0 + 1, z0 + 1, cells, octave);
        float a = lerp(lerp(c000, c100, fx), lerp(c010, c110, fx), fy);
        float b = lerp(lerp(c001, c101, fx), lerp(c011, c111, fx), fy);
        return lerp(a, b, fz);
    }

    private static float lattice(int x, int y, int z, int cells, int octave) {
        int h = Math.floorMod(x, cells) * 73856093 ^ Math.floorMod(y, cells) * 19349663
                ^ Math.floorMod(z, cells) * 83492791 ^ octave * 0x27d4eb2d;
        // Integer finaliser mixing, so neighbouring lattice points get unrelated values.
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65535.0f;
    }

    private static float fade(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
