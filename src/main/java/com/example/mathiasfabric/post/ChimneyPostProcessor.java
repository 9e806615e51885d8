/*
 * Draws chimney smoke as a screen-space pass over the finished world image. Each frame, render
 * gathers the visible emitters plus an optional placement preview, sorts them nearest-first and
 * groups them into buckets by downsample factor and renderer mode. Every bucket is drawn into an
 * off-screen target at its own resolution and then blended onto the main framebuffer, farthest
 * bucket first. Ray-marched buckets upload emitter parameters as uniform arrays in batches of up
 * to MAX_EMITTERS and draw fullscreen quads under scissor rectangles, while flipbook buckets first
 * write scene depth into a second attachment and then draw CPU-built, depth-sorted instanced
 * billboards. Buffers, the instance pool, scratch vectors and the per-frame fields
 * activeAccumProgram, activeLighting and frameDarkBlend are static and reused, and the GL state
 * captured in render is put back in a finally block.
 */
package com.example.mathiasfabric.post;

import com.example.mathiasfabric.MathiasFabricClient;
import com.example.mathiasfabric.client.ChimneySmokeBuilder;
import com.example.mathiasfabric.client.ChimneySmokeEmitters;
import com.example.mathiasfabric.client.ChimneySmokeSettings;
import com.example.mathiasfabric.mixin.GameRendererAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class ChimneyPostProcessor {
    /**
     * Also the batch size. renderAccumulation splits a bucket into batches of this many emitters,
     * so 70 emitters become batches of 32, 32 and 6, and uploadEmitters pads each batch up to this
     * count.
     */
    private static final int MAX_EMITTERS = 32;

    // Upper bound on billboard layers per emitter, so tall profiles cannot grow the instance count without limit.
    private static final int MAX_SPRITE_BILLBOARD_LAYERS = 160;

    // World-space smoke bounds are conservative. They will often project outside the viewport,
    // especially when the camera is near/below a tall plume, so pad the final scissor rectangle
    // instead of letting the raymarch clip at the buffer edge.
    private static final int SCISSOR_PADDING_PIXELS = 28;
    /**
     * Used while scene depth must be written or cleared. glClearBufferfv in clearColorTarget
     * addresses draw buffer index 1, which only exists while this two-entry list is active.
     */
    private static final int[] SMOKE_DRAW_BUFFERS = {
            GL30.GL_COLOR_ATTACHMENT0,
            GL30.GL_COLOR_ATTACHMENT1
    };
    /**
     * Active while billboards are blended, so their color blending leaves the depth values written
     * by renderSceneDepthFill in the second attachment unchanged.
     */
    private static final int[] SMOKE_COLOR_ONLY_DRAW_BUFFER = {
            GL30.GL_COLOR_ATTACHMENT0
    };

    /**
     * Reference point for u_Time and the CPU billboard animation. Times are seconds since the
     * class was loaded, taken from wall-clock nanos rather than from ticks.
     */
    private static final long START_NANOS = System.nanoTime();

    /**
     * Per-emitter staging buffers. uploadEmitters clears, fills, pads and flips all of them for
     * one batch, and uploadEmitterUniforms then hands them to activeAccumProgram. Vector values
     * (position, color) take three floats per emitter and the rest take one.
     */
    private static final FloatBuffer emitterPosBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS * 3);
    private static final FloatBuffer emitterSeedBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer heightBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer baseRadiusBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer topRadiusBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer softnessBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer densityBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer plumeContrastBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer pocketContrastBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer topThinnessBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer detachAmountBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer cloudinessBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer riseSpeedBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer flowSpeedBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer windXBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer windZBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer swirlBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer noiseScaleBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer colorBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS * 3);
    private static final FloatBuffer brightnessBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer blockLightBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer sunVisibilityBaseBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer sunVisibilityTopBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer moonVisibilityBaseBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);
    private static final FloatBuffer moonVisibilityTopBuffer = BufferUtils.createFloatBuffer(MAX_EMITTERS);

    /**
     * Lighting chosen by the current accumulation pass. computeEmitterLighting reads its sun and
     * moon intensities to decide whether visibility rays are cast, so each pass sets it before
     * uploadEmitters runs.
     */
    private static SmokeFrameLighting activeLighting = SmokeFrameLighting.dark();
    /**
     * 0 in full daylight and 1 in darkness; it blends each profile's brightness toward
     * nightBrightnessPercent. Both accumulation paths recompute it before emitter data or
     * billboards are built, so a value from an earlier frame is never read there.
     */
    private static float frameDarkBlend = 1.0f;

    /**
     * Pool of reusable instances. billboardInstance grows it on demand and it never shrinks. Only
     * the first count entries returned by buildBillboardInstances hold this frame's data.
     */
    private static final ArrayList<BillboardInstance> BILLBOARD_INSTANCES = new ArrayList<>(2048);

    /**
     * Scratch results. plumeOffsetCpu returns CPU_TEXTURE_OFFSET, windNormalOffsetCpu returns
     * CPU_WIND_NORMAL_OFFSET and eddyFlowCpu writes into the vector it is given. A returned vector
     * is overwritten by the next call of the same method, so callers read its components before
     * calling again.
     */
    private static final Vector2f CPU_TEXTURE_OFFSET = new Vector2f();
    private static final Vector2f CPU_EDDY_A = new Vector2f();
    private static final Vector2f CPU_EDDY_B = new Vector2f();
    private static final Vector3f CPU_WIND_NORMAL_OFFSET = new Vector3f();

    /**
     * Starts at 65536 floats, enough for 2048 instances of 32 floats.
     * ensureBillboardInstanceBufferCapacity replaces it with a doubled buffer when a frame needs
     * more.
     */
    private static FloatBuffer billboardInstanceBuffer = BufferUtils.createFloatBuffer(64 * 1024);

    /**
     * Owns the off-screen smoke targets. render calls beginFrame with the full window size before
     * any smokeTarget lookup in the same frame.
     */
    private static final PostProcessingPipeline PIPELINE = new PostProcessingPipeline();
    /**
     * Downsample memory per emitter, keyed by adaptiveKey. Entries are only refreshed in ADAPTIVE
     * mode for ray-marched emitters, and they are dropped once they go more than 240 bucket builds
     * without being seen.
     */
    private static final Map<String, AdaptiveResolutionState> ADAPTIVE_RESOLUTION = new HashMap<>();
    /**
     * Advanced once per buildResolutionBuckets call, so it counts rendered frames that reached
     * bucketing, not game ticks.
     */
    private static long adaptiveFrameCounter = 0L;

    /**
     * Created lazily by ensureInitialized. A program that failed to build stays null and is tried
     * again on the next frame.
     */
    private static ShaderProgram accumProgram;
    private static ShaderProgram spriteAccumProgram;
    private static ShaderProgram billboardProgram;
    private static ShaderProgram depthFillProgram;
    /**
     * The program that uploadFrameLightingUniforms, uploadEmitterUniforms and setDebugSmokeColor
     * write to. Each pass assigns it before calling those helpers: accumProgram for ray-marched
     * buckets and billboardProgram for flipbook ones.
     */
    private static ShaderProgram activeAccumProgram;
    private static ShaderProgram blurProgram;
    private static ShaderProgram compositeProgram;

    /**
     * Becomes true only after every program, texture and quad in ensureInitialized has been
     * prepared without an exception.
     */
    private static boolean initialized;

    private ChimneyPostProcessor() {
    }

    public static void resetTransientWorldState() {
        // Intentionally empty; animation is driven by wall-clock time.
    }

    /**
     * Runs once per world render. Everything up to the GL state capture is an early-return filter.
     * After the capture, accumulation runs for every bucket before any composite, because
     * composites are ordered by distance while accumulation is ordered by resolution.
     */
    public static void render(WorldRenderContext ctx) {
        class_310 client = class_310.method_1551();
        class_4184 camera = ctx.camera();

        // Settings are loaded before the enabled flag and renderer choice are read. Nothing is
        // drawn while client.field_1687 or client.field_1724 is null, or when the post-process
        // renderer is not the selected smoke path.
        ChimneySmokeSettings.ensureLoaded();
        if (client.field_1687 == null || client.field_1724 == null || !ChimneySmokeSettings.enabled || !ChimneySmokeSettings.usesPostSmokeRenderer()) {
            return;
        }

        RenderSystem.assertOnRenderThread();

        // A failed initialization returns here; ensureInitialized tries again on the next frame.
        if (!ensureInitialized()) {
            return;
        }

        class_276 main = client.method_1522();
        if (main.method_30278() == 0) {
            return;
        }

        // The framebuffer size in pixels. Every smoke target size is derived from it by integer
        // division.
        int fullW = client.method_22683().method_4489();
        int fullH = client.method_22683().method_4506();
        if (fullW <= 0 || fullH <= 0) {
            return;
        }

        // Copy depth once; every resolution bucket samples this copy.
        int depthTex = DepthCopyTexture.copy(main, fullW, fullH);
        // 0 means the depth copy produced no texture. Every later pass samples it, so the frame is
        // skipped.
        if (depthTex == 0) {
            return;
        }

        // The same distance limit feeds the emitter query here and u_MaxDistance in every pass, so
        // culling and shading agree on range.
        class_243 camPos = camera.method_19326();
        float raymarchMaxDistance = ChimneySmokeSettings.postSmokeMaxDistanceForMode();
        // Non-positive limits become 0. With 0 the preview below never evicts an emitter.
        int configuredMaxEmitters = ChimneySmokeSettings.maxEmitters <= 0 ? 0 : ChimneySmokeSettings.maxEmitters;
        // The emitters are copied into a new list because the steps below remove, add and sort
        // entries.
        ArrayList<ChimneySmokeEmitters.Emitter> emitters = new ArrayList<>(ChimneySmokeEmitters.visibleForCurrentWorld(camPos, raymarchMaxDistance, configuredMaxEmitters));

        ChimneySmokeEmitters.Emitter preview = ChimneySmokeBuilder.previewEmitter();
        boolean hasPlacementPreview = preview != null;
        if (preview != null) {
            // When the list already holds the configured maximum, its last entry is dropped so the
            // preview keeps the total at the limit. With a limit of 8 and 8 visible emitters, the
            // frame draws 7 plus the preview.
            if (configuredMaxEmitters > 0 && emitters.size() >= configuredMaxEmitters && !emitters.isEmpty()) {
                emitters.remove(emitters.size() - 1);
            }
            // The preview is appended last; the sort below moves it to its place by distance.
            emitters.add(preview);
        }

        if (emitters.isEmpty()) {
            return;
        }

        // Sorts by squared distance from the camera to each emitter's padded box, which is 0 when
        // the camera is inside. The order carries into the buckets, since ResolutionBucket.add
        // appends, and from there into the batches of renderAccumulation, where nearer emitters
        // come first.
        emitters.sort(Comparator.comparingDouble(e -> distanceOutsideSmokeBoundsSq(camPos, e)));

        Quaternionf cameraRotation = new Quaternionf(camera.method_23767());
        // Camera axes come from rotating unit vectors by the camera rotation, with right taken as
        // negative x. projectBounds uses them to get view-space coordinates in which a positive
        // forward value means in front, and the passes upload them as uniforms.
        Vector3f cameraRight = new Vector3f(-1.0f, 0.0f, 0.0f).rotate(cameraRotation);
        Vector3f cameraUp = new Vector3f(0.0f, 1.0f, 0.0f).rotate(cameraRotation);
        Vector3f cameraForward = new Vector3f(0.0f, 0.0f, 1.0f).rotate(cameraRotation);

        float tickDelta = ctx.tickDelta();
        // The accessor returns the field of view in degrees. The tangent of the half angle in
        // radians and the aspect ratio go to the ray-march shader together with the camera axes.
        float fovY = (float) Math.toRadians(((GameRendererAccessor) client.field_1773).mathiasfabric$getFov(camera, tickDelta, true));
        float tanHalfFovY = (float) Math.tan(fovY * 0.5f);
        float aspect = fullH == 0 ? 1.0f : (float) fullW / (float) fullH;

        // Copied so that inverting does not change the matrix held by ctx. proj projects bounds
        // and billboards; invProj goes to the passes.
        Matrix4f proj = new Matrix4f(ctx.projectionMatrix());
        Matrix4f invProj = new Matrix4f(proj).invert();

        // Must come before any smokeTarget call in this frame.
        PIPELINE.beginFrame(fullW, fullH);

        // Emitters whose projected rectangle is null or empty end up in no bucket. If none remain,
        // there is nothing to draw.
        ArrayList<ResolutionBucket> buckets = buildResolutionBuckets(fullW, fullH, camPos, cameraRight, cameraUp, cameraForward, proj, emitters);
        if (buckets.isEmpty()) {
            return;
        }

        // Accumulation order: finer buffers first, then by renderer mode ordinal, giving a stable
        // order between frames.
        buckets.sort(Comparator
                .comparingInt((ResolutionBucket b) -> b.downsample)
                .thenComparingInt(b -> b.rendererMode.ordinal()));

        // No scene-color copy is made; the composite receives texture 0.
        int sceneColorTex = 0;
        // Passed through to renderComposite together with the texture 0 above.
        float sceneAverageMip = -1.0f;

        // Captured only after the early returns, so frames that draw nothing skip the state
        // queries. The finally block restores it even when a pass throws. A RuntimeException is
        // logged and the frame continues without smoke.
        GLState state = GLState.capture();
        try {
            for (ResolutionBucket bucket : buckets) {
                // For example, 1920x1080 with downsample 4 gives a 480x270 target. Math.max keeps
                // at least one pixel for very small windows.
                int smokeW = Math.max(1, fullW / bucket.downsample);
                int smokeH = Math.max(1, fullH / bucket.downsample);
                // The name combines downsample and renderer key, so the same kind of bucket finds
                // the same target on every frame.
                ManagedRenderTarget accumTarget = PIPELINE.smokeTarget("chimney_accum_" + bucket.downsample + "_" + rendererKey(bucket.rendererMode), smokeW, smokeH);
                // Stored on the bucket because the composite loop re-sorts the list and must still
                // find each bucket's texture.
                bucket.target = accumTarget;

                renderAccumulation(accumTarget, depthTex, camPos, cameraRight, cameraUp, cameraForward,
                        tanHalfFovY, aspect, proj, invProj, tickDelta, bucket.emitters, bucket.rects, bucket.downsample, bucket.rendererMode);
            }

            // Composite far buckets first.
            buckets.sort(Comparator.comparingDouble((ResolutionBucket b) -> b.nearestDistanceSq).reversed());

            // Buckets whose target was not created or whose full-resolution rectangle is missing
            // are skipped. renderComposite also returns when one of its textures is 0.
            for (ResolutionBucket bucket : buckets) {
                if (bucket.target == null || bucket.fullRect == null || bucket.fullRect.isEmpty()) {
                    continue;
                }
                renderComposite(main, fullW, fullH, bucket.target.texture(), bucket.target.sceneDepthTexture(),
                        depthTex, sceneColorTex, sceneAverageMip, invProj, camPos, cameraRight, cameraUp, cameraForward, bucket.fullRect);
            }
        } catch (RuntimeException e) {
            MathiasFabricClient.LOGGER.warn("Smoke render failed", e);
        } finally {
            state.restore();
        }
    }

    /**
     * Loads every program once and binds sampler units. Accumulation and billboard programs use 0
     * = depth, 1 = 3D smoke noise, 2 = sprite noise, 3 = circle mask and 4 = flipbook atlas. The
     * composite uses 0 = smoke, 1 = smoke scene depth, 2 = full depth and 3 = scene color. The
     * draw code binds to the same units. On failure initialized stays false, so loading is retried
     * and the error logged on every later frame. Programs already built are kept, so a retry builds
     * only the missing ones.
     */
    private static boolean ensureInitialized() {
        if (initialized) {
            return true;
        }

        try {
            if (accumProgram == null) accumProgram = new ShaderProgram("shaders/core/chimney_fullscreen.vsh", "shaders/core/chimney_smoke_accum.fsh");
            if (spriteAccumProgram == null) spriteAccumProgram = new ShaderProgram("shaders/core/chimney_fullscreen.vsh", "shaders/core/chimney_smoke_sprite_accum.fsh");
            if (billboardProgram == null) billboardProgram = new ShaderProgram("shaders/core/chimney_smoke_billboard.vsh", "shaders/core/chimney_smoke_billboard.fsh");
            if (depthFillProgram == null) depthFillProgram = new ShaderProgram("shaders/core/chimney_fullscreen.vsh", "shaders/core/chimney_smoke_depth_fill.fsh");
            if (blurProgram == null) blurProgram = new ShaderProgram("shaders/core/chimney_fullscreen.vsh", "shaders/core/chimney_smoke_blur.fsh");
            if (compositeProgram == null) compositeProgram = new ShaderProgram("shaders/core/chimney_fullscreen.vsh", "shaders/core/chimney_smoke_composite.fsh");
            // The noise and sprite textures are readied before sampler setup, because
            // setupAccumProgram reads the noise period and the flipbook grid sizes come from
            // SmokeSpriteTextures.
            SmokeNoiseTexture.ensureReady();
            SmokeSpriteTextures.ensureReady();

            // Both fullscreen accumulation programs share units 0 and 1. The sprite variant also
            // gets units 2 to 4 and the flipbook grid.
            setupAccumProgram(accumProgram);
            setupAccumProgram(spriteAccumProgram);
            spriteAccumProgram.use();
            spriteAccumProgram.setInt("u_SpriteNoise", 2);
            spriteAccumProgram.setInt("u_CircleMask", 3);
            spriteAccumProgram.setInt("u_FlipbookAtlas", 4);
            spriteAccumProgram.setInt("u_FlipbookCols", SmokeSpriteTextures.flipbookCols());
            spriteAccumProgram.setInt("u_FlipbookRows", SmokeSpriteTextures.flipbookRows());
            spriteAccumProgram.setInt("u_FlipbookFrameCount", SmokeSpriteTextures.flipbookFrameCount());

            depthFillProgram.use();
            depthFillProgram.setInt("u_Depth", 0);
            billboardProgram.use();
            billboardProgram.setInt("u_Depth", 0);
            billboardProgram.setInt("u_SmokeNoise", 1);
            billboardProgram.setInt("u_SpriteNoise", 2);
            billboardProgram.setInt("u_CircleMask", 3);
            billboardProgram.setInt("u_FlipbookAtlas", 4);
            billboardProgram.setInt("u_FlipbookCols", SmokeSpriteTextures.flipbookCols());
            billboardProgram.setInt("u_FlipbookRows", SmokeSpriteTextures.flipbookRows());
            billboardProgram.setInt("u_FlipbookFrameCount", SmokeSpriteTextures.flipbookFrameCount());

            blurProgram.use();
            blurProgram.setInt("u_Source", 0);

            compositeProgram.use();
            compositeProgram.setInt("u_SmokeAccum", 0);
            compositeProgram.setInt("u_SmokeSceneDepth", 1);
            compositeProgram.setInt("u_FullDepth", 2);
            compositeProgram.setInt("u_SceneColor", 3);

            // Unbinds the last program made current by the setup, so none of these programs stays
            // current once initialization ends.
            GL20.glUseProgram(0);

            // An exception here also leaves initialized false, so the quads are set up again on
            // the next attempt.
            FullscreenQuad.init();
            InstancedBillboardQuad.init();

            initialized = true;
            MathiasFabricClient.LOGGER.info("Smoke shaders loaded.");
            return true;
        } catch (Exception e) {
            MathiasFabricClient.LOGGER.error("Failed to initialize smoke shaders", e);
            initialized = false;
            return false;
        }
    }

    /**
     * Assigns sampler units 0 (depth) and 1 (3D noise), a first emitter index of 0 and the noise
     * period. The units match the bindings made in renderAccumulation, which also sets
     * u_EmitterStart again for every pass.
     */
    private static void setupAccumProgram(ShaderProgram program) {
        program.use();
        program.setInt("u_Depth", 0);
        program.setInt("u_SmokeNoise", 1);
        program.setInt("u_EmitterStart", 0);
        program.setFloat("u_SmokeNoisePeriod", SmokeNoiseTexture.period());
    }

    /**
     * Projects each emitter to a full-resolution rectangle and drops the off-screen ones. It then
     * chooses a downsample, rescales the rectangle to that buffer size and appends both to the
     * bucket for that downsample and normalised renderer mode. Emitters keep their input order
     * within a bucket, and rects[i] always belongs to emitters[i].
     */
    private static ArrayList<ResolutionBucket> buildResolutionBuckets(int fullW, int fullH, class_243 camPos,
                                                                      Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward, Matrix4f proj,
                                                                      List<ChimneySmokeEmitters.Emitter> emitters) {
        adaptiveFrameCounter++;
        // At most the five downsample values times the renderer modes; the capacity is only a
        // starting size.
        ArrayList<ResolutionBucket> buckets = new ArrayList<>(5);

        for (ChimneySmokeEmitters.Emitter emitter : emitters) {
            ScreenRect fullRect = computeProjectedSmokeRect(fullW, fullH, camPos, cameraRight, cameraUp, cameraForward, proj, emitter);
            if (fullRect == null || fullRect.isEmpty()) {
                continue;
            }

            double boundsDistanceSq = distanceOutsideSmokeBoundsSq(camPos, emitter);
            // For adaptive ray-marched emitters this call also creates or refreshes their entry in
            // ADAPTIVE_RESOLUTION.
            int downsample = chooseDownsampleForEmitter(emitter, boundsDistanceSq);
            int smokeW = Math.max(1, fullW / downsample);
            int smokeH = Math.max(1, fullH / downsample);
            // The rectangle is rescaled with extra padding. A rectangle that vanishes after
            // clamping to the smaller buffer drops the emitter.
            ScreenRect bucketRect = fullRect.scaleFromFull(downsample, smokeW, smokeH);
            if (bucketRect == null || bucketRect.isEmpty()) {
                continue;
            }

            ChimneySmokeSettings.RendererMode rendererMode = emitter.rendererMode();
            ResolutionBucket bucket = bucketFor(buckets, downsample, rendererMode);
            // The unscaled rectangle is kept as well, so the composite can scissor at full
            // resolution.
            bucket.add(emitter, bucketRect, fullRect, boundsDistanceSq);
        }

        // Runs after the loop, so entries refreshed this frame are kept. An emitter that stays off
        // screen never reaches chooseDownsampleForEmitter, and its entry ages out after 240
        // frames.
        ADAPTIVE_RESOLUTION.entrySet().removeIf(entry -> adaptiveFrameCounter - entry.getValue().lastSeenFrame > 240L);
        return buckets;
    }

    /**
     * Linear search over the few buckets. The mode is normalised before comparing, so modes that
     * normalise to the same value share a bucket.
     */
    private static ResolutionBucket bucketFor(ArrayList<ResolutionBucket> buckets, int downsample, ChimneySmokeSettings.RendererMode rendererMode) {
        ChimneySmokeSettings.RendererMode mode = ChimneySmokeSettings.normalizeRendererMode(rendererMode);
        for (ResolutionBucket bucket : buckets) {
            if (bucket.downsample == downsample && bucket.rendererMode == mode) {
                return bucket;
            }
        }
        ResolutionBucket bucket = new ResolutionBucket(downsample, mode);
        buckets.add(bucket);
        return bucket;
    }

    /**
     * Flipbook modes map to "texture" and all others to "ray", so ray-marched and flipbook buckets
     * of equal downsample use separately named targets.
     */
    private static String rendererKey(ChimneySmokeSettings.RendererMode mode) {
        return ChimneySmokeSettings.isFlipbookRenderer(mode) ? "texture" : "ray";
    }

    /**
     * Picks one of 1, 2, 4, 8 or 16 for an emitter. Flipbook emitters return 1 before adaptive
     * state is read or written.
     */
    private static int chooseDownsampleForEmitter(ChimneySmokeEmitters.Emitter emitter, double boundsDistanceSq) {
        // Flipbook smoke is billboard based instead of ray-marched, so it always uses the full smoke buffer.
        if (emitter.usesFlipbookRenderer()) {
            return 1;
        }

        int downsample;
        // ADAPTIVE chooses by distance for each emitter; every other mode maps to one fixed factor
        // from the settings.
        if (ChimneySmokeSettings.resolutionMode == ChimneySmokeSettings.ResolutionMode.ADAPTIVE) {
            downsample = adaptiveDownsampleForEmitter(emitter, boundsDistanceSq);
        } else {
            downsample = ChimneySmokeSettings.downsampleFor(ChimneySmokeSettings.resolutionMode);
        }

        // Preview emitters are rendered at quarter resolution or lower.
        if (emitter.transientPreview()) {
            // Example: an adaptive choice of 2 becomes 4, while 8 or 16 is kept.
            downsample = Math.max(4, downsample);
        }

        // Rounds any value up to the next supported factor, so the target and debug color always
        // match one of the five sizes.
        return clampDownsample(downsample);
    }

    /**
     * Gets the raw factor for the camera's distance outside the emitter's box. A first sighting,
     * and the preview on every frame, store a new state and return the raw value. Otherwise the
     * state is marked as seen and, when the wanted factor differs, takes it at once and resets
     * framesWantingCheaper, so the result always equals the raw factor.
     */
    private static int adaptiveDownsampleForEmitter(ChimneySmokeEmitters.Emitter emitter, double boundsDistanceSq) {
        // Negative input is clamped to 0 before the square root.
        double boundsDistance = Math.sqrt(Math.max(0.0, boundsDistanceSq));
        int wanted = rawAdaptiveDownsample(boundsDistance);

        String key = adaptiveKey(emitter);
        AdaptiveResolutionState state = ADAPTIVE_RESOLUTION.get(key);
        if (state == null || emitter.transientPreview()) {
            ADAPTIVE_RESOLUTION.put(key, new AdaptiveResolutionState(wanted, adaptiveFrameCounter));
            return wanted;
        }

        state.lastSeenFrame = adaptiveFrameCounter;
        if (wanted == state.downsample) {
            return state.downsample;
        }

        state.downsample = wanted;
        state.framesWantingCheaper = 0;
        return state.downsample;
    }

    /**
     * The thresholds are tested from the sixteenth setting outward, and the first one the distance
     * does not exceed decides. A camera inside the box has distance 0 and gets 16 whenever
     * adaptiveSixteenthDistance is at least 0; a distance past adaptiveHalfDistance gets 1. The
     * result depends on how the four settings are ordered.
     */
    private static int rawAdaptiveDownsample(double distanceOutsideBounds) {
        ChimneySmokeSettings.ensureLoaded();
        if (distanceOutsideBounds <= ChimneySmokeSettings.adaptiveSixteenthDistance) {
            return 16;
        }
        if (distanceOutsideBounds <= ChimneySmokeSettings.adaptiveEighthDistance) {
            return 8;
        }
        if (distanceOutsideBounds <= ChimneySmokeSettings.adaptiveQuarterDistance) {
            return 4;
        }
        if (distanceOutsideBounds <= ChimneySmokeSettings.adaptiveHalfDistance) {
            return 2;
        }
        return 1;
    }

    /**
     * Rounds up to the next power of two, up to 16: 0 and negatives give 1, 3 gives 4, 5 gives 8
     * and 32 gives 16.
     */
    private static int clampDownsample(int downsample) {
        if (downsample <= 1) {
            return 1;
        }
        if (downsample <= 2) {
            return 2;
        }
        if (downsample <= 4) {
            return 4;
        }
        if (downsample <= 8) {
            return 8;
        }
        return 16;
    }

    /**
     * Per-axis distance to the box, 0 on any axis where the camera lies between min and max.
     * Example: camera x 10 with box x from 2 to 6, and inside on y and z, gives dx 4 and a result
     * of 16.
     */
    private static double distanceOutsideSmokeBoundsSq(class_243 cameraPos, ChimneySmokeEmitters.Emitter emitter) {
        ChimneySmokeEmitters.SmokeProfile profile = emitter.profile();
        AdaptiveBounds bounds = adaptiveSmokeBounds(emitter, profile);
        double dx = cameraPos.field_1352 < bounds.minX ? bounds.minX - cameraPos.field_1352 : cameraPos.field_1352 > bounds.maxX ? cameraPos.field_1352 - bounds.maxX : 0.0;
        double dy = cameraPos.field_1351 < bounds.minY ? bounds.minY - cameraPos.field_1351 : cameraPos.field_1351 > bounds.maxY ? cameraPos.field_1351 - bounds.maxY : 0.0;
        double dz = cameraPos.field_1350 < bounds.minZ ? bounds.minZ - cameraPos.field_1350 : cameraPos.field_1350 > bounds.maxZ ? cameraPos.field_1350 - bounds.maxZ : 0.0;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * An axis-aligned box spanning the plume base and a top point shifted by the wind times 2.15,
     * widened by the padded radius. Example: base x 100, windX 2 and radius 1.15 give a top at
     * 104.3, so x runs from 98.85 to 105.45.
     */
    private static AdaptiveBounds adaptiveSmokeBounds(ChimneySmokeEmitters.Emitter emitter, ChimneySmokeEmitters.SmokeProfile profile) {
        float radius = adaptiveBoundsRadius(profile);
        double baseX = emitter.x() + profile.offsetX;
        double baseZ = emitter.z() + profile.offsetZ;
        double topX = baseX + profile.windX * 2.15;
        double topZ = baseZ + profile.windZ * 2.15;

        double minX = Math.min(baseX, topX) - radius;
        double maxX = Math.max(baseX, topX) + radius;
        double minZ = Math.min(baseZ, topZ) - radius;
        double maxZ = Math.max(baseZ, topZ) + radius;
        double minY = emitter.y() + profile.offsetY;
        // Height is floored at 0.1 so a zero-height profile still has a box with volume.
        double maxY = emitter.y() + profile.offsetY + Math.max(0.1f, profile.effectiveHeight());
        return new AdaptiveBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The larger of the two radii plus 0.15, never below 0.05; radii 0.4 and 1.0 give 1.15.
     */
    private static float adaptiveBoundsRadius(ChimneySmokeEmitters.SmokeProfile p) {
        float radius = Math.max(p.effectiveBaseRadius(), p.effectiveTopRadius());
        return Math.max(0.05f, radius + 0.15f);
    }

    /**
     * All preview emitters share one key, and adaptiveDownsampleForEmitter replaces its state
     * every frame.
     */
    private static String adaptiveKey(ChimneySmokeEmitters.Emitter emitter) {
        if (emitter.transientPreview()) {
            return "preview";
        }
        return emitter.dimension() + ":" + emitter.id();
    }

    /**
     * Ray-marched path. It clears the bucket's target, uploads camera and lighting uniforms once
     * and writes a zero-emitter pass over the union of all rectangles. It then draws the emitters
     * in batches of MAX_EMITTERS, each as one union pass or as one scissored pass per emitter.
     * Flipbook buckets go to renderFlipbookGeometryAccumulation instead.
     */
    private static void renderAccumulation(ManagedRenderTarget target, int depthTex, class_243 camPos,
                                           Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward, float tanHalfFovY, float aspect,
                                           Matrix4f proj, Matrix4f invProj, float tickDelta, List<ChimneySmokeEmitters.Emitter> emitters,
                                           List<ScreenRect> emitterRects, int effectiveDownsample, ChimneySmokeSettings.RendererMode rendererMode) {
        if (ChimneySmokeSettings.isFlipbookRenderer(rendererMode)) {
            renderFlipbookGeometryAccumulation(target, depthTex, camPos, cameraRight, cameraUp, cameraForward,
                    proj, invProj, tickDelta, emitters, emitterRects, effectiveDownsample);
            return;
        }

        target.bind();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        // clearColorTarget turns the scissor test off, so the whole target is cleared and nothing
        // from an earlier frame stays outside this frame's rectangles.
        clearColorTarget(target);

        // Set before setDebugSmokeColor and the lighting and emitter uploads, which all write to
        // activeAccumProgram.
        activeAccumProgram = accumProgram;
        if (activeAccumProgram == null) {
            return;
        }

        activeAccumProgram.use();
        activeAccumProgram.setMat4("u_IProjMat", invProj);
        activeAccumProgram.setVec3("u_CameraPos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        activeAccumProgram.setVec3("u_CameraRight", cameraRight.x(), cameraRight.y(), cameraRight.z());
        activeAccumProgram.setVec3("u_CameraUp", cameraUp.x(), cameraUp.y(), cameraUp.z());
        activeAccumProgram.setVec3("u_CameraForward", cameraForward.x(), cameraForward.y(), cameraForward.z());
        activeAccumProgram.setFloat("u_TanHalfFovY", tanHalfFovY);
        activeAccumProgram.setFloat("u_Aspect", aspect);
        // Seconds since START_NANOS, shared with the billboard path so both renderers animate on
        // one clock.
        activeAccumProgram.setFloat("u_Time", (System.nanoTime() - START_NANOS) / 1_000_000_000.0f);
        activeAccumProgram.setInt("u_Steps", ChimneySmokeSettings.maxRaySteps);
        activeAccumProgram.setFloat("u_StepScale", stepScaleForDownsample(effectiveDownsample));
        activeAccumProgram.setFloat("u_MaxDistance", ChimneySmokeSettings.postSmokeMaxDistanceForMode());
        activeAccumProgram.setInt("u_DebugResolutionColor", ChimneySmokeSettings.adaptiveDebugColors ? 1 : 0);
        activeAccumProgram.setInt("u_VolumetricLightingEnabled", ChimneySmokeSettings.volumetricLighting ? 1 : 0);
        // With volumetric lighting the multiplier is 1; otherwise computeFlatLightMultiplier
        // supplies a value between 0.34 and 0.82.
        activeAccumProgram.setFloat("u_FlatLightMultiplier", ChimneySmokeSettings.volumetricLighting ? 1.0f : computeFlatLightMultiplier(tickDelta));
        setDebugSmokeColor(effectiveDownsample);
        // Repeats the unit and period already set in setupAccumProgram.
        activeAccumProgram.setInt("u_SmokeNoise", 1);
        activeAccumProgram.setFloat("u_SmokeNoisePeriod", SmokeNoiseTexture.period());

        // Computed before the batches, because uploadEmitters reads activeLighting through
        // computeEmitterLighting and reads frameDarkBlend for brightness.
        activeLighting = ChimneySmokeSettings.volumetricLighting ? computeFrameLighting(tickDelta) : SmokeFrameLighting.unlit();
        frameDarkBlend = computeFrameDarkBlend(tickDelta);
        uploadFrameLightingUniforms(activeLighting);

        // The units match the sampler values set in setupAccumProgram: 0 is depth and 1 is the 3D
        // noise.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, SmokeNoiseTexture.texture());

        // Union over all rectangles of the bucket, null when every one is empty; in that case
        // nothing is drawn.
        ScreenRect depthFillRect = unionRects(emitterRects);
        if (depthFillRect == null || depthFillRect.isEmpty()) {
            return;
        }

        // The fullscreen accumulation pass is one draw call; a scissor rectangle only limits where its
        // fragments are written, not which emitters the shader evaluates. Disjoint emitter rectangles are
        // therefore drawn as separate per-emitter passes with their own scissor, while overlapping
        // rectangles use one union pass per batch so shared pixels are not blended twice.
        GL11.glDisable(GL11.GL_BLEND);
        // This pass runs with u_EmitterCount 0 and blending off, so it overwrites the union area.
        // A first batch drawn as a single union pass also runs unblended and overwrites it again;
        // per-emitter passes blend on top of it.
        setScissor(depthFillRect, target.width(), target.height());
        activeAccumProgram.setInt("u_EmitterStart", 0);
        activeAccumProgram.setInt("u_EmitterCount", 0);
        FullscreenQuad.render();

        // Both lists are filled together by ResolutionBucket.add, so the minimum equals either
        // size.
        int totalCount = Math.min(emitters.size(), emitterRects.size());
        boolean wroteAnyBatch = false;

        // Example: 40 emitters give a batch at 0 with 32 emitters and a batch at 32 with 8.
        for (int batchStart = 0; batchStart < totalCount; batchStart += MAX_EMITTERS) {
            int batchCount = Math.min(MAX_EMITTERS, totalCount - batchStart);
            if (batchCount <= 0) {
                break;
            }

            // Emitter data is uploaded per batch, so u_EmitterStart and u_EmitterCount index into
            // the batch, not into the bucket.
            uploadEmitters(emitters, batchStart, batchCount);
            uploadEmitterUniforms(batchCount);

            List<ScreenRect> batchRects = emitterRects.subList(batchStart, batchStart + batchCount);
            ScreenRect unionRect = unionRects(batchRects);
            if (unionRect == null || unionRect.isEmpty()) {
                continue;
            }

            // Sum of the batch's own rectangle areas, compared below with the area of their
            // bounding union.
            long unionArea = unionRect.area();
            long summedEmitterArea = 0L;
            for (ScreenRect emitterRect : batchRects) {
                if (emitterRect != null && !emitterRect.isEmpty()) {
                    summedEmitterArea += emitterRect.area();
                }
            }

            // Per-emitter passes need more than one emitter, no overlap under the inclusive test
            // of rectsOverlap, and a summed area below 1.5 times the union. Example: two disjoint
            // 100x100 rectangles spanning a 600x100 union cover 20000 pixels, so two scissored
            // passes shade 20000 pixels instead of 60000.
            boolean usePerEmitterPasses = batchCount > 1 && unionArea > 0 && summedEmitterArea < unionArea * 3L / 2L && !rectsOverlap(batchRects);
            // Blending is off only for a union pass written before anything else in this target,
            // so later writes never erase earlier batches.
            boolean needsBlend = wroteAnyBatch || usePerEmitterPasses;
            if (needsBlend) {
                GL11.glEnable(GL11.GL_BLEND);
                GL14.glBlendEquation(GL14.GL_FUNC_ADD);
                // Front-to-back blending: result = src * (1 - dst.a) + dst. Earlier, nearer
                // batches stay on top and new smoke fills only what they left clear. Example: dst
                // alpha 0.75 and src alpha 0.8 give 0.75 + 0.8 * 0.25 = 0.95.
                GL14.glBlendFuncSeparate(
                        GL11.GL_ONE_MINUS_DST_ALPHA,
                        GL11.GL_ONE,
                        GL11.GL_ONE_MINUS_DST_ALPHA,
                        GL11.GL_ONE
                );
            } else {
                GL11.glDisable(GL11.GL_BLEND);
            }

            if (usePerEmitterPasses) {
                for (int local = 0; local < batchCount; local++) {
                    ScreenRect emitterRect = batchRects.get(local);
                    if (emitterRect == null || emitterRect.isEmpty()) {
                        continue;
                    }

                    setScissor(emitterRect, target.width(), target.height());
                    // The shader sees one emitter, starting at this local index of the uploaded
                    // batch.
                    activeAccumProgram.setInt("u_EmitterStart", local);
                    activeAccumProgram.setInt("u_EmitterCount", 1);
                    FullscreenQuad.render();
                    wroteAnyBatch = true;
                }
            } else {
                setScissor(unionRect, target.width(), target.height());
                activeAccumProgram.setInt("u_EmitterStart", 0);
                activeAccumProgram.setInt("u_EmitterCount", batchCount);
                FullscreenQuad.render();
                wroteAnyBatch = true;
            }
        }

        // Unit 1 holds a 3D texture and is unbound on the 3D target; the other units use 2D.
        GL11.glDisable(GL11.GL_BLEND);

        GL13.glActiveTexture(GL13.GL_TEXTURE4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Flipbook path. It clears both attachments, writes scene depth over the union rectangle, then
     * builds and depth-sorts billboard instances on the CPU. The instances are drawn in one
     * instanced call with color as the only draw buffer, and every instance uses unlit frame
     * lighting. The finally block unbinds units 0 to 4 and turns both draw buffers back on.
     */
    private static void renderFlipbookGeometryAccumulation(ManagedRenderTarget target, int depthTex, class_243 camPos,
                                                           Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward,
                                                           Matrix4f proj, Matrix4f invProj, float tickDelta,
                                                           List<ChimneySmokeEmitters.Emitter> emitters,
                                                           List<ScreenRect> emitterRects, int effectiveDownsample) {
        if (billboardProgram == null || depthFillProgram == null) {
            return;
        }

        target.bind();
        // Both draw buffers must be active before clearColorTarget, whose second clear addresses
        // draw buffer 1.
        setSmokeTargetDrawBuffers(true);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        // Culling is off so billboards draw whichever way their quads wind.
        GL11.glDisable(GL11.GL_CULL_FACE);
        clearColorTarget(target);

        ScreenRect depthFillRect = unionRects(emitterRects);
        if (depthFillRect == null || depthFillRect.isEmpty()) {
            return;
        }

        // Flipbook instances always use unlit frame lighting. frameDarkBlend is still computed
        // because buildBillboardInstances reads it for brightness.
        activeLighting = SmokeFrameLighting.unlit();
        frameDarkBlend = computeFrameDarkBlend(tickDelta);
        setSmokeTargetDrawBuffers(true);
        // Scene depth is written first, so the second attachment holds it for the union rectangle
        // before any billboard is drawn.
        renderSceneDepthFill(target, depthTex, camPos, cameraRight, cameraUp, cameraForward, invProj, depthFillRect);

        // Always 48 base layers; each profile may raise this in textureLayerCountForProfile.
        int layerCount = billboardLayerCount(effectiveDownsample);
        int instanceCount = buildBillboardInstances(camPos, cameraForward, emitters, emitterRects, layerCount, target.width(), target.height());
        // With no instances, the target keeps the cleared color and the depth fill.
        if (instanceCount <= 0) {
            setSmokeTargetDrawBuffers(true);
            return;
        }

        // Instances are written in the far-to-near order left by the sort in
        // buildBillboardInstances, then the buffer is flipped for reading.
        ensureBillboardInstanceBufferCapacity(instanceCount);
        billboardInstanceBuffer.clear();
        for (int i = 0; i < instanceCount; i++) {
            BILLBOARD_INSTANCES.get(i).writeTo(billboardInstanceBuffer);
        }
        billboardInstanceBuffer.flip();

        // Only color is written from here on; the depth values in attachment 1 stay as the fill
        // left them.
        setSmokeTargetDrawBuffers(false);
        try {
            // Keep the instanced billboards inside the same union scissor used for the scene-depth fill.
            setScissor(depthFillRect, target.width(), target.height());
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Premultiplied "over" blending, result = src + dst * (1 - src.a), which needs far
            // instances drawn first. Example: dst alpha 0.5 and src alpha 0.4 give 0.4 + 0.5 * 0.6
            // = 0.7.
            GL14.glBlendFuncSeparate(
                    GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA
            );

            billboardProgram.use();
            // Points the shared uniform helpers, uploadFrameLightingUniforms and
            // setDebugSmokeColor, at the billboard program.
            activeAccumProgram = billboardProgram;
            billboardProgram.setMat4("u_ProjMat", proj);
            billboardProgram.setMat4("u_IProjMat", invProj);
            billboardProgram.setVec2("u_TargetSize", target.width(), target.height());
            billboardProgram.setVec3("u_CameraPos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
            billboardProgram.setVec3("u_CameraRight", cameraRight.x(), cameraRight.y(), cameraRight.z());
            billboardProgram.setVec3("u_CameraUp", cameraUp.x(), cameraUp.y(), cameraUp.z());
            billboardProgram.setVec3("u_CameraForward", cameraForward.x(), cameraForward.y(), cameraForward.z());
            billboardProgram.setFloat("u_Time", (System.nanoTime() - START_NANOS) / 1_000_000_000.0f);
            billboardProgram.setFloat("u_MaxDistance", ChimneySmokeSettings.postSmokeMaxDistanceForMode());
            billboardProgram.setFloat("u_SmokeNoisePeriod", SmokeNoiseTexture.period());
            billboardProgram.setInt("u_DebugResolutionColor", ChimneySmokeSettings.adaptiveDebugColors ? 1 : 0);
            // Billboards always take the flat-light path: volumetric lighting off and the computed
            // multiplier, whatever the setting says.
            billboardProgram.setInt("u_VolumetricLightingEnabled", 0);
            billboardProgram.setFloat("u_FlatLightMultiplier", computeFlatLightMultiplier(tickDelta));
            setDebugSmokeColor(effectiveDownsample);
            uploadFrameLightingUniforms(activeLighting);

            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, SmokeNoiseTexture.texture());
            GL13.glActiveTexture(GL13.GL_TEXTURE2);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, SmokeSpriteTextures.noiseTexture());
            GL13.glActiveTexture(GL13.GL_TEXTURE3);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, SmokeSpriteTextures.circleMaskTexture());
            GL13.glActiveTexture(GL13.GL_TEXTURE4);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, SmokeSpriteTextures.flipbookAtlasTexture());

            InstancedBillboardQuad.render(billboardInstanceBuffer, instanceCount);
        } finally {
            // Runs even when the draw throws, so texture units and draw buffers are not left bound
            // for the composite or later buckets.
            GL11.glDisable(GL11.GL_BLEND);
            for (int unit = 4; unit >= 0; unit--) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                if (unit == 1) {
                    GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
                } else {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
                }
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            setSmokeTargetDrawBuffers(true);
        }
    }

    /**
     * Writes to whichever draw buffers are currently enabled. Its caller enables both attachments
     * first, so scene depth reaches attachment 1.
     */
    private static void renderSceneDepthFill(ManagedRenderTarget target, int depthTex, class_243 camPos,
                                             Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward,
                                             Matrix4f invProj, ScreenRect rect) {
        // Blending is turned off so the fill replaces the cleared values instead of mixing with
        // them.
        GL11.glDisable(GL11.GL_BLEND);
        setScissor(rect, target.width(), target.height());
        depthFillProgram.use();
        depthFillProgram.setMat4("u_IProjMat", invProj);
        depthFillProgram.setVec3("u_CameraPos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        depthFillProgram.setVec3("u_CameraRight", cameraRight.x(), cameraRight.y(), cameraRight.z());
        depthFillProgram.setVec3("u_CameraUp", cameraUp.x(), cameraUp.y(), cameraUp.z());
        depthFillProgram.setVec3("u_CameraForward", cameraForward.x(), cameraForward.y(), cameraForward.z());
        depthFillProgram.setFloat("u_MaxDistance", ChimneySmokeSettings.postSmokeMaxDistanceForMode());
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        FullscreenQuad.render();
        // Only unit 0 is used by this pass, and it is unbound again here.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Skips emitters with an empty rectangle or density of 0.0001 or less. For the rest it derives
     * normalised shape controls, picks a layer count from the profile and screen coverage, and
     * walks the layers. Each layer cycles upward through h01 in [0,1) over time and gets a center,
     * radius and fade, producing a core instance and, when the wisp strength is high enough, a
     * second detached instance. Returns the number of pool entries filled, sorted far-first.
     */
    private static int buildBillboardInstances(class_243 camPos, Vector3f cameraForward,
                                               List<ChimneySmokeEmitters.Emitter> emitters,
                                               List<ScreenRect> emitterRects, int layerCount,
                                               int targetW, int targetH) {
        int count = 0;
        float now = (System.nanoTime() - START_NANOS) / 1_000_000_000.0f;
        int total = Math.min(emitters.size(), emitterRects.size());

        for (int emitterIndex = 0; emitterIndex < total; emitterIndex++) {
            ScreenRect rect = emitterRects.get(emitterIndex);
            if (rect == null || rect.isEmpty()) {
                continue;
            }

            ChimneySmokeEmitters.Emitter emitter = emitters.get(emitterIndex);
            ChimneySmokeEmitters.SmokeProfile p = emitter.profile();
            // Floors keep later divisions and radius blends away from zero.
            float height = Math.max(p.effectiveHeight(), 0.05f);
            float baseRadius = Math.max(p.effectiveBaseRadius(), 0.02f);
            float topRadius = Math.max(p.effectiveTopRadius(), 0.02f);
            float densityMul = Math.max(p.density, 0.0f);
            if (densityMul <= 0.0001f) {
                continue;
            }

            // Unlit lighting has every visibility at 1, so sunVis and moonVis below are always 1
            // in this path.
            SmokeEmitterLighting lighting = SmokeEmitterLighting.unlit();
            // Example: brightness 1.0 and nightBrightnessPercent 40 give 1.0 by day (blend 0), 0.4
            // in full darkness (blend 1) and 0.7 halfway.
            float darkAdjustedBrightness = p.brightness * mix(1.0f, p.nightBrightnessPercent / 100.0f, frameDarkBlend);
            // Authored values are mapped into 0..1: detachAmount and cloudiness are divided by 3,
            // and swirl, topThinness and pocketContrast by 4. A swirl of 2 gives curlStrength 0.5.
            float detach = clamp01(p.detachAmount / 3.0f);
            float cloud = clamp01(p.cloudiness / 3.0f);
            float curlStrength = clamp01(p.swirl / 4.0f);
            float shapeBreak = textureShapeBreakResponse(p.plumeContrast);
            // windStrength grows linearly up to length 8, windGale from 8 to 16, and windTurn
            // follows textureWindTurn. Example: wind length 4 gives strength 0.5, gale 0 and
            // windTurn about 0.369.
            float windLen = (float) Math.sqrt(p.windX * p.windX + p.windZ * p.windZ);
            float windStrength = clamp01(windLen / 8.0f);
            float windGale = clamp01((windLen - 8.0f) / 8.0f);
            float windTurn = textureWindTurn(windLen);

            float tailDissolve = clamp01(p.topThinness / 4.0f);
            float authoredContinuity = clamp01(p.pocketContrast / 4.0f);
            // Softness is floored at TEXTURE_MIN_SOURCE_FILL and rescaled into 0..1 from that
            // floor up to 1. Softness halfway between the floor and 1 gives fill 0.5.
            float fill = clamp01((Math.max(p.softness, ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL) - ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL) / (1.0f - ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL));
            float slender = textureSlenderBoost(height, baseRadius, topRadius);
            float autoContinuity = textureAutoContinuity(height, baseRadius, topRadius, authoredContinuity, fill);
            // textureAutoContinuity already takes the authored value into account; the max keeps
            // the authored one whenever it is larger.
            float continuity = Math.max(authoredContinuity, autoContinuity);

            // The profile may ask for more layers than are drawn. A coverageLayerScale below 1
            // thins them, but never below 24. Example: 80 wanted layers at scale 0.5 leave 40
            // rendered.
            int wantedLayerCount = textureLayerCountForProfile(layerCount, height, baseRadius, topRadius, continuity, fill);
            float coverageLayerScale = textureScreenCoverageLayerScale(rect, targetW, targetH, height, baseRadius, topRadius, continuity);
            float targetRenderedLayers = clamp(wantedLayerCount * coverageLayerScale, 24.0f, wantedLayerCount);
            // Spacing uses the rendered count, so thinned plumes get wider layers; height 12 with
            // 40 rendered layers gives 0.3.
            float layerSpacing = height / Math.max(targetRenderedLayers, 1.0f);
            float bridgeRadiusFloor = textureBridgeRadiusFloor(layerSpacing, continuity, fill, slender);
            float effectivePocketContrast = Math.max(p.pocketContrast, continuity * 4.0f);
            float seed = emitter.seed();
            // A per-emitter phase, so the thinned subset of layers differs between emitters.
            float lodPhase = hash11(seed * 2.91f + 0.37f);
            // Width of the fade band above coverageLayerScale.
            float lodFeather = 0.22f;

            for (int layer = 0; layer < wantedLayerCount; layer++) {
                float lodFade = 1.0f;
                if (coverageLayerScale < 0.999f) {
                    // Golden-ratio rotating subset: fades out a share of the layers when the plume
                    // covers a large part of the screen.
                    float lodRank = layer * 0.618034f + lodPhase;
                    // A layer keeps full fade while its rank is below the scale and fades over the
                    // next 0.22. Example with scale 0.6: rank 0.5 stays at 1, rank 0.71 fades to
                    // 0.5, and rank 0.82 or more is skipped.
                    lodRank -= (float) Math.floor(lodRank);
                    lodFade = 1.0f - smoothstep(coverageLayerScale, coverageLayerScale + lodFeather, lodRank);
                    if (lodFade <= 0.001f) {
                        continue;
                    }
                }

                // Evenly spaced starting heights; with 48 layers, layer 0 starts at about 0.0104.
                float layer01 = (layer + 0.5f) / Math.max(wantedLayerCount, 1);
                float layerSeed = seed + layer * 0.173f;
                // At most 0.018 of random phase, reduced for slender continuous plumes so their
                // layers stay evenly spaced.
                float phaseJitter = 0.018f * (1.0f - 0.62f * slender * continuity);
                float agePhase = (hash11(layerSeed * 7.13f) - 0.5f) * phaseJitter;
                float riseWorldSpeed = Math.max(p.riseSpeed, 0.0f) * 0.55f;
                // Each layer rises at riseSpeed * 0.55 world units per second, normalised by the
                // plume height (at least 0.25). Example: height 10 and riseSpeed 2 advance
                // h01 by 0.11 per second, so one full cycle takes about 9.1 s.
                float streamPhase = now * riseWorldSpeed / Math.max(height, 0.25f);
                // The fraction is the layer's current height and the integer part counts how often
                // it has wrapped. Example: layer01 0.9 plus a phase of 0.25 gives 1.15, so h01 is
                // 0.15 and generation is 1.
                float rawStream = layer01 + agePhase + streamPhase;
                float h01 = rawStream - (float) Math.floor(rawStream);
                float generation = (float) Math.floor(rawStream);

                // Wind reduces how far each layer is carried upward.
                float windVerticalCarry = mix(1.0f, 0.56f, windTurn);
                // Example: windTurn 1 with no gale carries layers to 0.56 of the height, and a
                // full gale lowers that to 0.30.
                windVerticalCarry = mix(windVerticalCarry, 0.30f, windGale);

                float y = h01 * height * windVerticalCarry;
                // Zero near the source and at the top, so the roll below only moves the middle of
                // the plume.
                float motionBand = smoothstep(0.035f, 0.32f, h01) * (1.0f - smoothstep(0.86f, 1.14f, h01));
                float physicalCurl = curlStrength * (1.0f - 0.92f * windTurn);
                float liftRoll = (float) Math.sin(layerSeed * 2.31f + now * Math.max(p.flowSpeed, 0.15f) * (0.42f + 0.16f * physicalCurl) + h01 * 18.0f);
                // Cube of (1 - windTurn): at windTurn 0.5 only 0.125 of the roll is left.
                float uprightRollOnly = (1.0f - windTurn) * (1.0f - windTurn) * (1.0f - windTurn);
                y += liftRoll * layerSpacing * motionBand * (0.08f + 0.13f * cloud + 0.13f * physicalCurl) * (1.0f - 0.38f * continuity) * uprightRollOnly;

                // Its y is applied now. x and z are read when the center is computed, and no other
                // windNormalOffsetCpu call comes in between to overwrite the shared vector.
                Vector3f windNormalOffset = windNormalOffsetCpu(h01, layerSeed, p, now);
                y += windNormalOffset.y;

                // 1 at the source, falling to 0 by h01 0.38.
                float baseZone = 1.0f - smoothstep(0.10f, 0.38f, h01);
                float sourceFadeEnd = mix(0.115f, 0.070f, continuity);
                float topShredZone = smoothstep(0.58f, 0.88f, h01) * (1.0f - smoothstep(1.0f, 1.12f, h01));
                // With no wind and no tail dissolve, the top fade runs from 0.82 (continuity 0) or
                // 0.92 (continuity 1) up to 1.0. Wind and topThinness move both ends down.
                float topFadeStart = mix(0.82f, 0.92f, continuity) - windTurn * (0.065f + 0.035f * shapeBreak + 0.020f * cloud + 0.020f * detach) - tailDissolve * (0.035f + 0.075f * windTurn + 0.030f * windGale);
                float topFadeEnd = 1.0f - windTurn * (0.015f + 0.020f * shapeBreak) - tailDissolve * (0.014f + 0.042f * windTurn);
                // Fades layers in just above the source and out near the top of their cycle, so
                // wrapping back to the bottom is not visible.
                float cycleFade = smoothstep(0.0f, sourceFadeEnd, h01) * (1.0f - smoothstep(topFadeStart, topFadeEnd, h01));
                float streamClock = now * Math.max(p.flowSpeed, 0.0f) * 0.35f;
                float flowRippleClock = streamClock * (1.0f - windTurn);
                // A small flicker between 0.95 and 1.0 in calm air, fixed at 1 under full wind.
                float flowRipple = mix(0.95f + 0.05f * layeredPuffSignalCpu(h01, layerSeed + 0.91f, flowRippleClock), 1.0f, windTurn);
                cycleFade *= flowRipple;
                cycleFade *= lodFade;

                float topShredNoise = layeredPuffSignalCpu(h01, layerSeed + 10.53f, 0.0f);
                // Only acts under wind in the upper zone, thinning the top so the bent plume
                // breaks up. The shred noise keeps between 62 and 100 percent of the erosion.
                float topCoreErosion = topShredZone * windTurn * (0.16f + 0.28f * shapeBreak + 0.14f * cloud + 0.10f * detach + 0.22f * tailDissolve) * (0.62f + 0.38f * topShredNoise);
                cycleFade *= 1.0f - clamp01(topCoreErosion);

                float columnZone = smoothstep(0.04f, 0.20f, h01) * (1.0f - smoothstep(0.94f, 1.12f, h01));
                float autoColumnFloor = columnZone * slender * continuity * (0.028f + 0.052f * fill);
                // Floors keep the source area and long slender columns filled even where the cycle
                // fade is low. They apply after lodFade, so thinned layers near the base can still
                // draw faintly.
                cycleFade = Math.max(cycleFade, baseZone * fill * (0.085f + 0.18f * continuity));
                cycleFade = Math.max(cycleFade, autoColumnFloor);
                // Layers with practically no opacity produce no instance.
                if (cycleFade <= 0.0001f) {
                    continue;
                }

                // The returned x is a world x offset, and its y component is used as a world z
                // offset.
                Vector2f offset = plumeOffsetCpu(Math.min(h01, 1.0f), layerSeed, seed, p, now);

                // Radius moves from base to top along a smoothstep; base 0.5 and top 1.5 at h01
                // 0.5 give 1.0.
                float widthCurve = smoothstep(0.0f, 1.0f, Math.min(h01, 1.0f));
                float radius = mix(baseRadius, topRadius, widthCurve);
                // Up to 38 percent growth near the top from detachAmount, plus 22 percent from
                // cloudiness.
                radius *= 1.0f + smoothstep(0.55f, 1.12f, h01) * (0.38f * detach + 0.22f * cloud);
                radius *= 1.0f - topShredZone * windTurn * (0.050f + 0.140f * shapeBreak + 0.080f * detach);

                // Wind-driven lobes use stable per-generation noise; calm lobes pulse over time.
                float broadBreakZone = smoothstep(0.08f, 0.34f, h01) * (1.0f - smoothstep(0.93f, 1.12f, h01));
                float windPuffEnvelope = windTurn * broadBreakZone * (1.0f - 0.22f * windGale);
                // Time is 0 here, so these lobes stay still while a layer rises; adding generation
                // changes them each time the layer wraps to the bottom.
                float stableWindPuffA = layeredPuffSignalCpu(h01 * 0.82f + generation * 0.017f, layerSeed + 6.83f, 0.0f) - 0.5f;
                float stableWindPuffB = layeredPuffSignalCpu(h01 * 1.37f + generation * 0.011f, layerSeed + 16.91f, 0.0f) - 0.5f;
                float windPuffShape = stableWindPuffA * (0.110f + 0.160f * shapeBreak + 0.110f * cloud + 0.080f * curlStrength) + stableWindPuffB * (0.060f + 0.090f * shapeBreak + 0.060f * cloud);
                radius *= 1.0f + windPuffEnvelope * windPuffShape * (1.0f - 0.18f * continuity);

                // Stops entirely at windTurn 1, so the shell pulse only animates upright plumes.
                float shellClock = now * (0.22f + Math.max(p.flowSpeed, 0.0f) * 0.19f) * (1.0f - windTurn);
                float shellPulse = layeredPuffSignalCpu(h01, layerSeed + 5.83f, shellClock) - 0.5f;
                float uprightShellOnly = (1.0f - windTurn) * (1.0f - windTurn) * (1.0f - windTurn);
                radius *= 1.0f + shellPulse * broadBreakZone * (0.070f + 0.230f * shapeBreak + 0.100f * cloud + 0.060f * physicalCurl) * (1.0f - 0.20f * continuity) * uprightShellOnly;
                radius *= 1.0f + baseZone * (0.025f * continuity + 0.030f * slender);

                // The floor keeps neighbouring layers overlapping. bridgeShape runs from about
                // 0.86 at the ends to about 1.14 mid-plume with full base fill.
                float bridgeShape = 0.86f + 0.18f * heightBellCpu(Math.min(h01, 1.0f)) + 0.10f * baseZone * fill;
                radius = Math.max(radius, bridgeRadiusFloor * bridgeShape);
                float baseMicro = baseZone * fill;
                radius *= 1.0f + baseMicro * (hash11(layerSeed * 5.91f + 2.2f) - 0.5f) * 0.16f;
                // A final floor, so no instance is drawn with a near-zero radius.
                radius = Math.max(radius, 0.035f);

                // Small per-layer horizontal stagger, reduced near the source and under wind.
                float staggerAmount = (0.08f + 0.24f * cloud) * mix(0.26f, 1.0f, 1.0f - baseZone * (0.75f * fill + 0.20f * continuity)) * (1.0f - windTurn);
                // Hashed from the emitter seed and the layer index; the z stagger below uses -0.37
                // of the same value.
                float stagger = (hash11(seed + layer * 3.71f) - 0.5f) * radius * staggerAmount;
                float sourceMicroX = (hash11(layerSeed * 11.37f + 0.13f) - 0.5f) * radius * baseMicro * 0.085f;
                float sourceMicroZ = (hash11(layerSeed * 13.93f + 7.41f) - 0.5f) * radius * baseMicro * 0.085f;

                // World center of the layer: emitter position plus profile offset, drift,
                // wind-normal offset, stagger and source jitter.
                float cx = (float) emitter.x() + p.offsetX + offset.x + windNormalOffset.x + stagger + sourceMicroX;
                float cy = (float) emitter.y() + p.offsetY + y;
                float cz = (float) emitter.z() + p.offsetZ + offset.y + windNormalOffset.z - stagger * 0.37f + sourceMicroZ;

                float relX = cx - (float) camPos.field_1352;
                float relY = cy - (float) camPos.field_1351;
                float relZ = cz - (float) camPos.field_1350;
                // Distance along the camera forward axis; it also serves as the instance's sort
                // key.
                float viewDepth = relX * cameraForward.x() + relY * cameraForward.y() + relZ * cameraForward.z();
                // Only layers whose sphere lies wholly behind the camera are dropped.
                if (viewDepth <= -radius) {
                    continue;
                }

                // The returned object is reused from the pool and fully overwritten by set; count
                // is advanced before the wisp checks.
                BillboardInstance instance = billboardInstance(count++);
                // Blends from base to top visibility over h01 0.18 to 0.92; with unlit lighting
                // both ends are 1.
                float sunVis = mix(lighting.sunBase, lighting.sunTop, smoothstep(0.18f, 0.92f, h01));
                float moonVis = mix(lighting.moonBase, lighting.moonTop, smoothstep(0.18f, 0.92f, h01));
                // Softness and noise scale are raised to the texture minimums for the shader,
                // while fill above used the remapped softness.
                float plumeSoftness = Math.max(p.softness, ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL);
                float plumeNoiseScale = Math.max(p.noiseScale, ChimneySmokeSettings.TEXTURE_MIN_NOISE_BREAK);
                // The arguments are matched by position. debugKind is 0 for core layers and 1 for
                // wisps, and the last three slots carry windTurn, topShredZone and generation. The
                // shader sees only the order written by writeTo, not these field names.
                instance.set(viewDepth, cx, cy, cz, radius, h01, layerSeed, cycleFade,
                        layerSpacing, plumeSoftness, p.density, p.plumeContrast, effectivePocketContrast, p.topThinness,
                        p.detachAmount, p.cloudiness, p.flowSpeed, p.windX, p.windZ, p.swirl,
                        plumeNoiseScale, p.colorR, p.colorG, p.colorB, darkAdjustedBrightness, p.detailContrast, sunVis, moonVis,
                        p.riseSpeed, 0.0f, windTurn, topShredZone, generation);

                // Extra detached shards near the upper side of the plume.
                float wispZone = smoothstep(0.18f, 0.52f, h01) * (1.0f - smoothstep(0.88f, 1.08f, h01));
                float topDetachZone = smoothstep(0.62f, 0.88f, h01) * (1.0f - smoothstep(0.98f, 1.10f, h01));
                // Near the top the detachment zone also allows wisps, more strongly under wind.
                wispZone = Math.max(wispZone, topDetachZone * (0.68f + 0.32f * windTurn));
                float wispStrength = wispZone * (0.095f * shapeBreak + 0.060f * cloud + 0.070f * curlStrength + 0.040f * detach + 0.060f * windStrength);
                wispStrength += topDetachZone * windTurn * (0.045f + 0.085f * shapeBreak + 0.055f * cloud + 0.045f * detach);
                wispStrength *= 0.86f + 0.14f * layeredPuffSignalCpu(h01, layerSeed + 8.37f, 0.0f);
                // Below 0.018 no wisp is added; the core instance of this layer is already stored.
                if (wispStrength <= 0.018f) {
                    continue;
                }

                // Without wind, each layer gets its own direction from layerSeed, so calm wisps
                // scatter around the plume.
                float windDirX = windLen > 0.0001f ? p.windX / windLen : (float) Math.cos(layerSeed * 2.17f);
                float windDirZ = windLen > 0.0001f ? p.windZ / windLen : (float) Math.sin(layerSeed * 2.17f);
                // The side axis is the wind direction turned 90 degrees in the horizontal plane.
                float sideDirX = -windDirZ;
                float sideDirZ = windDirX;
                float sideSign = hash11(layerSeed * 17.29f + 0.71f) < 0.5f ? -1.0f : 1.0f;
                float topDetachBoost = topDetachZone * windTurn;
                // 0 below windTurn 0.08 and 1 above 0.58. It blends the calm, time-driven
                // placement into the stable downwind one.
                float wispWindLock = smoothstep(0.08f, 0.58f, windTurn);
                float curlForWisp = curlStrength * (1.0f - wispWindLock);

                // Calm wisps peel off with time-varying eddy and side terms. As wind grows those terms fade
                // out and the wisp is blended towards a stable downwind/side placement.
                float tailWispPhaseDampen = (1.0f - 0.92f * topDetachBoost) * (1.0f - wispWindLock);
                // Writes CPU_EDDY_B, which is read only where calmOffX and calmOffZ are built.
                eddyFlowCpu(h01 * 5.70f + layerSeed * 0.21f, h01 * 8.30f + streamClock * 0.04f * tailWispPhaseDampen, layerSeed * 0.31f, layerSeed + 12.4f, streamClock * 0.035f * tailWispPhaseDampen, CPU_EDDY_B);
                float tailAlong = topDetachBoost * (0.72f + 0.28f * windStrength);
                float tailSideDamp = 1.0f - 0.72f * topDetachBoost - 0.20f * windGale;
                tailSideDamp = clamp(tailSideDamp, 0.12f, 1.0f);
                float dissolveDistance = mix(1.12f, 0.48f, tailDissolve);
                float calmPeel = radius * dissolveDistance * (0.30f + 0.72f * shapeBreak + 0.32f * cloud + 0.24f * curlForWisp + 0.12f * detach + 0.20f * windStrength + topDetachBoost * (0.30f + 0.30f * shapeBreak + 0.16f * cloud) + windGale * (0.30f + 0.24f * topDetachBoost));
                // How strongly the calm placement is locked downwind, from wind strength, top
                // detachment and gale.
                float downwindLock = clamp01(0.30f * windStrength + 0.62f * topDetachBoost + 0.42f * windGale);
                float sideCoeff = (0.38f + 0.16f * cloud) * tailSideDamp * (1.0f - 0.68f * downwindLock);
                float windCoeff = 0.28f + windStrength * 0.46f + tailAlong * (0.54f + 0.28f * shapeBreak) + windGale * (0.34f + 0.30f * topDetachBoost);
                float eddyCoeff = (0.28f + 0.18f * shapeBreak) * (1.0f - 0.70f * topDetachBoost) * (1.0f - 0.88f * downwindLock) * (1.0f - 0.92f * wispWindLock);
                float calmOffX = (sideDirX * sideSign * sideCoeff + windDirX * windCoeff + CPU_EDDY_B.x * eddyCoeff) * calmPeel;
                float calmOffZ = (sideDirZ * sideSign * sideCoeff + windDirZ * windCoeff + CPU_EDDY_B.y * eddyCoeff) * calmPeel;
                float along = calmOffX * windDirX + calmOffZ * windDirZ;
                float minAlong = calmPeel * (0.16f + 0.46f * downwindLock);
                // Keeps every wisp at least minAlong downwind. Example: calmPeel 1 and
                // downwindLock 0 give minAlong 0.16, so an offset of 0.05 along the wind is pushed
                // by 0.11.
                if (along < minAlong) {
                    float push = minAlong - along;
                    calmOffX += windDirX * push;
                    calmOffZ += windDirZ * push;
                }

                // Based on the radius three quarters of the way to the top and on the layer
                // spacing, so stable wisps do not follow the pulsing layer radius.
                float stableWispRadius = Math.max(mix(baseRadius, topRadius, 0.74f), layerSpacing * 0.75f);
                float stablePeelNoise = hash11(layerSeed * 5.71f + 0.42f);
                float stableSideNoise = hash11(layerSeed * 6.97f + 3.19f) - 0.5f;
                float stableLiftNoise = hash11(layerSeed * 9.13f) - 0.5f;
                float stablePeel = stableWispRadius * dissolveDistance * (0.30f + 0.28f * shapeBreak + 0.18f * cloud + 0.14f * detach + 0.18f * windStrength + 0.22f * stablePeelNoise);
                float stableDownwind = stablePeel * (0.38f + 0.42f * windStrength + 0.18f * windGale);
                float stableSide = stablePeel * sideSign * (0.14f + 0.16f * shapeBreak + 0.10f * cloud) * (1.0f - 0.32f * windGale) + stablePeel * stableSideNoise * (0.10f + 0.10f * cloud + 0.08f * shapeBreak);
                float stableOffX = windDirX * stableDownwind + sideDirX * stableSide;
                float stableOffZ = windDirZ * stableDownwind + sideDirZ * stableSide;

                // The final offset blends the two placements by wispWindLock.
                float offX = mix(calmOffX, stableOffX, wispWindLock);
                float offZ = mix(calmOffZ, stableOffZ, wispWindLock);
                float calmYOffset = layerSpacing * stableLiftNoise * (0.46f + 0.38f * topDetachBoost) + height * windTurn * wispZone * (hash11(layerSeed * 4.67f + 0.31f) - 0.5f) * (0.026f + 0.020f * topDetachBoost) + height * windGale * topDetachZone * 0.035f;
                float stableYOffset = stableWispRadius * stableLiftNoise * (0.22f + 0.18f * cloud + 0.16f * shapeBreak) + height * windGale * 0.010f;
                float wispX = cx + offX;
                float wispZ = cz + offZ;
                float wispY = cy + mix(calmYOffset, stableYOffset, wispWindLock);
                // Between 0.56 and 1.12 of the layer radius, depending on cloudiness, shape break
                // and top detachment.
                float wispRadius = radius * (0.56f + 0.26f * cloud + 0.10f * shapeBreak + 0.20f * topDetachBoost);
                // Follows the layer's cycle fade, so a wisp vanishes together with its layer.
                float wispFade = cycleFade * wispStrength * (1.05f - 0.28f * continuity) * (1.0f + 0.50f * topDetachBoost) * mix(1.10f, 0.42f, tailDissolve);

                float wRelX = wispX - (float) camPos.field_1352;
                float wRelY = wispY - (float) camPos.field_1351;
                float wRelZ = wispZ - (float) camPos.field_1350;
                float wViewDepth = wRelX * cameraForward.x() + wRelY * cameraForward.y() + wRelZ * cameraForward.z();
                // Same behind-camera test as for the core, plus a skip for invisible wisps.
                if (wViewDepth <= -wispRadius || wispFade <= 0.0001f) {
                    continue;
                }

                BillboardInstance wisp = billboardInstance(count++);
                // The seed offset of 31 separates wisp noise from its layer. debugKind 1 marks a
                // wisp, and the tail slot carries topDetachBoost.
                wisp.set(wViewDepth, wispX, wispY, wispZ, wispRadius, h01, layerSeed + 31.0f, wispFade,
                        layerSpacing, plumeSoftness, p.density, p.plumeContrast, effectivePocketContrast, p.topThinness,
                        p.detachAmount, p.cloudiness, p.flowSpeed, p.windX, p.windZ, p.swirl,
                        plumeNoiseScale, p.colorR, p.colorG, p.colorB, darkAdjustedBrightness, p.detailContrast, sunVis, moonVis,
                        p.riseSpeed, 1.0f, windTurn, topDetachBoost, generation);

            }
        }

        // Draw far layers first.
        BILLBOARD_INSTANCES.subList(0, count).sort(Comparator.comparingDouble((BillboardInstance i) -> i.sortDepth).reversed());
        // Only the filled prefix of the pool is sorted, by sortDepth descending; entries past
        // count keep stale data and are never written to the buffer.
        return count;
    }

    /**
     * Grows the pool until index exists. Callers ask for indices in order, so each call adds at
     * most one entry.
     */
    private static BillboardInstance billboardInstance(int index) {
        while (BILLBOARD_INSTANCES.size() <= index) {
            BILLBOARD_INSTANCES.add(new BillboardInstance());
        }
        return BILLBOARD_INSTANCES.get(index);
    }

    private static void ensureBillboardInstanceBufferCapacity(int instanceCount) {
        // 32 floats per instance, matching BillboardInstance.writeTo.
        int required = Math.max(1, instanceCount) * InstancedBillboardQuad.INSTANCE_FLOATS;
        // Example: 3000 instances need 96000 floats, so 65536 doubles once to 131072. The old
        // buffer is dropped without copying; the caller clears and refills the buffer after this
        // call.
        if (billboardInstanceBuffer.capacity() >= required) {
            return;
        }

        int newCapacity = billboardInstanceBuffer.capacity();
        while (newCapacity < required) {
            newCapacity *= 2;
        }
        billboardInstanceBuffer = BufferUtils.createFloatBuffer(newCapacity);
    }

    /**
     * Returns 48 for every downsample.
     */
    private static int billboardLayerCount(int effectiveDownsample) {
        return 48;
    }

    /**
     * Maps plumeContrast 0..4 to 0..0.52 with a flattening top: 2 gives 0.325 and 4 gives 0.52.
     */
    private static float textureShapeBreakResponse(float plumeContrast) {
        float authored = clamp01(plumeContrast / 4.0f);

        // Authored value with a gentle roll-off towards the top of the range.
        return authored * (0.78f - 0.26f * authored);
    }

    /**
     * 0 until the wind length reaches about 1.76 (strength 0.22) and 1 from 7.2 (strength 0.90),
     * smooth in between.
     */
    private static float textureWindTurn(float windLen) {
        return smoothstep(0.22f, 0.90f, clamp01(windLen / 8.0f));
    }

    /**
     * The layer count is the larger of a quality count (base plus continuity, fill and slenderness
     * bonuses) and a coverage count that keeps layers close enough to overlap, clamped to 24..160.
     * Example: height 10, radii 0.5 and 1.0, continuity and fill 0: a spacing of 0.33 gives 31
     * coverage layers, and slenderness 0.317 gives about 60 quality layers, so 60 is returned.
     */
    private static int textureLayerCountForProfile(int baseLayerCount, float height, float baseRadius, float topRadius,
                                                   float continuity, float fill) {
        float midRadius = Math.max(mix(baseRadius, topRadius, 0.42f), 0.06f);
        float minRadius = Math.max(Math.min(baseRadius, topRadius), 0.04f);

        // Target a height-relevant amount of layer overlap; denser smoke wants smaller vertical gaps.
        float coverageRadius = Math.max(minRadius, midRadius * mix(0.30f, 0.48f, continuity));
        float targetSpacing = Math.max(0.045f, coverageRadius * mix(0.66f, 0.38f, continuity));
        float coverageLayers = (float) Math.ceil(height / targetSpacing);
        float slender = textureSlenderBoost(height, baseRadius, topRadius);

        float qualityLayers = baseLayerCount + continuity * 22.0f + fill * 12.0f + slender * 38.0f;
        float wanted = Math.max(qualityLayers, coverageLayers);
        // The cast truncates after clamping, so 60.04 becomes 60.
        return (int) clamp(wanted, 24.0f, MAX_SPRITE_BILLBOARD_LAYERS);
    }

    /**
     * Returns 1 while the plume's rectangle is small on screen, falling toward a minimum of 0.42
     * to 0.72 as its area or its widest side fraction grows. Example: a 960x540 rectangle on
     * 1920x1080 has coverage 0.25 and side fraction 0.5, so the pressure is about 0.094 and the
     * scale about 0.945.
     */
    private static float textureScreenCoverageLayerScale(ScreenRect rect, int targetW, int targetH,
                                                         float height, float baseRadius, float topRadius,
                                                         float continuity) {
        if (rect == null || rect.isEmpty() || targetW <= 0 || targetH <= 0) {
            return 1.0f;
        }

        float targetArea = Math.max(1.0f, (float) targetW * (float) targetH);
        float coverage = clamp01(rect.area() / targetArea);
        float widthFrac = rect.width() / Math.max(1.0f, targetW);
        float heightFrac = rect.height() / Math.max(1.0f, targetH);

        // Fill-rate guard: reduce the layer count once a plume covers a large part of the screen.
        float areaPressure = smoothstep(0.14f, 0.72f, coverage);
        float dimensionPressure = smoothstep(0.52f, 1.12f, Math.max(widthFrac, heightFrac));
        float pressure = Math.max(areaPressure, dimensionPressure);
        if (pressure <= 0.0001f) {
            return 1.0f;
        }

        float slender = textureSlenderBoost(height, baseRadius, topRadius);
        // Slender, continuous plumes keep more layers under pressure; with slender 1 and
        // continuity 1 the floor is 0.72.
        float minScale = clamp(0.42f + slender * 0.18f + continuity * 0.12f, 0.42f, 0.72f);
        return mix(1.0f, minScale, pressure);
    }

    /**
     * Raises continuity for plumes that are tall relative to their narrowest radius, and for
     * slender ones. Example: height 10, radii 0.5 and 1.0, fill 0: height pressure is 0 because 10
     * is below 17, and slenderness 0.317 gives about 0.101.
     */
    private static float textureAutoContinuity(float height, float baseRadius, float topRadius,
                                               float authoredContinuity, float fill) {
        float slender = textureSlenderBoost(height, baseRadius, topRadius);
        float minRadius = Math.max(Math.min(baseRadius, topRadius), 0.04f);
        float heightPressure = clamp01((height / Math.max(minRadius * 34.0f, 2.0f) - 1.0f) / 2.2f);
        float automatic = heightPressure * (0.50f + 0.32f * fill) + slender * 0.32f;
        return clamp01(Math.max(authoredContinuity, automatic));
    }

    /**
     * 0 while the height is at most eight times the radius at 42 percent of the way up, rising to
     * 1 at 3.4 times that. Example: height 10 with a radius of 0.71 there gives 0.317.
     */
    private static float textureSlenderBoost(float height, float baseRadius, float topRadius) {
        float midRadius = Math.max(mix(baseRadius, topRadius, 0.42f), 0.06f);
        return clamp01((height / Math.max(midRadius * 8.0f, 0.25f) - 1.0f) / 2.4f);
    }

    /**
     * Example: spacing 0.3, continuity 0.5, fill 0 and slender 0.317 give 0.264, then about 0.279.
     */
    private static float textureBridgeRadiusFloor(float layerSpacing, float continuity, float fill, float slender) {
        float floor = layerSpacing * mix(0.68f, 1.08f, continuity);
        floor *= 1.0f + fill * 0.12f + slender * 0.18f;
        return Math.max(0.035f, floor);
    }

    /**
     * Horizontal offset of one layer center. It combines downwind drift that grows with height, a
     * fixed side lean per layer, and in calm air time-driven snake, curl, orbit and braid motion,
     * all faded out by (1 - windTurn) cubed. seed is the layer seed and axisSeed the emitter seed,
     * so motion that must stay coherent along the plume uses axisSeed. Returns the shared
     * CPU_TEXTURE_OFFSET and overwrites CPU_EDDY_A.
     */
    private static Vector2f plumeOffsetCpu(float h01, float seed, float axisSeed, ChimneySmokeEmitters.SmokeProfile p, float time) {
        // Wrapping time at 1200 seconds keeps the sine arguments bounded.
        float t = time % 1200.0f;
        float phase = seed * 41.73f;
        float h = clamp01(h01);
        float loosen = clamp01(p.detachAmount / 3.0f);
        float puff = clamp01(p.cloudiness / 3.0f);
        float curlStrength = clamp01(p.swirl / 4.0f);
        float shapeBreak = textureShapeBreakResponse(p.plumeContrast);
        float continuity = clamp01(p.pocketContrast / 4.0f);

        float windX = p.windX;
        float windZ = p.windZ;
        float windLen = (float) Math.sqrt(windX * windX + windZ * windZ);
        float windDirX;
        float windDirZ;
        if (windLen > 0.0001f) {
            windDirX = windX / windLen;
            windDirZ = windZ / windLen;
        } else {
            // Without wind the fallback axis depends only on the emitter seed, so all layers of
            // one emitter share it.
            float uprightAxisPhase = axisSeed * 2.117f + 0.37f;
            windDirX = (float) Math.cos(uprightAxisPhase);
            windDirZ = (float) Math.sin(uprightAxisPhase);
        }
        float sideDirX = -windDirZ;
        float sideDirZ = windDirX;

        float height = Math.max(p.effectiveHeight(), 0.05f);
        float widthCurve = smoothstep(0.0f, 1.0f, h);
        float radiusAt = Math.max(mix(Math.max(p.effectiveBaseRadius(), 0.02f), Math.max(p.effectiveTopRadius(), 0.02f), widthCurve), 0.06f);
        float windStrength = clamp01(windLen / 8.0f);
        float windGale = clamp01((windLen - 8.0f) / 8.0f);
        float windTurn = textureWindTurn(windLen);

        // Downwind drift grows continuously with height: low layers stay mostly in place,
        // higher layers are shifted farther along the wind vector.
        float windPath01 = h;
        // Example: height 10 and wind length 4 give 0.2466 metres per unit of height. At h 1 the
        // drift is 2.47, plus about 0.088 from the second term, roughly 2.55 in total.
        float windMetersPerHeight = 0.065f * windStrength + 0.580f * windTurn + 0.550f * windGale;
        float alongDistance = height * windPath01 * windMetersPerHeight;
        // Grows with wind length but saturates through the 1 + 0.16 * windLen divisor; the height
        // factor stops growing at 48.
        alongDistance += windLen * windPath01 * (0.020f + Math.min(height, 48.0f) * 0.0016f) / (1.0f + windLen * 0.16f);
        float driftX = windDirX * alongDistance;
        float driftZ = windDirZ * alongDistance;

        float uprightSideOnly = (1.0f - windTurn) * (1.0f - windTurn) * (1.0f - windTurn);

        float sideGate = smoothstep(0.09f, 0.46f, h) * (1.0f - smoothstep(0.94f, 1.10f, h)) * uprightSideOnly;
        // Time 0 makes the side lean constant for each layer seed and height.
        float stableSideNoise = layeredPuffSignalCpu(h, seed + 12.73f, 0.0f) - 0.5f;
        float stableSideSign = hash11(seed * 9.73f + 2.41f) < 0.5f ? -1.0f : 1.0f;
        // Signed by the per-layer sign, so neighbouring layers can lean to opposite sides;
        // continuity damps the lean by up to 22 percent.
        float sideAmount = radiusAt * sideGate * stableSideSign * (0.035f + 0.105f * shapeBreak + 0.045f * puff + 0.055f * loosen) * (1.0f - 0.22f * continuity);
        sideAmount += radiusAt * sideGate * stableSideNoise * (0.030f + 0.085f * shapeBreak + 0.035f * puff) * (1.0f - 0.30f * continuity);
        driftX += sideDirX * sideAmount;
        driftZ += sideDirZ * sideAmount;

        float calmOnly = (1.0f - windTurn) * (1.0f - windTurn) * (1.0f - windTurn);
        // All time-driven motion sits inside this check and is skipped once the wind has removed
        // it.
        if (calmOnly > 0.0001f) {
            float ft = t * Math.max(p.flowSpeed, 0.0f);
            float lowerAlive = smoothstep(0.015f, 0.22f, h);
            float midAlive = smoothstep(0.055f, 0.46f, h) * (1.0f - smoothstep(0.88f, 1.14f, h));
            float rollAlive = smoothstep(0.045f, 0.26f, h) * (1.0f - smoothstep(0.94f, 1.12f, h));
            // A flowSpeed of 12 or more gives the full internal roll; 0 turns it off.
            float internal01 = clamp01(p.flowSpeed / 12.0f);

            if (internal01 > 0.0001f) {
                float emitterPhase = axisSeed * 1.731f + 0.41f;
                float snakeSpeed = ft * (0.050f + 0.020f * puff + 0.014f * shapeBreak);
                float snakePhase = emitterPhase + h * (4.85f + 1.15f * puff + 0.85f * shapeBreak) - snakeSpeed;
                float broadSnake = (float) Math.sin(snakePhase)
                        + (float) Math.sin(snakePhase * 0.53f + emitterPhase * 1.37f + ft * 0.024f) * (0.30f + 0.10f * puff);
                float layerLag = (hash11(seed * 11.27f + 5.19f) - 0.5f) * (0.28f + 0.12f * puff);
                float localPhase = snakePhase + layerLag;
                float localSlide = (float) Math.sin(localPhase * 1.27f + seed * 0.37f + ft * 0.018f) * (0.16f + 0.07f * shapeBreak);
                // CPU_EDDY_A's x is read in wideSlide before the curl block calls eddyFlowCpu
                // again with the same vector.
                eddyFlowCpu(axisSeed * 0.57f + h * 1.45f, axisSeed * 0.23f + ft * 0.048f, axisSeed * 0.41f - ft * 0.032f, axisSeed + 9.4f, ft * 0.052f, CPU_EDDY_A);
                float laneNoise = layeredPuffSignalCpu(h * 0.62f, axisSeed + 26.73f, 0.0f) - 0.5f;
                float wideSlide = broadSnake + localSlide + laneNoise * (0.20f + 0.10f * puff) + CPU_EDDY_A.x * (0.20f + 0.08f * shapeBreak);
                // Scales with the local radius, so wide parts of the plume sway farther than
                // narrow ones.
                float rollEnvelope = radiusAt * calmOnly * rollAlive * internal01 * (0.185f + 0.155f * puff + 0.105f * shapeBreak + 0.040f * loosen) * (1.0f - 0.18f * continuity);
                driftX += sideDirX * wideSlide * rollEnvelope;
                driftZ += sideDirZ * wideSlide * rollEnvelope;
            }

            if (curlStrength > 0.0001f) {
                eddyFlowCpu(h * 3.8f + seed * 0.43f, h * 5.1f + ft * (0.045f + 0.030f * curlStrength), seed * 0.29f, seed + 3.19f, ft * (0.055f + 0.030f * curlStrength), CPU_EDDY_A);
                // lowerAlive lets the curl start just above the source, earlier than the other
                // motion terms.
                float curlAmp = radiusAt * calmOnly * lowerAlive * curlStrength * (0.095f + 0.080f * puff + 0.070f * shapeBreak) * (1.0f - 0.30f * continuity);
                driftX += CPU_EDDY_A.x * curlAmp;
                driftZ += CPU_EDDY_A.y * curlAmp;

                float curlPhase = phase * 0.77f + h * (5.40f + 5.20f * curlStrength) + ft * (0.055f + 0.075f * curlStrength);
                float orbitAmp = radiusAt * calmOnly * heightBellCpu(h) * curlStrength * (0.040f + 0.035f * loosen + 0.030f * puff + 0.026f * shapeBreak) * (1.0f - 0.25f * continuity);
                driftX += (float) Math.sin(curlPhase) * orbitAmp;
                driftZ += (float) Math.cos(curlPhase * 0.94f + seed * 0.31f) * orbitAmp;

                float braidPhase = phase * 0.36f + h * (12.0f + 4.0f * puff) - ft * (0.100f + 0.090f * curlStrength);
                float braidSide = (float) Math.sin(braidPhase) * radiusAt * midAlive * calmOnly * curlStrength * (0.055f + 0.040f * puff + 0.050f * shapeBreak) * (1.0f - 0.30f * continuity);
                driftX += sideDirX * braidSide;
                driftZ += sideDirZ * braidSide;
            }
        }

        // The shared vector is returned; its values change on the next call.
        return CPU_TEXTURE_OFFSET.set(driftX, driftZ);
    }

    /**
     * Offset of a layer perpendicular to the wind-bent plume axis: a side component in the
     * horizontal plane and a lift component along the axis normal. Returns zero in calm air
     * (windTurn at most 0.0001). Otherwise it sums stable per-layer noise with optional roll and
     * curl terms, returns the shared CPU_WIND_NORMAL_OFFSET and overwrites CPU_EDDY_A.
     */
    private static Vector3f windNormalOffsetCpu(float h01, float seed, ChimneySmokeEmitters.SmokeProfile p, float time) {
        float windLen = (float) Math.sqrt(p.windX * p.windX + p.windZ * p.windZ);
        float windTurn = textureWindTurn(windLen);
        if (windTurn <= 0.0001f) {
            return CPU_WIND_NORMAL_OFFSET.set(0.0f, 0.0f, 0.0f);
        }

        float h = clamp01(h01);
        float t = time % 1200.0f;
        float height = Math.max(p.effectiveHeight(), 0.05f);
        float baseRadius = Math.max(p.effectiveBaseRadius(), 0.02f);
        float topRadius = Math.max(p.effectiveTopRadius(), 0.02f);
        float widthCurve = smoothstep(0.0f, 1.0f, h);
        float radiusAt = Math.max(mix(baseRadius, topRadius, widthCurve), 0.06f);
        float cloud = clamp01(p.cloudiness / 3.0f);
        float shapeBreak = textureShapeBreakResponse(p.plumeContrast);
        float curl01 = clamp01(p.swirl / 4.0f);
        float detach = clamp01(p.detachAmount / 3.0f);
        float continuity = clamp01(p.pocketContrast / 4.0f);
        float windStrength = clamp01(windLen / 8.0f);
        float windGale = clamp01((windLen - 8.0f) / 8.0f);

        float windDirX;
        float windDirZ;
        if (windLen > 0.0001f) {
            windDirX = p.windX / windLen;
            windDirZ = p.windZ / windLen;
        } else {
            float phase = seed * 41.73f;
            windDirX = (float) Math.cos(phase);
            windDirZ = (float) Math.sin(phase);
        }
        float sideDirX = -windDirZ;
        float sideDirZ = windDirX;

        // Normal of the wind-bent plume axis in the vertical plane through the wind direction.
        float windVerticalCarry = mix(1.0f, 0.56f, windTurn);
        // Same vertical carry as buildBillboardInstances uses for y, so the normal matches the
        // layer heights.
        windVerticalCarry = mix(windVerticalCarry, 0.30f, windGale);
        float windMetersPerHeight = 0.065f * windStrength + 0.580f * windTurn + 0.550f * windGale;
        // The added term is the second drift term of plumeOffsetCpu divided by height, so this
        // value is the horizontal drift per unit of height along the same axis.
        windMetersPerHeight += windLen * (0.020f + Math.min(height, 48.0f) * 0.0016f) / (height * (1.0f + windLen * 0.16f));

        // The axis direction is (windMetersPerHeight * dir, carry); this vector, (-carry * dir,
        // windMetersPerHeight), has a zero dot product with it because dir has unit length.
        float liftNX = -windVerticalCarry * windDirX;
        float liftNY = windMetersPerHeight;
        float liftNZ = -windVerticalCarry * windDirZ;
        float liftLen = (float) Math.sqrt(liftNX * liftNX + liftNY * liftNY + liftNZ * liftNZ);
        // Falls back to straight up if both parts are zero.
        if (liftLen > 0.00001f) {
            liftNX /= liftLen;
            liftNY /= liftLen;
            liftNZ /= liftLen;
        } else {
            liftNX = 0.0f;
            liftNY = 1.0f;
            liftNZ = 0.0f;
        }

        float body = smoothstep(0.05f, 0.24f, h) * (1.0f - smoothstep(0.95f, 1.12f, h));
        float tailKeepalive = smoothstep(0.42f, 0.90f, h) * (1.0f - smoothstep(1.02f, 1.15f, h));
        float envelope = clamp01(body + tailKeepalive * (0.22f + 0.20f * detach + 0.12f * cloud));
        // 0 below windTurn 0.10 and 1 above 0.85, so the offset only appears once the plume bends.
        float winded = smoothstep(0.10f, 0.85f, windTurn);
        float ampBase = radiusAt * envelope * winded * (1.0f - 0.20f * continuity);

        float internal01 = clamp01(p.flowSpeed / 12.0f);
        // Stable noise in -1..1 for each layer seed.
        float stableSideNoise = (hash11(seed * 17.37f + 2.11f) - 0.5f) * 2.0f;
        float stableLiftNoise = (hash11(seed * 23.91f + 6.47f) - 0.5f) * 2.0f;
        float stableLane = layeredPuffSignalCpu(h * 0.55f, seed + 21.37f, 0.0f) - 0.5f;
        float stableAmount = ampBase * (0.030f + 0.060f * shapeBreak + 0.050f * cloud + 0.025f * detach) * (1.0f - 0.15f * continuity);
        // The shared lane term pushes side and lift in opposite directions, so each layer drifts
        // diagonally across the normal plane.
        float sideAmount = stableAmount * (stableSideNoise * 0.82f + stableLane * 0.38f);
        float liftAmount = stableAmount * (stableLiftNoise * 0.70f - stableLane * 0.30f);

        if (internal01 > 0.0001f) {
            float ft = t * Math.max(p.flowSpeed, 0.0f);
            float phase = seed * 2.31f;
            float rollAlive = smoothstep(0.045f, 0.26f, h) * (1.0f - smoothstep(0.94f, 1.12f, h));
            // Damped by up to 10 percent in gales, on top of the final gale factor below.
            float rollEnvelope = radiusAt * winded * rollAlive * internal01 * (0.150f + 0.125f * cloud + 0.085f * shapeBreak + 0.035f * detach) * (1.0f - 0.20f * continuity) * (1.0f - 0.10f * windGale);
            eddyFlowCpu(seed * 0.57f + h * 0.75f, seed * 0.23f + ft * 0.080f, seed * 0.41f - ft * 0.045f, seed + 9.4f, ft * 0.085f, CPU_EDDY_A);
            float layerLane = layeredPuffSignalCpu(h * 0.42f, seed + 26.73f, 0.0f) - 0.5f;
            float widePhase = phase * 0.47f + layerLane * (0.55f + 0.25f * cloud) + ft * (0.070f + 0.020f * cloud + 0.015f * shapeBreak);
            float wideSlide = (float) Math.sin(widePhase) + (float) Math.sin(widePhase * 0.53f + seed * 1.91f + ft * 0.028f) * (0.24f + 0.08f * cloud) + CPU_EDDY_A.x * (0.34f + 0.14f * shapeBreak);
            sideAmount += wideSlide * rollEnvelope;
        }

        if (curl01 > 0.0001f) {
            // Uses the unwrapped time, unlike the roll term, which uses t.
            float curlPhase = seed * 2.63f + h * (4.80f + 6.60f * curl01 + 1.40f * cloud) + time * (0.050f + 0.125f * curl01) * (0.60f + 0.40f * winded);
            float curlNoise = layeredPuffSignalCpu(h * 0.72f, seed + 31.27f, 0.0f) - 0.5f;
            float curlAmp = ampBase * curl01 * (0.180f + 0.180f * cloud + 0.120f * shapeBreak) * (1.0f + curlNoise * (0.35f + 0.20f * shapeBreak));
            sideAmount += (float) Math.sin(curlPhase) * curlAmp;
            liftAmount += (float) Math.cos(curlPhase * 0.96f + seed * 0.37f) * curlAmp * (0.74f + 0.14f * cloud);

            float braidPhase = seed * 5.19f - h * (7.20f + 3.40f * curl01) + time * (0.035f + 0.090f * curl01);
            float braidAmp = curlAmp * (0.220f + 0.100f * shapeBreak);
            sideAmount += (float) Math.sin(braidPhase) * braidAmp;
            liftAmount += (float) Math.sin(braidPhase * 0.83f + seed) * braidAmp * 0.72f;
        }

        // Strong gales flatten the offset by up to 18 percent.
        float galeClean = 1.0f - 0.18f * windGale;
        sideAmount *= galeClean;
        liftAmount *= galeClean;

        float x = sideDirX * sideAmount + liftNX * liftAmount;
        float y = liftNY * liftAmount;
        float z = sideDirZ * sideAmount + liftNZ * liftAmount;
        return CPU_WIND_NORMAL_OFFSET.set(x, y, z);
    }

    /**
     * Combines four sinusoids of the three coordinates, the seed and the phase into a 2D swirl
     * vector. x stays within about -0.95..0.95 and y within about -0.85..0.85. Writes into out to
     * avoid allocating.
     */
    private static void eddyFlowCpu(float x, float y, float z, float seed, float timePhase, Vector2f out) {
        float a = (float) Math.sin(y * 2.11f + x * 0.91f - z * 0.67f + seed * 4.31f + timePhase * 0.72f);
        float b = (float) Math.cos(y * 1.47f - x * 0.62f + z * 1.13f + seed * 2.17f - timePhase * 0.55f);
        float c = (float) Math.sin(x * 1.38f + z * 1.61f + y * 0.44f + seed * 7.83f + timePhase * 0.38f);
        float d = (float) Math.cos(x * 0.71f - z * 1.26f + y * 1.82f + seed * 1.91f - timePhase * 0.47f);
        out.set((a - b * 0.58f + d * 0.32f) * 0.5f, (c + b * 0.42f - a * 0.28f) * 0.5f);
    }

    /**
     * A weighted sum of three sinusoids around 0.5 with total amplitude 0.57, clamped to 0..1.
     */
    private static float layeredPuffSignalCpu(float h01, float seed, float time) {
        float a = (float) Math.sin(h01 * 15.70f + seed * 3.11f - time * 0.34f);
        float b = (float) Math.sin(h01 * 24.30f + seed * 8.71f + time * 0.21f);
        float c = (float) Math.cos(h01 * 9.20f - seed * 5.42f + time * 0.13f);
        return clamp01(0.50f + 0.28f * a + 0.16f * b + 0.13f * c);
    }

    /**
     * 0 at the source, 1 between h01 0.28 and 0.78, and back to 0 at 1.08.
     */
    private static float heightBellCpu(float h01) {
        return smoothstep(0.03f, 0.28f, h01) * (1.0f - smoothstep(0.78f, 1.08f, h01));
    }

    /**
     * Deterministic sine-based hash returning a value in [0, 1). The same input always gives the
     * same value, which keeps per-layer choices stable between frames.
     */
    private static float hash11(float p) {
        return fract((float) Math.sin(p * 127.1f + 311.7f) * 43758.5453f);
    }

    private static float fract(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * If min exceeds max, the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Changes the draw buffers of whichever framebuffer is bound at the time, so callers bind the
     * smoke target first.
     */
    private static void setSmokeTargetDrawBuffers(boolean includeSceneDepth) {
        GL20.glDrawBuffers(includeSceneDepth ? SMOKE_DRAW_BUFFERS : SMOKE_COLOR_ONLY_DRAW_BUFFER);
    }

    /**
     * Writes to activeAccumProgram, which must already be assigned. The shadow, phase and
     * scattering values are fixed constants for all emitters.
     */
    private static void uploadFrameLightingUniforms(SmokeFrameLighting lighting) {
        activeAccumProgram.setVec3("u_SunDir", lighting.sunDir.x(), lighting.sunDir.y(), lighting.sunDir.z());
        activeAccumProgram.setVec3("u_MoonDir", lighting.moonDir.x(), lighting.moonDir.y(), lighting.moonDir.z());
        activeAccumProgram.setVec3("u_SunColor", lighting.sunColor.x(), lighting.sunColor.y(), lighting.sunColor.z());
        activeAccumProgram.setVec3("u_MoonColor", lighting.moonColor.x(), lighting.moonColor.y(), lighting.moonColor.z());
        activeAccumProgram.setFloat("u_SunIntensity", lighting.sunIntensity);
        activeAccumProgram.setFloat("u_MoonIntensity", lighting.moonIntensity);
        activeAccumProgram.setFloat("u_AmbientLight", lighting.ambientLight);
        activeAccumProgram.setFloat("u_ShadowDensity", 0.52f);
        activeAccumProgram.setInt("u_ShadowSteps", 3);
        activeAccumProgram.setFloat("u_ShadowDistance", 2.55f);
        activeAccumProgram.setFloat("u_PhaseG", 0.10f);
        activeAccumProgram.setFloat("u_ShadowLift", 0.18f);
        activeAccumProgram.setFloat("u_MultipleScattering", 0.26f);
        activeAccumProgram.setFloat("u_DirectionalLightStrength", 0.96f);
    }

    /**
     * Returns the dark set when world is null or world.method_8597().comp_642() is false.
     * Otherwise skyAngle times 2π gives the sun direction (-sin, cos, 0), and the moon points the
     * opposite way. Example: skyAngle 0 puts the sun straight up with intensity 1.12 times
     * weather; 0.25 puts it on the horizon, where both intensities are about 0.
     */
    private static SmokeFrameLighting computeFrameLighting(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null || !world.method_8597().comp_642()) {
            return SmokeFrameLighting.dark();
        }

        float skyAngle = world.method_30274(tickDelta);
        float angle = skyAngle * ((float) Math.PI * 2.0f);
        Vector3f sunDir = new Vector3f(-(float) Math.sin(angle), (float) Math.cos(angle), 0.0f).normalize();
        Vector3f moonDir = new Vector3f(sunDir).negate();

        // Example: rain 1 and thunder 1 would give 0.10, which is raised to the 0.18 floor.
        float rain = clamp01(world.method_8430(tickDelta));
        float thunder = clamp01(world.method_8478(tickDelta));
        // Weather dims the sky light but keeps a small floor so directional light stays visible in storms.
        float weather = Math.max(0.18f, 1.0f - rain * 0.35f - thunder * 0.55f);

        float sunUp = Math.max(0.0f, sunDir.y());
        float moonUp = Math.max(0.0f, moonDir.y());
        // Moonlight is kept much weaker than sunlight so day and night stay distinct.
        float sunIntensity = (float) Math.pow(sunUp, 0.58f) * 1.12f * weather;
        float moonIntensity = (float) Math.pow(moonUp, 0.78f) * 0.22f * weather;

        // The sun color warms as it nears the horizon: at sunUp 0.2 the green channel drops to
        // about 0.893 and blue to about 0.723.
        float horizonWarmth = 1.0f - clamp01(sunUp * 2.2f);
        Vector3f sunColor = new Vector3f(1.0f, 0.96f - horizonWarmth * 0.12f, 0.88f - horizonWarmth * 0.28f);
        Vector3f moonColor = new Vector3f(0.48f, 0.56f, 0.72f);

        // Small ambient term so dense smoke is not completely black in total darkness.
        float ambient = 0.013f;
        return new SmokeFrameLighting(sunDir, moonDir, sunColor, moonColor, sunIntensity, moonIntensity, ambient);
    }

    /**
     * Uses the same angle and weather inputs as computeFrameLighting, and returns 1 with no world
     * or when comp_642 is false. Example: sunUp 1 in clear weather gives daylight 1 and blend 0;
     * sunUp 0.1 gives daylight 0.251 and a blend of about 0.737.
     */
    private static float computeFrameDarkBlend(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null || !world.method_8597().comp_642()) {
            return 1.0f;
        }

        float skyAngle = world.method_30274(tickDelta);
        float angle = skyAngle * ((float) Math.PI * 2.0f);
        float sunUp = Math.max(0.0f, (float) Math.cos(angle));
        float rain = clamp01(world.method_8430(tickDelta));
        float thunder = clamp01(world.method_8478(tickDelta));
        // Unlike computeFrameLighting, the weather factor may fall to 0 here, so a heavy storm at
        // noon can push the blend toward darkness.
        float weather = Math.max(0.0f, 1.0f - rain * 0.35f - thunder * 0.55f);
        float daylight = (float) Math.pow(sunUp, 0.60f) * weather;
        return 1.0f - smoothstep(0.10f, 0.55f, daylight);
    }

    /**
     * Hermite smoothstep with t clamped to 0..1. The width is floored at 0.00001, so equal edges
     * act as a hard step instead of dividing by zero.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp01((x - edge0) / Math.max(edge1 - edge0, 0.00001f));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Unlike GLSL mix, t is clamped, so mix(1, 0.56, 1.3) gives 0.56 rather than extrapolating.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * clamp01(t);
    }

    /**
     * Fallback brightness for unlit smoke: 0.72 with no world, 0.60 when comp_642 is false, and
     * otherwise 0.38 plus sun and moon fill scaled by weather, clamped to 0.34..0.82. Example: the
     * sun straight up in clear weather gives 0.78, and the moon straight up gives 0.46.
     */
    private static float computeFlatLightMultiplier(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return 0.72f;
        }
        if (!world.method_8597().comp_642()) {
            return 0.60f;
        }

        float skyAngle = world.method_30274(tickDelta);
        float angle = skyAngle * ((float) Math.PI * 2.0f);
        float sunUp = Math.max(0.0f, (float) Math.cos(angle));
        float moonUp = Math.max(0.0f, -(float) Math.cos(angle));
        float rain = clamp01(world.method_8430(tickDelta));
        float thunder = clamp01(world.method_8478(tickDelta));
        // Weather can remove at most 28 percent of the fill here.
        float weather = Math.max(0.72f, 1.0f - rain * 0.12f - thunder * 0.22f);

        // Flat-light fallback: a base level plus sun and moon fill, scaled by weather.
        float sunFill = (float) Math.pow(sunUp, 0.60f) * 0.40f;
        float moonFill = (float) Math.pow(moonUp, 0.80f) * 0.080f;
        float multiplier = 0.380f + (sunFill + moonFill) * weather;
        return Math.max(0.34f, Math.min(0.82f, multiplier));
    }

    /**
     * With volumetric lighting off, returns full visibility and zero block light; with no world,
     * all zeros. Otherwise block light is sampled, and each of the four visibilities is ray-tested
     * only when the matching intensity in activeLighting is above 0.0001. That is up to 20 rays
     * per emitter for every batch upload.
     */
    private static SmokeEmitterLighting computeEmitterLighting(ChimneySmokeEmitters.Emitter emitter, ChimneySmokeEmitters.SmokeProfile profile) {
        if (!ChimneySmokeSettings.volumetricLighting) {
            return SmokeEmitterLighting.unlit();
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return SmokeEmitterLighting.dark();
        }

        float blockLight = sampleBlockLight(world, emitter, profile);
        float sunBase = activeLighting.sunIntensity <= 0.0001f
                ? 0.0f
                : sampleDirectionalVisibility(world, emitter, profile, activeLighting.sunDir, 0.24f);
        float sunTop = activeLighting.sunIntensity <= 0.0001f
                ? 0.0f
                : sampleDirectionalVisibility(world, emitter, profile, activeLighting.sunDir, 0.88f);
        float moonBase = activeLighting.moonIntensity <= 0.0001f
                ? 0.0f
                : sampleDirectionalVisibility(world, emitter, profile, activeLighting.moonDir, 0.24f);
        float moonTop = activeLighting.moonIntensity <= 0.0001f
                ? 0.0f
                : sampleDirectionalVisibility(world, emitter, profile, activeLighting.moonDir, 0.88f);

        return new SmokeEmitterLighting(blockLight, sunBase, sunTop, moonBase, moonTop);
    }

    /**
     * Takes the brightest of seven samples: three along the axis at 15, 50 and 85 percent of the
     * height, and four at 45 percent shifted by half the larger radius along x and z. The maximum
     * is divided by 15; for example, 8 gives 0.533, about 0.485 after the curve.
     */
    private static float sampleBlockLight(class_638 world, ChimneySmokeEmitters.Emitter emitter, ChimneySmokeEmitters.SmokeProfile profile) {
        double x = emitter.x() + profile.offsetX;
        double y = emitter.y() + profile.offsetY;
        double z = emitter.z() + profile.offsetZ;
        double h = Math.max(profile.effectiveHeight(), 0.1f);
        double r = Math.max(profile.effectiveBaseRadius(), profile.effectiveTopRadius()) * 0.5;

        int best = 0;
        best = Math.max(best, blockLightAt(world, x, y + h * 0.15, z));
        best = Math.max(best, blockLightAt(world, x, y + h * 0.50, z));
        best = Math.max(best, blockLightAt(world, x, y + h * 0.85, z));
        best = Math.max(best, blockLightAt(world, x + r, y + h * 0.45, z));
        best = Math.max(best, blockLightAt(world, x - r, y + h * 0.45, z));
        best = Math.max(best, blockLightAt(world, x, y + h * 0.45, z + r));
        best = Math.max(best, blockLightAt(world, x, y + h * 0.45, z - r));
        float normalized = best / 15.0f;
        // Modest contrast curve so dark caverns feel dark instead of merely gray.
        return (float) Math.pow(clamp01(normalized), 1.15f);
    }

    /**
     * Coordinates are floored before building the class_2338, so -0.5 lands on -1 rather than 0.
     */
    private static int blockLightAt(class_638 world, double x, double y, double z) {
        return world.method_8314(class_1944.field_9282, new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
    }

    /**
     * Fraction of five rays that reach open sky, cast from the center at height fraction h01 and
     * from four points offset along x and z by 0.42 of the larger radius (at least 0.08). The
     * result is 0, 0.2, 0.4, 0.6, 0.8 or 1. A light direction at or below 0.015 vertical, or
     * comp_642 being false, gives 0 without casting.
     */
    private static float sampleDirectionalVisibility(class_638 world, ChimneySmokeEmitters.Emitter emitter,
                                                     ChimneySmokeEmitters.SmokeProfile profile, Vector3f dir, float h01) {
        if (!world.method_8597().comp_642() || dir.y() <= 0.015f) {
            return 0.0f;
        }
        double h = Math.max(profile.effectiveHeight(), 0.1f);
        double r = Math.max(0.08, Math.max(profile.effectiveBaseRadius(), profile.effectiveTopRadius()) * 0.42);
        class_243 center = new class_243(emitter.x() + profile.offsetX, emitter.y() + profile.offsetY + h * h01, emitter.z() + profile.offsetZ);
        class_243 lightDir = new class_243(dir.x(), dir.y(), dir.z()).method_1029();

        int clear = 0;
        clear += rayClearToSkyLight(world, center, lightDir) ? 1 : 0;
        clear += rayClearToSkyLight(world, center.method_1031(r, 0.0, 0.0), lightDir) ? 1 : 0;
        clear += rayClearToSkyLight(world, center.method_1031(-r, 0.0, 0.0), lightDir) ? 1 : 0;
        clear += rayClearToSkyLight(world, center.method_1031(0.0, 0.0, r), lightDir) ? 1 : 0;
        clear += rayClearToSkyLight(world, center.method_1031(0.0, 0.0, -r), lightDir) ? 1 : 0;
        return clear / 5.0f;
    }

    /**
     * The ray starts 0.18 along the direction and runs 96 further. It counts as clear when the
     * cast returns null or a result of type field_1333. client.field_1724 is passed into the
     * class_3959 context, and when it is null the ray counts as blocked.
     */
    private static boolean rayClearToSkyLight(class_638 world, class_243 start, class_243 dir) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return false;
        }
        // The small start offset keeps the ray from beginning exactly at the sample point.
        class_243 from = start.method_1019(dir.method_1021(0.18));
        class_243 to = from.method_1019(dir.method_1021(96.0));
        class_239 hit = world.method_17742(new class_3959(
                from,
                to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        ));
        return hit == null || hit.method_17783() == class_239.class_240.field_1333;
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * The factor is clamped first, so 3 shows the 1/4 color.
     */
    private static void setDebugSmokeColor(int downsample) {
        switch (clampDownsample(downsample)) {
            case 1 -> activeAccumProgram.setVec3("u_DebugSmokeColor", 1.0f, 1.0f, 1.0f); // full: white
            case 2 -> activeAccumProgram.setVec3("u_DebugSmokeColor", 1.0f, 0.92f, 0.05f); // 1/2: yellow
            case 4 -> activeAccumProgram.setVec3("u_DebugSmokeColor", 0.08f, 0.38f, 1.0f); // 1/4: blue
            case 8 -> activeAccumProgram.setVec3("u_DebugSmokeColor", 1.0f, 0.05f, 0.03f); // 1/8: red
            default -> activeAccumProgram.setVec3("u_DebugSmokeColor", 0.0f, 1.0f, 0.0f);  // 1/16: green
        }
    }

    /**
     * Coarser buffers get a smaller value: 0.48 at 16 and 1.08 at full resolution.
     */
    private static float stepScaleForDownsample(int downsample) {
        if (downsample >= 16) {
            return 0.48f;
        }
        if (downsample >= 8) {
            return 0.62f;
        }
        if (downsample >= 4) {
            return 0.72f;
        }
        if (downsample >= 2) {
            return 0.88f;
        }
        return 1.08f;
    }

    /**
     * Clears the whole target, then draws the source through the blur program with a zero
     * direction, inside the scissor rectangle.
     */
    private static void copyTexture(int sourceTexture, ManagedRenderTarget target, ScreenRect rect) {
        target.bind();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glDisable(GL11.GL_BLEND);
        clearColorTarget(target);
        setScissor(rect, target.width(), target.height());
        blurProgram.use();
        blurProgram.setVec2("u_TexelSize", 1.0f / target.width(), 1.0f / target.height());
        blurProgram.setVec2("u_Direction", 0.0f, 0.0f);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sourceTexture);
        FullscreenQuad.render();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Reads pingPong.read() and writes pingPong.write(), clearing the destination first; the pair
     * is not swapped here.
     */
    private static void renderBlurPass(PingPongTarget pingPong, ScreenRect rect, float dirX, float dirY) {
        ManagedRenderTarget src = pingPong.read();
        ManagedRenderTarget dst = pingPong.write();

        dst.bind();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glDisable(GL11.GL_BLEND);
        clearColorTarget(dst);
        setScissor(rect, dst.width(), dst.height());

        blurProgram.use();
        blurProgram.setVec2("u_TexelSize", 1.0f / dst.width(), 1.0f / dst.height());
        blurProgram.setVec2("u_Direction", dirX, dirY);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, src.texture());
        FullscreenQuad.render();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Blends one bucket's smoke over the main framebuffer at full resolution, limited to the
     * bucket's full-resolution rectangle. Nothing is drawn when the smoke, smoke depth or full
     * depth texture is 0. sceneColorTex is bound even when it is 0.
     */
    private static void renderComposite(class_276 main, int fullW, int fullH, int smokeTex, int smokeSceneDepthTex,
                                        int fullDepthTex, int sceneColorTex, float sceneAverageMip,
                                        Matrix4f invProj, class_243 camPos,
                                        Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward,
                                        ScreenRect fullRect) {
        if (smokeTex == 0 || smokeSceneDepthTex == 0 || fullDepthTex == 0) {
            return;
        }

        main.method_1235(false);
        // The viewport is set to the full window before drawing, whatever size the last bound
        // smoke target used.
        GL11.glViewport(0, 0, fullW, fullH);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        // Premultiplied-alpha composite over the main framebuffer:
        //   final = smoke.rgb + scene * (1 - smoke.a)
        // The destination alpha is left unchanged.
        GL14.glBlendFuncSeparate(
                GL11.GL_ONE,
                GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ZERO,
                GL11.GL_ONE
        );
        // fullRect is already in full-resolution pixels, so it scissors the main framebuffer
        // directly.
        setScissor(fullRect, fullW, fullH);

        compositeProgram.use();
        compositeProgram.setMat4("u_IProjMat", invProj);
        compositeProgram.setVec3("u_CameraPos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        compositeProgram.setVec3("u_CameraRight", cameraRight.x(), cameraRight.y(), cameraRight.z());
        compositeProgram.setVec3("u_CameraUp", cameraUp.x(), cameraUp.y(), cameraUp.z());
        compositeProgram.setVec3("u_CameraForward", cameraForward.x(), cameraForward.y(), cameraForward.z());
        compositeProgram.setFloat("u_MaxDistance", ChimneySmokeSettings.postSmokeMaxDistanceForMode());
        compositeProgram.setFloat("u_HorizonBlendStart", ChimneySmokeSettings.horizonBlendStart);
        compositeProgram.setFloat("u_HorizonBlendEnd", ChimneySmokeSettings.horizonBlendEnd);
        compositeProgram.setFloat("u_SkyHoleFillStrength", ChimneySmokeSettings.skyHoleFillStrength);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, smokeTex);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, smokeSceneDepthTex);
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, fullDepthTex);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneColorTex);

        FullscreenQuad.render();

        // Unbinds units 3 to 0 and the program before the next bucket or the state restore.
        for (int unit = 3; unit >= 0; unit--) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL20.glUseProgram(0);
    }

    /**
     * Turns the scissor test off so both clears cover the whole target; draw buffer 0 becomes
     * transparent black.
     */
    private static void clearColorTarget(ManagedRenderTarget target) {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        // Clear the scene-depth attachment to a far distance every pass.
        if (target != null && target.sceneDepthTexture() != 0) {
            // Addresses the second entry of the draw buffer list, so two draw buffers must be
            // active when this runs.
            GL30.glClearBufferfv(GL11.GL_COLOR, 1, new float[]{1.0e20f, 0.0f, 0.0f, 0.0f});
        }
    }

    /**
     * A null rectangle, or one covering the whole target, disables scissoring. Otherwise the
     * inclusive bounds become GL's x, y, width and height: a rectangle from 10 to 19 has width 10.
     */
    private static void setScissor(ScreenRect rect, int targetW, int targetH) {
        if (rect == null || rect.coversFullTarget(targetW, targetH)) {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            return;
        }
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(rect.minX, rect.minY, rect.width(), rect.height());
    }

    /**
     * Fills the staging buffers with emitters from start to start + count - 1, capped at
     * MAX_EMITTERS, then pads the rest with zeros and flips them, so each buffer holds exactly
     * MAX_EMITTERS entries. Brightness uses frameDarkBlend and lighting comes from
     * computeEmitterLighting, so both frame values must be current before this runs.
     */
    private static void uploadEmitters(List<ChimneySmokeEmitters.Emitter> emitters, int start, int count) {
        emitterPosBuffer.clear();
        emitterSeedBuffer.clear();
        heightBuffer.clear();
        baseRadiusBuffer.clear();
        topRadiusBuffer.clear();
        softnessBuffer.clear();
        densityBuffer.clear();
        plumeContrastBuffer.clear();
        pocketContrastBuffer.clear();
        topThinnessBuffer.clear();
        detachAmountBuffer.clear();
        cloudinessBuffer.clear();
        riseSpeedBuffer.clear();
        flowSpeedBuffer.clear();
        windXBuffer.clear();
        windZBuffer.clear();
        swirlBuffer.clear();
        noiseScaleBuffer.clear();
        colorBuffer.clear();
        brightnessBuffer.clear();
        blockLightBuffer.clear();
        sunVisibilityBaseBuffer.clear();
        sunVisibilityTopBuffer.clear();
        moonVisibilityBaseBuffer.clear();
        moonVisibilityTopBuffer.clear();

        // Also limited by how many emitters remain after start.
        int safeCount = Math.min(MAX_EMITTERS, Math.min(count, emitters.size() - start));
        for (int i = 0; i < safeCount; i++) {
            ChimneySmokeEmitters.Emitter emitter = emitters.get(start + i);
            ChimneySmokeEmitters.SmokeProfile p = emitter.profile();
            emitterPosBuffer
                    .put((float) emitter.x() + p.offsetX)
                    .put((float) emitter.y() + p.offsetY)
                    .put((float) emitter.z() + p.offsetZ);
            emitterSeedBuffer.put(emitter.seed());
            heightBuffer.put(p.effectiveHeight());
            baseRadiusBuffer.put(p.effectiveBaseRadius());
            topRadiusBuffer.put(p.effectiveTopRadius());
            softnessBuffer.put(p.softness);
            densityBuffer.put(p.density);
            plumeContrastBuffer.put(p.plumeContrast);
            pocketContrastBuffer.put(p.pocketContrast);
            topThinnessBuffer.put(p.topThinness);
            detachAmountBuffer.put(p.detachAmount);
            cloudinessBuffer.put(p.cloudiness);
            riseSpeedBuffer.put(p.riseSpeed);
            flowSpeedBuffer.put(p.flowSpeed);
            windXBuffer.put(p.windX);
            windZBuffer.put(p.windZ);
            swirlBuffer.put(p.swirl);
            noiseScaleBuffer.put(p.noiseScale);
            colorBuffer
                    .put(p.colorR)
                    .put(p.colorG)
                    .put(p.colorB);
            // Same day-to-night brightness formula as the billboard path.
            float darkAdjustedBrightness = p.brightness * mix(1.0f, p.nightBrightnessPercent / 100.0f, frameDarkBlend);
            brightnessBuffer.put(darkAdjustedBrightness);
            SmokeEmitterLighting lighting = computeEmitterLighting(emitter, p);
            blockLightBuffer.put(lighting.blockLight);
            sunVisibilityBaseBuffer.put(lighting.sunBase);
            sunVisibilityTopBuffer.put(lighting.sunTop);
            moonVisibilityBaseBuffer.put(lighting.moonBase);
            moonVisibilityTopBuffer.put(lighting.moonTop);
        }

        for (int i = safeCount; i < MAX_EMITTERS; i++) {
            // Padding slots have zero size and density and sit at y -9999.
            emitterPosBuffer.put(0.0f).put(-9999.0f).put(0.0f);
            emitterSeedBuffer.put(0.0f);
            heightBuffer.put(0.0f);
            baseRadiusBuffer.put(0.0f);
            topRadiusBuffer.put(0.0f);
            softnessBuffer.put(0.0f);
            densityBuffer.put(0.0f);
            plumeContrastBuffer.put(0.0f);
            pocketContrastBuffer.put(0.0f);
            topThinnessBuffer.put(0.0f);
            detachAmountBuffer.put(0.0f);
            cloudinessBuffer.put(0.0f);
            riseSpeedBuffer.put(0.0f);
            flowSpeedBuffer.put(0.0f);
            windXBuffer.put(0.0f);
            windZBuffer.put(0.0f);
            swirlBuffer.put(0.0f);
            noiseScaleBuffer.put(0.0f);
            colorBuffer
                    .put(0.0f)
                    .put(0.0f)
                    .put(0.0f);
            brightnessBuffer.put(0.0f);
            blockLightBuffer.put(0.0f);
            sunVisibilityBaseBuffer.put(0.0f);
            sunVisibilityTopBuffer.put(0.0f);
            moonVisibilityBaseBuffer.put(0.0f);
            moonVisibilityTopBuffer.put(0.0f);
        }

        emitterPosBuffer.flip();
        emitterSeedBuffer.flip();
        heightBuffer.flip();
        baseRadiusBuffer.flip();
        topRadiusBuffer.flip();
        softnessBuffer.flip();
        densityBuffer.flip();
        plumeContrastBuffer.flip();
        pocketContrastBuffer.flip();
        topThinnessBuffer.flip();
        detachAmountBuffer.flip();
        cloudinessBuffer.flip();
        riseSpeedBuffer.flip();
        flowSpeedBuffer.flip();
        windXBuffer.flip();
        windZBuffer.flip();
        swirlBuffer.flip();
        noiseScaleBuffer.flip();
        colorBuffer.flip();
        brightnessBuffer.flip();
        blockLightBuffer.flip();
        sunVisibilityBaseBuffer.flip();
        sunVisibilityTopBuffer.flip();
        moonVisibilityBaseBuffer.flip();
        moonVisibilityTopBuffer.flip();
    }

    /**
     * Sends only count entries of each buffer, with count clamped to 0..MAX_EMITTERS.
     */
    private static void uploadEmitterUniforms(int count) {
        int safeCount = Math.min(MAX_EMITTERS, Math.max(0, count));
        activeAccumProgram.setVec3Array("u_EmitterPos", emitterPosBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_EmitterSeed", emitterSeedBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_Height", heightBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_BaseRadius", baseRadiusBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_TopRadius", topRadiusBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_Softness", softnessBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_Density", densityBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_PlumeContrast", plumeContrastBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_PocketContrast", pocketContrastBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_TopThinness", topThinnessBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_DetachAmount", detachAmountBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_Cloudiness", cloudinessBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_RiseSpeed", riseSpeedBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_FlowSpeed", flowSpeedBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_WindX", windXBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_WindZ", windZBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_Swirl", swirlBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_NoiseScale", noiseScaleBuffer, safeCount);
        activeAccumProgram.setVec3Array("u_SmokeColor", colorBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_Brightness", brightnessBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_BlockLight", blockLightBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_SunVisibilityBase", sunVisibilityBaseBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_SunVisibilityTop", sunVisibilityTopBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_MoonVisibilityBase", moonVisibilityBaseBuffer, safeCount);
        activeAccumProgram.setFloatArray("u_MoonVisibilityTop", moonVisibilityTopBuffer, safeCount);
    }

    /**
     * Keeps a rectangle, possibly null, for every emitter, at the same index as that emitter.
     */
    private static ArrayList<ScreenRect> computeProjectedSmokeRects(int targetW, int targetH, class_243 cameraPos,
                                                                    Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward,
                                                                    Matrix4f proj, List<ChimneySmokeEmitters.Emitter> emitters) {
        ArrayList<ScreenRect> rects = new ArrayList<>(emitters.size());
        for (ChimneySmokeEmitters.Emitter emitter : emitters) {
            rects.add(computeProjectedSmokeRect(targetW, targetH, cameraPos, cameraRight, cameraUp, cameraForward, proj, emitter));
        }
        return rects;
    }

    /**
     * Inclusive pixel bounds mean rectangles that share an edge pixel count as overlapping; null
     * and empty entries are skipped.
     */
    private static boolean rectsOverlap(List<ScreenRect> rects) {
        for (int a = 0; a < rects.size(); a++) {
            ScreenRect ra = rects.get(a);
            if (ra == null || ra.isEmpty()) {
                continue;
            }
            for (int b = a + 1; b < rects.size(); b++) {
                ScreenRect rb = rects.get(b);
                if (rb == null || rb.isEmpty()) {
                    continue;
                }
                if (ra.minX <= rb.maxX && ra.maxX >= rb.minX && ra.minY <= rb.maxY && ra.maxY >= rb.minY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts from the empty rectangle (1,1,0,0), so the first non-empty one is copied in. Returns
     * null when nothing non-empty was found.
     */
    private static ScreenRect unionRects(List<ScreenRect> rects) {
        ScreenRect union = new ScreenRect(1, 1, 0, 0);
        for (ScreenRect rect : rects) {
            if (rect == null || rect.isEmpty()) {
                continue;
            }
            union.union(rect);
        }
        return union.isEmpty() ? null : union;
    }

    /**
     * Builds a box from the emitter origin plus profile offset, widened by a bounds radius on x
     * and z and extended above the height by smokeTopExtension. Flipbook emitters use the wider
     * texture radius. A camera inside the box gets the whole target, since projecting the corners
     * would be unreliable there.
     */
    private static ScreenRect computeProjectedSmokeRect(int targetW, int targetH, class_243 cameraPos,
                                                        Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward,
                                                        Matrix4f proj, ChimneySmokeEmitters.Emitter emitter) {
        ChimneySmokeEmitters.SmokeProfile profile = emitter.profile();
        float boundsRadius = emitter.usesFlipbookRenderer() ? textureSmokeBoundsRadius(profile) : smokeBoundsRadius(profile);
        float originX = (float) emitter.x() + profile.offsetX;
        float originY = (float) emitter.y() + profile.offsetY;
        float originZ = (float) emitter.z() + profile.offsetZ;
        float minX = originX - boundsRadius;
        float minY = originY;
        float minZ = originZ - boundsRadius;
        float maxX = originX + boundsRadius;
        float maxY = originY + profile.effectiveHeight() + smokeTopExtension(profile);
        float maxZ = originZ + boundsRadius;

        if (cameraPos.field_1352 >= minX && cameraPos.field_1352 <= maxX
                && cameraPos.field_1351 >= minY && cameraPos.field_1351 <= maxY
                && cameraPos.field_1350 >= minZ && cameraPos.field_1350 <= maxZ) {
            return ScreenRect.full(targetW, targetH);
        }

        return projectBounds(cameraPos, cameraRight, cameraUp, cameraForward, proj, targetW, targetH, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Projects the eight box corners, skips those behind the camera or within 0.05 of its plane,
     * and turns the NDC extent into a padded pixel rectangle. Returns null when no corner projects
     * or the box lies fully outside NDC, and the whole target when only some corners project.
     */
    private static ScreenRect projectBounds(class_243 cameraPos, Vector3f cameraRight, Vector3f cameraUp, Vector3f cameraForward,
                                            Matrix4f proj, int targetW, int targetH,
                                            float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        float ndcMinX = Float.POSITIVE_INFINITY;
        float ndcMinY = Float.POSITIVE_INFINITY;
        float ndcMaxX = Float.NEGATIVE_INFINITY;
        float ndcMaxY = Float.NEGATIVE_INFINITY;
        int validCorners = 0;

        for (int corner = 0; corner < 8; corner++) {
            float x = (corner & 1) == 0 ? minX : maxX;
            float y = (corner & 2) == 0 ? minY : maxY;
            float z = (corner & 4) == 0 ? minZ : maxZ;

            float relX = x - (float) cameraPos.field_1352;
            float relY = y - (float) cameraPos.field_1351;
            float relZ = z - (float) cameraPos.field_1350;
            float viewX = relX * cameraRight.x() + relY * cameraRight.y() + relZ * cameraRight.z();
            float viewY = relX * cameraUp.x() + relY * cameraUp.y() + relZ * cameraUp.z();
            float viewZ = relX * cameraForward.x() + relY * cameraForward.y() + relZ * cameraForward.z();

            // A corner behind/too close to the camera makes screen-rect math unreliable; skip it.
            if (viewZ <= 0.05f) {
                continue;
            }

            // View z is negated for the projection, matching OpenGL-style matrices in which the
            // camera looks along negative z.
            Vector4f clip = new Vector4f(viewX, viewY, -viewZ, 1.0f);
            proj.transform(clip);

            if (Math.abs(clip.w) <= 0.000001f) {
                continue;
            }

            float ndcX = clip.x / clip.w;
            float ndcY = clip.y / clip.w;
            ndcMinX = Math.min(ndcMinX, ndcX);
            ndcMinY = Math.min(ndcMinY, ndcY);
            ndcMaxX = Math.max(ndcMaxX, ndcX);
            ndcMaxY = Math.max(ndcMaxY, ndcY);
            validCorners++;
        }

        if (validCorners == 0) {
            return null;
        }

        // Some corners are behind the camera, so the projected box is not trustworthy.
        // Fall back to the full buffer and let the shader decide per pixel.
        if (validCorners < 8) {
            return ScreenRect.full(targetW, targetH);
        }

        if (ndcMaxX < -1.0f || ndcMinX > 1.0f || ndcMaxY < -1.0f || ndcMinY > 1.0f) {
            return null;
        }

        ndcMinX = Math.max(-1.0f, ndcMinX);
        ndcMinY = Math.max(-1.0f, ndcMinY);
        ndcMaxX = Math.min(1.0f, ndcMaxX);
        ndcMaxY = Math.min(1.0f, ndcMaxY);

        // NDC maps to pixels by (ndc * 0.5 + 0.5) * size. NDC -0.5 to 0.5 on a target 1920 wide
        // gives 480 and 1440, padded to 452 and 1468.
        int minPx = (int) Math.floor((ndcMinX * 0.5f + 0.5f) * targetW) - SCISSOR_PADDING_PIXELS;
        int maxPx = (int) Math.ceil((ndcMaxX * 0.5f + 0.5f) * targetW) + SCISSOR_PADDING_PIXELS;
        int minPy = (int) Math.floor((ndcMinY * 0.5f + 0.5f) * targetH) - SCISSOR_PADDING_PIXELS;
        int maxPy = (int) Math.ceil((ndcMaxY * 0.5f + 0.5f) * targetH) + SCISSOR_PADDING_PIXELS;

        return ScreenRect.clamped(minPx, minPy, maxPx, maxPy, targetW, targetH);
    }

    /**
     * Conservative horizontal radius for culling and scissoring. Example: radii 0.5 and 1.0 with
     * every other control at 0 give 2.67, and a wind of length 4 adds 7.2 for 9.87.
     */
    private static float smokeBoundsRadius(ChimneySmokeEmitters.SmokeProfile p) {
        float loosen = clamp01(p.detachAmount / 3.0f);
        float puff = clamp01(p.cloudiness / 3.0f);
        return Math.max(p.effectiveBaseRadius(), p.effectiveTopRadius()) * (1.72f + 0.38f * puff + 0.28f * loosen)
                + (float) Math.sqrt(p.windX * p.windX + p.windZ * p.windZ) * 1.8f
                + p.swirl * 0.52f
                + p.detachAmount * 0.42f
                + p.cloudiness * 0.24f
                + 0.95f;
    }

    /**
     * At least the ray-march radius, widened by the bridge radius at the thinnest possible spacing
     * and by the sideways wind path. Example: height 10 and wind length 4 give a sideways path of
     * about 4.59.
     */
    private static float textureSmokeBoundsRadius(ChimneySmokeEmitters.SmokeProfile p) {
        float base = smokeBoundsRadius(p);
        float height = Math.max(p.effectiveHeight(), 0.05f);
        float baseRadius = Math.max(p.effectiveBaseRadius(), 0.02f);
        float topRadius = Math.max(p.effectiveTopRadius(), 0.02f);
        float fill = clamp01((Math.max(p.softness, ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL) - ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL) / (1.0f - ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL));
        float continuity = textureAutoContinuity(height, baseRadius, topRadius, clamp01(p.pocketContrast / 4.0f), fill);
        float slender = textureSlenderBoost(height, baseRadius, topRadius);

        // Wind-carried flipbook layers drift sideways, so the culling bounds include the bridge radius
        // and the sideways wind path.
        float maxLayerSpacing = height / Math.max(MAX_SPRITE_BILLBOARD_LAYERS, 1);
        float bridgeRadius = textureBridgeRadiusFloor(maxLayerSpacing, continuity, fill, slender) * 1.30f + 0.35f;
        float windLen = (float) Math.sqrt(p.windX * p.windX + p.windZ * p.windZ);
        float windStrength = clamp01(windLen / 8.0f);
        float windGale = clamp01((windLen - 8.0f) / 8.0f);
        float windTurn = textureWindTurn(windLen);
        float sidewaysPath = height * (0.12f * windStrength + 1.08f * windTurn + 0.70f * windGale);
        return Math.max(base, bridgeRadius + sidewaysPath + 0.35f);
    }

    /**
     * Extra height above the profile for fading tops and detached puffs: 0.35 with all controls at
     * 0, up to 4.35 with topThinness, detachAmount and cloudiness all at 3 or more.
     */
    private static float smokeTopExtension(ChimneySmokeEmitters.SmokeProfile p) {
        float topFadeCtl = clamp01(p.topThinness / 3.0f);
        float loosen = clamp01(p.detachAmount / 3.0f);
        float puff = clamp01(p.cloudiness / 3.0f);
        return lerp(0.35f, 2.35f, topFadeCtl)
                + lerp(0.0f, 1.35f, loosen)
                + lerp(0.0f, 0.65f, puff);
    }

    /**
     * The same clamped blend as mix.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * clamp01(t);
    }

    /**
     * World-space box used for distance sorting and adaptive resolution.
     */
    private static final class AdaptiveBounds {
        final double minX;
        final double minY;
        final double minZ;
        final double maxX;
        final double maxY;
        final double maxZ;

        AdaptiveBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /**
     * Inclusive pixel bounds with the origin at the bottom left, as glScissor uses. A rectangle is
     * empty when a max is below its min, as in (1,1,0,0). Instances are mutable, and union changes
     * the receiver in place.
     */
    private static final class ScreenRect {
        int minX;
        int minY;
        int maxX;
        int maxY;

        ScreenRect(int minX, int minY, int maxX, int maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        /**
         * Covers every pixel, from 0 to w-1 and from 0 to h-1.
         */
        static ScreenRect full(int w, int h) {
            return new ScreenRect(0, 0, Math.max(0, w - 1), Math.max(0, h - 1));
        }

        /**
         * Clamps each edge into the target, and returns null when clamping leaves a max below its
         * min.
         */
        static ScreenRect clamped(int minX, int minY, int maxX, int maxY, int w, int h) {
            minX = Math.max(0, Math.min(w - 1, minX));
            minY = Math.max(0, Math.min(h - 1, minY));
            maxX = Math.max(0, Math.min(w - 1, maxX));
            maxY = Math.max(0, Math.min(h - 1, maxY));
            if (maxX < minX || maxY < minY) {
                return null;
            }
            return new ScreenRect(minX, minY, maxX, maxY);
        }

        /**
         * Pads every side by pad pixels, then clamps.
         */
        ScreenRect expand(int pad, int w, int h) {
            return clamped(minX - pad, minY - pad, maxX + pad, maxY + pad, w, h);
        }

        /**
         * Maps a downsampled rectangle back to full resolution with ds+6 padding. Example: ds 4
         * and x 10..19 give 40-10 = 30 to 80+10 = 90.
         */
        ScreenRect scaleToFull(int downsample, int fullW, int fullH) {
            int ds = Math.max(1, downsample);
            int pad = ds + 6;
            return clamped(minX * ds - pad, minY * ds - pad, (maxX + 1) * ds + pad, (maxY + 1) * ds + pad, fullW, fullH);
        }

        /**
         * Maps a full-resolution rectangle into a downsampled buffer, rounding outward and padding
         * by SCISSOR_PADDING_PIXELS/ds + 2, at least 2. Example: ds 4 gives a pad of 9, so x
         * 400..799 becomes 91..209.
         */
        ScreenRect scaleFromFull(int downsample, int targetW, int targetH) {
            int ds = Math.max(1, downsample);
            int pad = Math.max(2, SCISSOR_PADDING_PIXELS / ds + 2);
            int scaledMinX = (int) Math.floor((double) minX / ds) - pad;
            int scaledMinY = (int) Math.floor((double) minY / ds) - pad;
            int scaledMaxX = (int) Math.ceil((double) (maxX + 1) / ds) + pad;
            int scaledMaxY = (int) Math.ceil((double) (maxY + 1) / ds) + pad;
            return clamped(scaledMinX, scaledMinY, scaledMaxX, scaledMaxY, targetW, targetH);
        }

        boolean isEmpty() {
            return maxX < minX || maxY < minY;
        }

        int width() {
            return Math.max(0, maxX - minX + 1);
        }

        int height() {
            return Math.max(0, maxY - minY + 1);
        }

        long area() {
            return (long) width() * (long) height();
        }

        /**
         * True when the rectangle reaches all four edges; setScissor then disables scissoring.
         */
        boolean coversFullTarget(int w, int h) {
            return minX <= 0 && minY <= 0 && maxX >= w - 1 && maxY >= h - 1;
        }

        /**
         * An empty receiver takes the other rectangle's bounds; otherwise it grows to the bounding
         * box of both.
         */
        void union(ScreenRect other) {
            if (other == null || other.isEmpty()) {
                return;
            }

            if (isEmpty()) {
                minX = other.minX;
                minY = other.minY;
                maxX = other.maxX;
                maxY = other.maxY;
                return;
            }

            minX = Math.min(minX, other.minX);
            minY = Math.min(minY, other.minY);
            maxX = Math.max(maxX, other.maxX);
            maxY = Math.max(maxY, other.maxY);
        }
    }

    /**
     * Emitters that share a downsample and normalised renderer mode. emitters and rects are
     * parallel lists, with rects in the bucket's buffer resolution. fullRect is their union at
     * full resolution for the composite, and nearestDistanceSq orders the composites.
     */
    private static final class ResolutionBucket {
        final int downsample;
        final ChimneySmokeSettings.RendererMode rendererMode;
        final ArrayList<ChimneySmokeEmitters.Emitter> emitters = new ArrayList<>();
        final ArrayList<ScreenRect> rects = new ArrayList<>();
        ScreenRect fullRect;
        double nearestDistanceSq = Double.POSITIVE_INFINITY;
        ManagedRenderTarget target;

        ResolutionBucket(int downsample, ChimneySmokeSettings.RendererMode rendererMode) {
            this.downsample = downsample;
            this.rendererMode = ChimneySmokeSettings.normalizeRendererMode(rendererMode);
        }

        void add(ChimneySmokeEmitters.Emitter emitter, ScreenRect bucketRect, ScreenRect emitterFullRect, double distSq) {
            emitters.add(emitter);
            rects.add(bucketRect);
            if (fullRect == null) {
                // A new object is made for the first rectangle, so later unions do not change the
                // emitter's own rectangle.
                fullRect = new ScreenRect(emitterFullRect.minX, emitterFullRect.minY, emitterFullRect.maxX, emitterFullRect.maxY);
            } else {
                fullRect.union(emitterFullRect);
            }
            // The bucket's distance is its nearest member, so the composite order follows each
            // bucket's closest emitter.
            nearestDistanceSq = Math.min(nearestDistanceSq, distSq);
        }
    }


    /**
     * Pooled per-instance data. sortDepth orders the instances and is not written to the GPU
     * buffer.
     */
    private static final class BillboardInstance {
        double sortDepth;
        float centerX;
        float centerY;
        float centerZ;
        float radius;
        float h01;
        float seed;
        float cycleFade;
        float layerThickness;
        float softness;
        float density;
        float plumeContrast;
        float pocketContrast;
        float topThinness;
        float detachAmount;
        float cloudiness;
        float flowSpeed;
        float windX;
        float windZ;
        float swirl;
        float noiseScale;
        float colorR;
        float colorG;
        float colorB;
        float brightness;
        float detailContrast;
        float sunVisibility;
        float moonVisibility;
        float riseSpeed;
        float debugKind;
        float debugWindTurn;
        float debugTailZone;
        float debugGeneration;

        void set(double sortDepth, float centerX, float centerY, float centerZ, float radius,
                 float h01, float seed, float cycleFade, float layerThickness, float softness, float density,
                 float plumeContrast, float pocketContrast, float topThinness, float detachAmount, float cloudiness,
                 float flowSpeed, float windX, float windZ, float swirl,
                 float noiseScale, float colorR, float colorG, float colorB, float brightness,
                 float detailContrast, float sunVisibility, float moonVisibility, float riseSpeed,
                 float debugKind, float debugWindTurn, float debugTailZone, float debugGeneration) {
            this.sortDepth = sortDepth;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.radius = radius;
            this.h01 = h01;
            this.seed = seed;
            this.cycleFade = cycleFade;
            this.layerThickness = layerThickness;
            this.softness = softness;
            this.density = density;
            this.plumeContrast = plumeContrast;
            this.pocketContrast = pocketContrast;
            this.topThinness = topThinness;
            this.detachAmount = detachAmount;
            this.cloudiness = cloudiness;
            this.flowSpeed = flowSpeed;
            this.windX = windX;
            this.windZ = windZ;
            this.swirl = swirl;
            this.noiseScale = noiseScale;
            this.colorR = colorR;
            this.colorG = colorG;
            this.colorB = colorB;
            this.brightness = brightness;
            this.detailContrast = detailContrast;
            this.sunVisibility = sunVisibility;
            this.moonVisibility = moonVisibility;
            this.riseSpeed = riseSpeed;
            this.debugKind = debugKind;
            this.debugWindTurn = debugWindTurn;
            this.debugTailZone = debugTailZone;
            this.debugGeneration = debugGeneration;
        }

        /**
         * Writes 32 floats in a fixed order. INSTANCE_FLOATS,
         * ensureBillboardInstanceBufferCapacity and the billboard shader all depend on this
         * layout, so adding or moving a value changes all of them.
         */
        void writeTo(FloatBuffer buffer) {
            buffer.put(centerX).put(centerY).put(centerZ).put(radius);
            buffer.put(h01).put(seed).put(cycleFade).put(layerThickness);
            buffer.put(softness).put(density).put(plumeContrast).put(pocketContrast);
            buffer.put(topThinness).put(detachAmount).put(cloudiness).put(flowSpeed);
            buffer.put(windX).put(windZ).put(swirl).put(noiseScale);
            buffer.put(colorR).put(colorG).put(colorB).put(brightness);
            buffer.put(detailContrast).put(sunVisibility).put(moonVisibility).put(riseSpeed);
            buffer.put(debugKind).put(debugWindTurn).put(debugTailZone).put(debugGeneration);
        }
    }

    /**
     * The remembered downsample for an emitter and the counter value when it was last seen, used
     * for pruning.
     */
    private static final class AdaptiveResolutionState {
        int downsample;
        int framesWantingCheaper;
        long lastSeenFrame;

        AdaptiveResolutionState(int downsample, long lastSeenFrame) {
            this.downsample = downsample;
            this.lastSeenFrame = lastSeenFrame;
        }
    }

    /**
     * Snapshot of the GL bindings and switches that the smoke passes change, taken before the
     * first pass and restored in render's finally block.
     */
    private static final class GLState {
        private final int framebuffer;
        private final int program;
        private final int activeTexture;
        /**
         * The 2D texture on each unit the passes bind, 0 to 4. The game keeps its own record of
         * these bindings and skips a bind it thinks is already in place.
         */
        private final int[] textures = new int[5];
        private final int[] viewport = new int[4];
        private final int[] scissorBox = new int[4];
        private final boolean scissor;
        private final boolean depthTest;
        private final boolean blend;
        private final boolean cullFace;
        private final boolean depthMask;
        private final int blendSrcRgb;
        private final int blendDstRgb;
        private final int blendSrcAlpha;
        private final int blendDstAlpha;

        private GLState() {
            this.framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            this.program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            // Querying each unit's binding changes the active unit, so the original value is saved
            // first and put back last.
            this.activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            for (int unit = 0; unit < textures.length; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
            this.scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            this.depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            this.blend = GL11.glIsEnabled(GL11.GL_BLEND);
            this.cullFace = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            this.depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            this.blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            this.blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            this.blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            this.blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        }

        static GLState capture() {
            return new GLState();
        }

        /**
         * Restores the framebuffer, viewport, scissor, enable switches, blend factors and depth
         * mask, then the 2D textures on units 0 to 4, and finally the active unit and the program.
         */
        void restore() {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            } else {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
            GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);

            if (depthTest) {
                GL11.glEnable(GL11.GL_DEPTH_TEST);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            if (blend) {
                GL11.glEnable(GL11.GL_BLEND);
            } else {
                GL11.glDisable(GL11.GL_BLEND);
            }
            if (cullFace) {
                GL11.glEnable(GL11.GL_CULL_FACE);
            } else {
                GL11.glDisable(GL11.GL_CULL_FACE);
            }

            GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            GL11.glDepthMask(depthMask);
            for (int unit = 0; unit < textures.length; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
            }
            // Must follow the texture loop, which leaves unit 4 active.
            GL13.glActiveTexture(activeTexture);
            GL20.glUseProgram(program);
        }
    }

    /**
     * dark has zero sun and moon intensity and a tiny ambient of 0.0035; unlit has white colors,
     * zero directional light and an ambient of 1.
     */
    private record SmokeFrameLighting(Vector3f sunDir, Vector3f moonDir, Vector3f sunColor, Vector3f moonColor,
                                      float sunIntensity, float moonIntensity, float ambientLight) {
        private static SmokeFrameLighting dark() {
            return new SmokeFrameLighting(
                    new Vector3f(0.0f, 1.0f, 0.0f),
                    new Vector3f(0.0f, 1.0f, 0.0f),
                    new Vector3f(1.0f, 0.96f, 0.88f),
                    new Vector3f(0.48f, 0.56f, 0.72f),
                    0.0f,
                    0.0f,
                    0.0035f
            );
        }

        private static SmokeFrameLighting unlit() {
            return new SmokeFrameLighting(
                    new Vector3f(0.0f, 1.0f, 0.0f),
                    new Vector3f(0.0f, 1.0f, 0.0f),
                    new Vector3f(1.0f, 1.0f, 1.0f),
                    new Vector3f(1.0f, 1.0f, 1.0f),
                    0.0f,
                    0.0f,
                    1.0f
            );
        }
    }

    /**
     * unlit gives full sun and moon visibility with no block light; dark gives zeros everywhere.
     */
    private record SmokeEmitterLighting(float blockLight, float sunBase, float sunTop, float moonBase, float moonTop) {
        private static SmokeEmitterLighting dark() {
            return new SmokeEmitterLighting(0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        private static SmokeEmitterLighting unlit() {
            return new SmokeEmitterLighting(0.0f, 1.0f, 1.0f, 1.0f, 1.0f);
        }
    }
}
