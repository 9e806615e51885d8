/*
 * Hosts the mod in a window outside the game. GLFW callbacks route keys, characters, clicks, drags
 * and scrolls to the open screen, or else to the key bindings and the use key. Each 50 ms tick
 * runs the START and END tick listeners, moves the player and casts the crosshair ray. Each frame
 * then draws the ground, fires WorldRenderEvents.LAST, paints HUD and screen into a Java2D image
 * laid over the frame, and blits the result to the window.
 */
package com.example.mathiasfabric.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1041;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The host example: a stand-in for the game with Fabric. It opens a window, fills the client
 * stand-in, loads the mod from fabric.mod.json as Fabric does, connects to the server stand-in and
 * runs the game loop: 20 ticks a second and a frame each turn.
 *
 * Start options: admin | builder | player | offline (the standing on the server, builder by
 * default), night, screenshot=N (save a screenshot after N frames and quit).
 */
public final class GameHost {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static final double REACH = 5.0D;
    private static final String OVERLAY_VERTEX = """
            #version 330 core
            layout(location = 0) in vec2 Position;
            out vec2 uv;
            void main() {
                uv = vec2(Position.x * 0.5 + 0.5, 0.5 - Position.y * 0.5);
                gl_Position = vec4(Position, 0.0, 1.0);
            }
            """;
    private static final String OVERLAY_FRAGMENT = """
            #version 330 core
            uniform sampler2D Overlay;
            in vec2 uv;
            out vec4 fragColor;
            void main() {
                fragColor = texture(Overlay, uv);
            }
            """;

    private final class_310 client = class_310.method_1551();
    private final class_4184 camera = new class_4184();
    private long window;
    private class_332 gui;
    private int overlayProgram;
    private int overlayTexture;
    private int overlayVao;
    private int heldButton = -1;
    private double mouseX;
    private double mouseY;
    private boolean screenshotRequested;

    public static void main(String[] args) throws Exception {
        String standing = "builder";
        boolean night = false;
        int screenshotAfter = -1;
        for (String arg : args) {
            if (arg.equals("night")) night = true;
            else if (arg.startsWith("screenshot=")) screenshotAfter = Integer.parseInt(arg.substring("screenshot=".length()));
            else standing = arg.toLowerCase(Locale.ROOT);
        }
        new GameHost().run(standing, night, screenshotAfter);
    }

    private void run(String standing, boolean night, int screenshotAfter) throws Exception {
        openWindow();
        client.field_1687 = new class_638(new class_2960("minecraft", "overworld"), true);
        client.field_1687.skyAngle = night ? 0.5F : 0.0F;
        client.field_1724 = new class_746("Player", new class_243(0.0D, 64.0D, 0.0D));
        loadMods();
        if (!standing.equals("offline")) new SmokeServerStandIn(SmokeServerStandIn.Standing.valueOf(standing.toUpperCase(Locale.ROOT))).connect();

        long lastTick = System.nanoTime();
        int frames = 0;
        while (!GLFW.glfwWindowShouldClose(window)) {
            GLFW.glfwPollEvents();
            // Runs every tick owed since the last frame, with no cap; the game's loop runs at most
            // 10 ticks per frame.
            while (System.nanoTime() - lastTick >= 50_000_000L) {
                lastTick += 50_000_000L;
                tick();
            }
            float tickDelta = (System.nanoTime() - lastTick) / 50_000_000.0F;
            renderFrame(tickDelta, night);
            frames++;
            if (screenshotRequested || frames == screenshotAfter) {
                screenshotRequested = false;
                saveScreenshot();
                if (frames == screenshotAfter) break;
            }
            GLFW.glfwSwapBuffers(window);
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        System.exit(0);
    }

    private void openWindow() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Chimney smoke (host stand-in)", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.renderThread = Thread.currentThread();

        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(window, w, h);
        client.window = new class_1041(window, w[0], h[0], 2.0D);
        client.framebuffer = new class_276(w[0], h[0]);
        client.field_1773 = new class_757();
        client.field_1774.window = window;
        gui = new class_332(w[0], h[0], 2.0D);
        setUpOverlay();

        GLFW.glfwSetKeyCallback(window, (win, key, scancode, action, mods) -> onKey(key, scancode, action, mods));
        GLFW.glfwSetCharCallback(window, (win, codepoint) -> {
            if (client.field_1755 != null) client.field_1755.method_25400((char) codepoint, 0);
        });
        GLFW.glfwSetMouseButtonCallback(window, (win, button, action, mods) -> onMouseButton(button, action));
        GLFW.glfwSetCursorPosCallback(window, (win, x, y) -> onCursor(x, y));
        GLFW.glfwSetScrollCallback(window, (win, dx, dy) -> {
            if (client.field_1755 != null) client.field_1755.method_25401(guiX(), guiY(), dy);
        });
    }

    /**
     * Reads fabric.mod.json from the classpath and starts each client entry point, as Fabric does.
     */
    private void loadMods() throws Exception {
        // Reads only the first fabric.mod.json on the classpath and only its "client" entries,
        // each as a plain class-name string. Fabric gathers entry points from every mod, also runs
        // "main" entry points, and accepts object entries naming a language adapter, which
        // getAsString here would reject.
        try (InputStreamReader reader = new InputStreamReader(GameHost.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    private double guiX() {
        return mouseX / client.window.method_4495();
    }

    private double guiY() {
        return mouseY / client.window.method_4495();
    }

    private void onKey(int key, int scancode, int action, int mods) {
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) return;
        if (key == GLFW.GLFW_KEY_F2) {
            screenshotRequested = true;
        } else if (client.field_1755 != null) {
            client.field_1755.method_25404(key, scancode, mods);
        } else if (action == GLFW.GLFW_PRESS) {
            if (key == GLFW.GLFW_KEY_F1) client.field_1690.field_1842 = !client.field_1690.field_1842;
            for (class_304 binding : KeyBindingHelper.BINDINGS) {
                if (binding.code == key) binding.press();
            }
        }
    }

    private void onMouseButton(int button, int action) {
        if (client.field_1755 != null) {
            if (action == GLFW.GLFW_PRESS) {
                heldButton = button;
                client.field_1755.method_25402(guiX(), guiY(), button);
            } else {
                heldButton = -1;
                client.field_1755.method_25406(guiX(), guiY(), button);
            }
        } else if (action == GLFW.GLFW_PRESS && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            client.field_1690.field_1904.press();
        }
    }

    private void onCursor(double x, double y) {
        double scale = client.window.method_4495();
        double dx = (x - mouseX) / scale;
        double dy = (y - mouseY) / scale;
        mouseX = x;
        mouseY = y;
        if (client.field_1755 != null && heldButton >= 0) client.field_1755.method_25403(guiX(), guiY(), heldButton, dx, dy);
    }

    private void tick() {
        // After the START listeners, the use-key presses they left are only drained and discarded;
        // the game runs its item-use action once for each such press.
        ClientTickEvents.START_CLIENT_TICK.listeners().forEach(listener -> listener.onStartTick(client));
        // The game's own use action takes the use key's presses the mod left this tick.
        while (client.field_1690.field_1904.method_1436()) { }
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        class_746 player = client.field_1724;
        if (client.field_1755 == null) {
            // W/A/S/D walk on the ground plane, Space and Shift fly up and down, the arrows turn.
            double forward = axis(GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_S);
            double strafe = axis(GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_D);
            double yawRad = Math.toRadians(player.yaw);
            double dx = (-Math.sin(yawRad) * forward + Math.cos(yawRad) * strafe) * 0.25D;
            double dz = (Math.cos(yawRad) * forward + Math.sin(yawRad) * strafe) * 0.25D;
            double y = Math.max(class_638.GROUND_TOP, player.pos.field_1351 + axis(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT) * 0.25D);
            player.pos = new class_243(player.pos.field_1352 + dx, y, player.pos.field_1350 + dz);
            player.yaw += (float) axis(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT) * 5.0F;
            player.pitch = (float) Math.max(-90.0D, Math.min(90.0D, player.pitch + axis(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP) * 4.0D));
        }
        // The crosshair target: the ground block looked at within reach, else a miss.
        class_243 eyes = player.method_5836(1.0F);
        // The crosshair target comes from a block ray cast alone; the game's target also takes
        // entities within reach into account.
        class_3965 hit = client.field_1687.method_17742(new class_3959(eyes, eyes.method_1019(player.method_5828(1.0F).method_1021(REACH)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        client.field_1765 = hit;
    }

    private double axis(int positiveKey, int negativeKey) {
        return (GLFW.glfwGetKey(window, positiveKey) == GLFW.GLFW_PRESS ? 1.0D : 0.0D) - (GLFW.glfwGetKey(window, negativeKey) == GLFW.GLFW_PRESS ? 1.0D : 0.0D);
    }

    private void renderFrame(float tickDelta, boolean night) {
        class_276 main = client.framebuffer;
        main.method_1235(true);
        if (night) GL11.glClearColor(0.02F, 0.03F, 0.08F, 1.0F);
        else GL11.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL11.glClearDepth(1.0D);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

        class_746 player = client.field_1724;
        camera.update(player);
        int w = client.window.method_4489();
        int h = client.window.method_4506();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(client.field_1773.fov), (float) w / h, 0.05F, 1024.0F);
        RenderSystem.projectionMatrix = projection;
        // The view rotation as the game builds it: pitch about x, then yaw + 180 about y.
        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761().rotateX((float) Math.toRadians(player.pitch)).rotateY((float) Math.toRadians(player.yaw + 180.0F));
        drawGround(matrices, night);

        WorldRenderContext context = new WorldRenderContext(camera, matrices, projection, tickDelta);
        WorldRenderEvents.LAST.listeners().forEach(listener -> listener.onLast(context));

        gui.clear();
        if (!client.field_1690.field_1842) HudRenderCallback.EVENT.listeners().forEach(listener -> listener.onHudRender(gui, tickDelta));
        if (client.field_1755 != null) client.field_1755.method_25394(gui, (int) guiX(), (int) guiY(), tickDelta);
        main.method_1235(true);
        drawOverlay();

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * The flat ground's top face at y = 64, in 4-block checker tiles around the player, drawn with
     * depth so that the smoke passes meet terrain.
     */
    private void drawGround(class_4587 matrices, boolean night) {
        class_243 cam = camera.method_19326();
        matrices.method_22903();
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        Matrix4f matrix = matrices.method_23760().method_23761();
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        int cx = (int) Math.floor(cam.field_1352 / 4.0D);
        int cz = (int) Math.floor(cam.field_1350 / 4.0D);
        float light = night ? 0.25F : 1.0F;
        for (int tx = cx - 48; tx < cx + 48; tx++) {
            for (int tz = cz - 48; tz < cz + 48; tz++) {
                float shade = ((tx + tz) & 1) == 0 ? 1.0F : 0.85F;
                float r = 0.36F * shade * light;
                float g = 0.6F * shade * light;
                float b = 0.25F * shade * light;
                float x0 = tx * 4.0F;
                float z0 = tz * 4.0F;
                buffer.method_22918(matrix, x0, class_638.GROUND_TOP, z0).method_22915(r, g, b, 1.0F).method_1344();
                buffer.method_22918(matrix, x0, class_638.GROUND_TOP, z0 + 4.0F).method_22915(r, g, b, 1.0F).method_1344();
                buffer.method_22918(matrix, x0 + 4.0F, class_638.GROUND_TOP, z0 + 4.0F).method_22915(r, g, b, 1.0F).method_1344();
                buffer.method_22918(matrix, x0 + 4.0F, class_638.GROUND_TOP, z0).method_22915(r, g, b, 1.0F).method_1344();
            }
        }
        matrices.method_22909();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
        RenderSystem.setShader(class_757::method_34540);
        class_286.method_43433(buffer.method_1326());
    }

    private void setUpOverlay() {
        overlayProgram = GL20.glCreateProgram();
        for (int type : new int[]{GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER}) {
            int shader = GL20.glCreateShader(type);
            GL20.glShaderSource(shader, type == GL20.GL_VERTEX_SHADER ? OVERLAY_VERTEX : OVERLAY_FRAGMENT);
            GL20.glCompileShader(shader);
            GL20.glAttachShader(overlayProgram, shader);
        }
        GL20.glLinkProgram(overlayProgram);
        overlayTexture = GL11.glGenTextures();
        overlayVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(overlayVao);
        int vbo = GL20.glGenBuffers();
        GL20.glBindBuffer(GL20.GL_ARRAY_BUFFER, vbo);
        GL20.glBufferData(GL20.GL_ARRAY_BUFFER, new float[]{-1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1}, GL20.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8, 0L);
        GL30.glBindVertexArray(0);
    }

    /**
     * Lays the GUI image (HUD and screen, drawn with Java2D) over the frame.
     */
    private void drawOverlay() {
        BufferedImage image = gui.image;
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        ByteBuffer pixels = BufferUtils.createByteBuffer(argb.length * 4);
        for (int pixel : argb) {
            pixels.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
        }
        pixels.flip();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, overlayTexture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.getWidth(), image.getHeight(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL20.glUseProgram(overlayProgram);
        GL30.glBindVertexArray(overlayVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Saves the main framebuffer, GUI included, under run/screenshots/.
     */
    private void saveScreenshot() throws IOException {
        int w = client.window.method_4489();
        int h = client.window.method_4506();
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, client.framebuffer.field_1476);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | (pixels.get(i + 2) & 0xFF));
            }
        }
        File file = new File("run/screenshots", System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        System.out.println("Saved screenshot " + file);
    }
}
