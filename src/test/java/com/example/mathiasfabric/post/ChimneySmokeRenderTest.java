package com.example.mathiasfabric.post;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.TestClient;
import com.example.mathiasfabric.client.ChimneySmokeEmitters;
import com.example.mathiasfabric.client.ChimneySmokeSettings;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1041;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * The smoke-drawing job: with a real GL context (hidden window, Mesa under Xvfb), one frame of
 * ChimneyPostProcessor.render over a sky-only scene puts a plume in front of the camera, and
 * touches nothing far from it or when smoke is switched off, nor the game's texture bindings.
 */
class ChimneySmokeRenderTest {
    private static final int W = 320;
    private static final int H = 240;
    /**
     * A red smoke against the blue sky, so the test can tell the emitter's colour arrived.
     */
    private static final float[] SMOKE_RGB = {0.9F, 0.25F, 0.15F};

    private static long window;

    @BeforeAll
    static void createContext() {
        assertTrue(GLFW.glfwInit(), "GLFW could not start (no display?)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(W, H, "smoke test", 0L, 0L);
        assertTrue(window != 0L, "no GL 3.3 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    @AfterAll
    static void destroyContext() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    @AfterEach
    void dropEmitters() {
        ChimneySmokeEmitters.setServerControlled(false);
        ChimneySmokeSettings.resetDefaults();
    }

    @ParameterizedTest
    @EnumSource(value = ChimneySmokeSettings.RendererMode.class, names = {"RAYMARCH", "TEXTURE"})
    void plumeDrawsInFrontOfTheCameraAndNowhereElse(ChimneySmokeSettings.RendererMode mode) {
        Frame frame = frameWithEmitter(mode);
        byte[] before = frame.pixels();
        frame.render();
        byte[] after = frame.pixels();

        // Along the plume's axis, from a fifth to three fifths of its height, the blue sky turns
        // to red smoke: red now outweighs blue.
        int changed = 0;
        for (float h = 0.2F; h <= 0.6F; h += 0.1F) {
            int[] px = frame.project(0.0F, 64.0F + h * frame.height, 6.0F);
            int i = (px[1] * W + px[0]) * 4;
            if ((before[i] & 0xFF) < (before[i + 2] & 0xFF) && (after[i] & 0xFF) > (after[i + 2] & 0xFF) + 10) {
                changed++;
            }
        }
        assertTrue(changed >= 4, mode + ": plume pixels changed " + changed + " of 5");

        // The left and right edges of the frame, far from the plume, keep the sky.
        for (int y = 0; y < H; y += 8) {
            for (int x : new int[] {0, 1, 2, W - 3, W - 2, W - 1}) {
                int i = (y * W + x) * 4;
                assertEquals(before[i] & 0xFF, after[i] & 0xFF, mode + " at " + x + "," + y);
                assertEquals(before[i + 2] & 0xFF, after[i + 2] & 0xFF, mode + " at " + x + "," + y);
            }
        }
    }

    @Test
    void smokeSwitchedOffChangesNothing() {
        Frame frame = frameWithEmitter(ChimneySmokeSettings.RendererMode.RAYMARCH);
        ChimneySmokeSettings.enabled = false;
        byte[] before = frame.pixels();
        frame.render();
        assertArrayEquals(before, frame.pixels());
    }

    @Test
    void theGamesTextureBindingsAreBackAfterTheFrame() {
        Frame frame = frameWithEmitter(ChimneySmokeSettings.RendererMode.TEXTURE);
        int[] textures = new int[5];
        GL11.glGenTextures(textures);
        for (int unit = 0; unit < textures.length; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
        }
        frame.render();
        for (int unit = 0; unit < textures.length; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            assertEquals(textures[unit], GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D), "unit " + unit);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glDeleteTextures(textures);
    }

    /**
     * A fresh world and player looking along +z and a little up, one emitter of the given mode 6
     * blocks ahead on the ground, and a main framebuffer holding only sky (colour cleared, depth
     * 1).
     */
    private static Frame frameWithEmitter(ChimneySmokeSettings.RendererMode mode) {
        class_310 client = TestClient.start();
        ChimneySmokeSettings.ensureLoaded();
        ChimneySmokeSettings.enabled = true;
        ChimneySmokeSettings.resolutionMode = ChimneySmokeSettings.ResolutionMode.FULL;
        client.field_1724.pitch = -12.0F;
        client.framebuffer = new class_276(W, H);
        client.window = new class_1041(window, W, H, 2.0D);

        ChimneySmokeEmitters.SmokeProfile ray = ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH);
        ChimneySmokeEmitters.SmokeProfile flip = ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE);
        for (ChimneySmokeEmitters.SmokeProfile p : List.of(ray, flip)) {
            p.colorR = SMOKE_RGB[0];
            p.colorG = SMOKE_RGB[1];
            p.colorB = SMOKE_RGB[2];
        }
        ChimneySmokeEmitters.Emitter emitter = new ChimneySmokeEmitters.Emitter(1L, "minecraft:overworld", 0.0D, 64.0D, 6.0D, 0.37F,
                mode, ray, flip, false, "", "", false, Set.of());
        ChimneySmokeEmitters.replaceFromServer(List.of(emitter));

        client.framebuffer.method_1235(true);
        GL11.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL11.glClearDepth(1.0D);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        class_4184 camera = new class_4184();
        camera.update(client.field_1724);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(client.field_1773.fov), (float) W / H, 0.05F, 1024.0F);
        // The view rotation as the game hands it: 180 degrees about y after the inverse camera
        // rotation.
        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761().rotateY((float) Math.PI).rotate(new Quaternionf(camera.method_23767()).conjugate());
        return new Frame(client.framebuffer, new WorldRenderContext(camera, matrices, projection, 0.0F), emitter.profile().effectiveHeight());
    }

    private record Frame(class_276 main, WorldRenderContext ctx, float height) {
        void render() {
            ChimneyPostProcessor.render(ctx);
            GL11.glFinish();
        }

        byte[] pixels() {
            main.method_1235(false);
            ByteBuffer buffer = BufferUtils.createByteBuffer(W * H * 4);
            GL11.glReadPixels(0, 0, W, H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            byte[] bytes = new byte[W * H * 4];
            buffer.get(bytes);
            return bytes;
        }

        /**
         * Framebuffer pixel (x, y from the bottom) of a world point.
         */
        int[] project(float x, float y, float z) {
            class_243 cam = ctx.camera().method_19326();
            Vector4f p = new Vector4f((float) (x - cam.field_1352), (float) (y - cam.field_1351), (float) (z - cam.field_1350), 1.0F);
            ctx.matrixStack().method_23760().method_23761().transform(p);
            ctx.projectionMatrix().transform(p);
            return new int[] {(int) ((p.x / p.w * 0.5F + 0.5F) * W), (int) ((p.y / p.w * 0.5F + 0.5F) * H)};
        }
    }
}
