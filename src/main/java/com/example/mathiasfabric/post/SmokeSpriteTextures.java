/*
 * Builds three procedural RGBA8 textures on the CPU and uploads them to OpenGL: four-channel
 * fractal noise, a soft radial mask, and a 4x4 atlas of sixteen animated smoke frames. Each id
 * getter calls ensureReady, so the work happens on first use. Every builder draws on the same
 * hash-based value noise through fbm and valueNoise. The ids stay in static fields until delete
 * frees them and clears the flag, after which the next getter rebuilds all three; every GL call
 * needs a current context on the calling thread.
 */
package com.example.mathiasfabric.post;

import com.example.mathiasfabric.MathiasFabricClient;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public final class SmokeSpriteTextures {

	private static final int NOISE_SIZE = 256;
	private static final int CELL_SIZE = 128;
	private static final int COLS = 4;
	private static final int ROWS = 4;
	private static final int FRAME_COUNT = 16;
	/**
	 * One side length used for both width and height: 128 * 4 = 512, so frames 0 to 15 at rows
	 * frame / COLS = 0 to 3 fill the square exactly.
	 */
	private static final int ATLAS_SIZE = CELL_SIZE * COLS;

	private static int noiseTexture;
	private static int circleMaskTexture;
	private static int flipbookAtlasTexture;
	private static boolean generated;

	private SmokeSpriteTextures() {
	}

	public static int noiseTexture() {
		ensureReady();
		return noiseTexture;
	}

	public static int circleMaskTexture() {
		ensureReady();
		return circleMaskTexture;
	}

	public static int flipbookAtlasTexture() {
		ensureReady();
		return flipbookAtlasTexture;
	}

	public static int flipbookCols() {
		return COLS;
	}

	public static int flipbookRows() {
		return ROWS;
	}

	public static int flipbookFrameCount() {
		return FRAME_COUNT;
	}

	public static void ensureReady() {
		// If any id is zero, all three textures are rebuilt, not just the missing one.
		if (generated && noiseTexture != 0 && circleMaskTexture != 0 && flipbookAtlasTexture != 0) {
			return;
		}
		long start = System.nanoTime();
		noiseTexture = upload2D(buildNoiseTexture(), NOISE_SIZE, GL11.GL_REPEAT);
		circleMaskTexture = upload2D(buildCircleMaskTexture(), NOISE_SIZE, GL12.GL_CLAMP_TO_EDGE);
		flipbookAtlasTexture = upload2D(buildFlipbookAtlasTexture(), ATLAS_SIZE, GL12.GL_CLAMP_TO_EDGE);
		generated = true;
		double ms = (System.nanoTime() - start) / 1_000_000.0;
		MathiasFabricClient.LOGGER.info("Generated smoke flipbook/noise textures in {} ms.", String.format("%.1f", ms));
	}

	public static void delete() {
		if (noiseTexture != 0) {
			GL11.glDeleteTextures(noiseTexture);
		}
		if (circleMaskTexture != 0) {
			GL11.glDeleteTextures(circleMaskTexture);
		}
		if (flipbookAtlasTexture != 0) {
			GL11.glDeleteTextures(flipbookAtlasTexture);
		}
		noiseTexture = 0;
		circleMaskTexture = 0;
		flipbookAtlasTexture = 0;
		generated = false;
	}

	private static int upload2D(ByteBuffer data, int size, int wrap) {
		// The game's binding on the active unit is put back afterwards, as the smoke passes do.
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		int tex = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
		// Only level 0 is uploaded, so capping the max level at 0 makes the texture complete
		// without mipmaps.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
		// Reads size * size * 4 bytes from the buffer's position, which each builder leaves at 0.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, size, size, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
		return tex;
	}

	private static ByteBuffer buildCircleMaskTexture() {
		ByteBuffer data = BufferUtils.createByteBuffer(NOISE_SIZE * NOISE_SIZE * 4);
		for (int y = 0; y < NOISE_SIZE; y++) {
			// Maps pixel centres to [-1, 1]: y = 0 gives (0.5 / 256) * 2 - 1 ≈ -0.996, and y = 255
			// gives ≈ +0.996.
			float fy = ((y + 0.5f) / NOISE_SIZE) * 2.0f - 1.0f;
			for (int x = 0; x < NOISE_SIZE; x++) {
				float fx = ((x + 0.5f) / NOISE_SIZE) * 2.0f - 1.0f;
				float r = (float) Math.sqrt(fx * fx + fy * fy);
				float softEdge = 1.0f - smoothstep(0.40f, 1.0f, r);
				float body = (float) Math.exp(-r * r * 1.08f);
				// At the centre r ≈ 0, softEdge and body are 1, so the mask is lerp(0.78, 1.08,
				// 0.58) = 0.954, stored as 243. At r ≥ 1 softEdge is 0 and the mask is 0. All four
				// channels get the same value.
				float mask = clamp01(softEdge * lerp(0.78f, body * 1.08f, 0.58f));
				int v = Math.round(mask * 255.0f);
				data.put((byte) v).put((byte) v).put((byte) v).put((byte) v);
			}
		}
		data.flip();
		return data;
	}

	private static ByteBuffer buildNoiseTexture() {
		ByteBuffer data = BufferUtils.createByteBuffer(NOISE_SIZE * NOISE_SIZE * 4);
		for (int y = 0; y < NOISE_SIZE; y++) {
			for (int x = 0; x < NOISE_SIZE; x++) {
				float u = x / (float) NOISE_SIZE;
				float v = y / (float) NOISE_SIZE;
				// Each channel holds an independent fbm layer at a higher frequency (5, 9, 17,
				// 31), with its own offset and salt, so a shader can pick a detail scale per
				// channel.
				float n0 = fbm(u * 5.0f, v * 5.0f, 0.0f);
				float n1 = fbm(u * 9.0f + 17.3f, v * 9.0f - 4.6f, 29.0f);
				float n2 = fbm(u * 17.0f - 2.1f, v * 17.0f + 13.7f, 71.0f);
				float n3 = fbm(u * 31.0f + 8.8f, v * 31.0f - 10.4f, 113.0f);
				data.put((byte) Math.round(clamp01(n0) * 255.0f));
				data.put((byte) Math.round(clamp01(n1) * 255.0f));
				data.put((byte) Math.round(clamp01(n2) * 255.0f));
				data.put((byte) Math.round(clamp01(n3) * 255.0f));
			}
		}
		data.flip();
		return data;
	}

	private static ByteBuffer buildFlipbookAtlasTexture() {
		ByteBuffer data = BufferUtils.createByteBuffer(ATLAS_SIZE * ATLAS_SIZE * 4);

		// Frames are laid out row by row in a COLS x ROWS grid of cells.
		for (int frame = 0; frame < FRAME_COUNT; frame++) {
			// Frame 5 lands in column 5 % 4 = 1 and row 5 / 4 = 1, so its cell starts at (128,
			// 128).
			int cellX = (frame % COLS) * CELL_SIZE;
			int cellY = (frame / COLS) * CELL_SIZE;
			// t steps by 1/16 from 0 to 15/16 and never reaches 1.
			float t = frame / (float) FRAME_COUNT;

			for (int y = 0; y < CELL_SIZE; y++) {
				for (int x = 0; x < CELL_SIZE; x++) {
					int atlasX = cellX + x;
					int atlasY = cellY + y;
					// Absolute index, so cells can be written in any order; frame 5 at x = y = 0
					// gives (128 * 512 + 128) * 4 = 262656.
					int index = (atlasY * ATLAS_SIZE + atlasX) * 4;

					float lx = ((x + 0.5f) / CELL_SIZE) * 2.0f - 1.0f;
					float ly = ((y + 0.5f) / CELL_SIZE) * 2.0f - 1.0f;
					float alpha = frameSmokeAlpha(lx, ly, t);
					int v = Math.round(clamp01(alpha) * 255.0f);
					data.put(index, (byte) v);
					data.put(index + 1, (byte) v);
					data.put(index + 2, (byte) v);
					data.put(index + 3, (byte) v);
				}
			}
		}

		// No flip is needed: the absolute puts leave the position at 0 and the limit at capacity.
		return data;
	}

	private static float frameSmokeAlpha(float x, float y, float t) {
		float r = (float) Math.sqrt(x * x + y * y);
		float baseMask = 1.0f - smoothstep(0.52f, 1.0f, r);
		float rounded = (float) Math.exp(-r * r * 0.92f);
		float mask = clamp01(baseMask * lerp(0.72f, rounded * 1.18f, 0.64f));
		// Pixels with r ≥ 1 get a mask of 0 and skip all the noise work.
		if (mask <= 0.0f) {
			return 0.0f;
		}

		// The swirl terms warp the sampling position by a few tenths, and the warp changes with t,
		// so the noise appears to drift and curl from frame to frame.
		float swirlA = (float) Math.sin((t * Math.PI * 2.0 * 0.85 + y * 2.6f) ) * 0.10f;
		float swirlB = (float) Math.cos((t * Math.PI * 2.0 * 0.55 - x * 2.1f) ) * 0.08f;
		float flowX = x + swirlA + swirlB + 0.07f * (float) Math.sin((y + t * 0.9f) * 5.5f);
		float flowY = y - 0.13f * t + 0.09f * (float) Math.cos((x - t * 0.6f) * 4.2f);

		float broad = fbm(flowX * 1.55f + t * 0.75f, flowY * 1.55f - t * 0.62f, 2.0f);
		float medium = fbm(flowX * 3.2f - t * 1.2f, flowY * 3.2f + t * 0.8f, 17.0f);
		float detail = fbm(flowX * 6.8f + t * 2.1f, flowY * 6.8f - t * 1.7f, 39.0f);

		// The three Gaussian lobes move with t to make the puff lumpy and slowly rising; the
		// shifts in y grow with t.
		float lobe1 = gaussian(x - 0.18f * (float) Math.sin(t * 6.283f + 0.9f), y + 0.08f - 0.14f * t, 0.42f, 0.36f);
		float lobe2 = gaussian(x + 0.21f * (float) Math.cos(t * 6.283f * 0.73f + 1.4f), y - 0.02f - 0.10f * t, 0.35f, 0.31f);
		float lobe3 = gaussian(x * 1.05f, y - 0.22f * t, 0.52f, 0.48f);
		float core = broad * 0.42f + medium * 0.36f + detail * 0.22f;

		float lobeShape = clamp01(lobe1 * 0.55f + lobe2 * 0.38f + lobe3 * 0.52f);
		float shaped = core * (0.68f + lobeShape * 0.56f);

		float edgeFade = 1.0f - smoothstep(0.16f, 0.96f, r);
		// The threshold is lower near the centre, so the middle stays denser. At r = 0 and t = 0
		// it is 0.30 - 0.11 = 0.19; near the edge it approaches 0.30, with a further ±0.05 swing
		// over the cycle.
		float threshold = 0.30f - edgeFade * 0.11f + 0.05f * (float) Math.sin(t * 6.283f);
		float alpha = smoothstep(threshold, 0.95f, shaped) * mask;
		alpha *= lerp(0.88f, 1.06f, lobeShape);

		float radialOut = 1.0f - smoothstep(0.90f, 1.10f, r);
		alpha *= radialOut;
		return clamp01(alpha);
	}

	private static float gaussian(float x, float y, float sx, float sy) {
		// The floor of 0.0001 keeps a zero width from dividing by zero.
		float nx = x / Math.max(0.0001f, sx);
		float ny = y / Math.max(0.0001f, sy);
		return (float) Math.exp(-(nx * nx + ny * ny) * 0.5f);
	}

	private static float fbm(float x, float y, float salt) {
		float sum = 0.0f;
		float amp = 0.5f;
		float freq = 1.0f;
		float norm = 0.0f;
		// Five octaves with amplitudes 0.5 down to 0.03125 give norm = 0.96875. Dividing by it
		// keeps the result in [0, 1), since each valueNoise sample is in [0, 1). Shifting the salt
		// by 37 per octave gives each octave different hashes.
		for (int octave = 0; octave < 5; octave++) {
			sum += valueNoise(x * freq, y * freq, salt + octave * 37.0f) * amp;
			norm += amp;
			amp *= 0.5f;
			freq *= 2.0f;
		}
		if (norm <= 0.0f) {
			return 0.0f;
		}
		return sum / norm;
	}

	private static float valueNoise(float x, float y, float salt) {
		// Lattice coordinates wrap so the noise tiles every NOISE_SIZE units.
		int x0 = floorMod((int) Math.floor(x), NOISE_SIZE);
		int y0 = floorMod((int) Math.floor(y), NOISE_SIZE);
		// Because 256 is a power of two, masking with 255 equals taking the value mod 256, so x0 =
		// 255 gives x1 = 0.
		int x1 = (x0 + 1) & (NOISE_SIZE - 1);
		int y1 = (y0 + 1) & (NOISE_SIZE - 1);

		// Applying 3t² - 2t³ to the fractional part gives the interpolation zero slope at lattice
		// points, which hides the grid.
		float tx = smooth(x - (float) Math.floor(x));
		float ty = smooth(y - (float) Math.floor(y));

		float n00 = hash(x0, y0, salt);
		float n10 = hash(x1, y0, salt);
		float n01 = hash(x0, y1, salt);
		float n11 = hash(x1, y1, salt);

		float nx0 = lerp(n00, n10, tx);
		float nx1 = lerp(n01, n11, tx);
		return lerp(nx0, nx1, ty);
	}

	// Pseudo-random value in [0, 1) for a lattice point.
	private static float hash(int x, int y, float salt) {
		double dot = x * 127.1 + y * 311.7 + salt * 74.7;
		double v = Math.sin(dot) * 43758.5453123;
		// Subtracting floor(v) gives a fractional part that is non-negative even when sin makes v
		// negative.
		return (float) (v - Math.floor(v));
	}

	private static float smoothstep(float edge0, float edge1, float x) {
		// The max() guard keeps equal edges from dividing by zero; x is clamped to [0, 1] before
		// the cubic is applied.
		float t = clamp01((x - edge0) / Math.max(1.0e-6f, edge1 - edge0));
		return t * t * (3.0f - 2.0f * t);
	}

	private static float smooth(float t) {
		return t * t * (3.0f - 2.0f * t);
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static float clamp01(float v) {
		return Math.max(0.0f, Math.min(1.0f, v));
	}

	private static int floorMod(int value, int mod) {
		// Java's % keeps the dividend's sign, so -3 % 256 is -3, which this corrects to 253.
		int r = value % mod;
		return r < 0 ? r + mod : r;
	}
}
