/*
 * Holds the chimney smoke client settings as static mutable fields, reads them lazily from a JSON
 * file in the Fabric config directory, and writes the whole file again on every setter.
 * ensureLoaded runs load once. load resets everything to defaults and then overlays each key found
 * in the file, clamped to its range, so a missing key keeps its default. Two per-mode profiles,
 * rayDefaults and flipDefaults, keep separate copies of the form, shape, motion and styling
 * fields. The flat fields carry the active mode's profile: rememberActiveDefaultProfile copies
 * them into that profile, and applyProfileFields copies a profile back into them. The texture
 * profile is passed through minimums and radius caps whenever this class writes it, and the
 * adaptive and horizon-blend distances are reordered into valid ranges on load, on set and on
 * save.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.MathiasFabricClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * All state is static and shared by every caller. The private constructor keeps the class from
 * being instantiated.
 */
public final class ChimneySmokeSettings {

    /**
     * downsampleFor gives ADAPTIVE the same factor as QUARTER (4). The adaptive distance
     * thresholds are read by the post processor, not by downsampleFor.
     */
    public enum ResolutionMode {
        /**
         * Default mode, and the fallback for a null or unrecognised name in load,
         * setResolutionMode, downsampleFor and labelFor.
         */
        ADAPTIVE,
        FULL,
        HALF,
        QUARTER,
        EIGHTH,
        SIXTEENTH
    }

    /**
     * User-facing renderer switch.
     */
    public enum RendererMode {
        /**
         * Default renderer, and the fallback that rendererModeFromString uses when no usable
         * fallback is given.
         */
        RAYMARCH,
        TEXTURE,
        /**
         * Does not stay active after load, setRendererMode or setDefaultProfiles, because
         * normalizeRendererMode maps it to RAYMARCH. usesRaymarchRenderer and
         * raymarchMaxDistanceForMode still test for it.
         */
        HYBRID
    }

    /**
     * Pretty printing makes the saved file indented and multi-line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class initialises. load reads this file and save rewrites it,
     * creating the parent directories first.
     */
    private static final Path PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("sintel-client.json");

    // Adaptive resolution distance thresholds.
    private static final float ADAPTIVE_DISTANCE_MAX = 150.0f;
    /**
     * Caps both horizon blend ends. normalizeHorizonBlendDistances keeps the end at least 1 above
     * the start inside this limit.
     */
    private static final float HORIZON_BLEND_DISTANCE_MAX = 256.0f;
    private static final float HORIZON_BLEND_START_DEFAULT = 0.0f;
    private static final float HORIZON_BLEND_END_DEFAULT = 100.0f;
    private static final float SKY_HOLE_FILL_STRENGTH_DEFAULT = 2.0f;
    /**
     * The four defaults rise from 0.25 to 6 to 35 to 96, so they already meet the ordering that
     * normalizeAdaptiveDistances enforces, and they all sit below ADAPTIVE_DISTANCE_MAX (150).
     */
    private static final float ADAPTIVE_SIXTEENTH_DISTANCE_DEFAULT = 0.25f;
    private static final float ADAPTIVE_EIGHTH_DISTANCE_DEFAULT = 6.00f;
    private static final float ADAPTIVE_QUARTER_DISTANCE_DEFAULT = 35.00f;
    private static final float ADAPTIVE_HALF_DISTANCE_DEFAULT = 96.00f;

    // Texture-mode safety limits.
    public static final float TEXTURE_MIN_NOISE_BREAK = 2.5f;
    /**
     * Serves as the softness floor for the texture profile, in both textureTunedProfile and
     * enforceTextureProfileSafety.
     */
    public static final float TEXTURE_MIN_SOURCE_FILL = 0.76f;
    /**
     * When the active mode is TEXTURE, these caps replace the raymarch radius maxima of 8 and 16
     * in applyProfileFields, setBaseRadius and setTopRadius.
     */
    public static final float TEXTURE_MAX_BASE_RADIUS = 5.0f;
    public static final float TEXTURE_MAX_TOP_RADIUS = 5.0f;

    // Upper bound for the detail contrast setting.
    public static final float DETAIL_CONTRAST_MAX = 15.0f;

    /**
     * Set to true at the start of load, so a missing or malformed file is not read again on later
     * ensureLoaded calls.
     */
    private static boolean loaded;
    /**
     * Stored raymarch-mode profile. It stays null until resetDefaults, load or
     * ensureModeProfilesReady builds it from the flat fields.
     */
    private static ChimneySmokeEmitters.SmokeProfile rayDefaults;
    /**
     * Stored texture-mode profile. Every write to it in this class goes through
     * textureTunedProfile or enforceTextureProfileSafety.
     */
    private static ChimneySmokeEmitters.SmokeProfile flipDefaults;

    // General
    public static boolean enabled = true;
    public static ResolutionMode resolutionMode = ResolutionMode.ADAPTIVE;
    public static RendererMode rendererMode = RendererMode.RAYMARCH;
    /**
     * Clamped to 8..256. In HYBRID it also caps the raymarch distance returned by
     * raymarchMaxDistanceForMode.
     */
    public static float flipbookSwitchDistance = 32.0f;
    public static boolean adaptiveDebugColors = false;
    public static boolean volumetricLighting = true;
    /**
     * Kept in non-decreasing order (sixteenth, eighth, quarter, half), each within 0..150.
     */
    public static float adaptiveSixteenthDistance = ADAPTIVE_SIXTEENTH_DISTANCE_DEFAULT;
    public static float adaptiveEighthDistance = ADAPTIVE_EIGHTH_DISTANCE_DEFAULT;
    public static float adaptiveQuarterDistance = ADAPTIVE_QUARTER_DISTANCE_DEFAULT;
    public static float adaptiveHalfDistance = ADAPTIVE_HALF_DISTANCE_DEFAULT;
    /**
     * Kept within 0..256, with the end at least 1 greater than the start.
     */
    public static float horizonBlendStart = HORIZON_BLEND_START_DEFAULT;
    public static float horizonBlendEnd = HORIZON_BLEND_END_DEFAULT;
    public static float skyHoleFillStrength = SKY_HOLE_FILL_STRENGTH_DEFAULT;
    /**
     * Integer setting, clamped to 16..256.
     */
    public static int maxRaySteps = 112;
    /**
     * Clamped to 0..32. Zero is accepted.
     */
    public static int maxEmitters = 8;
    /**
     * Clamped to 8..2048. postSmokeMaxDistanceForMode returns it unchanged.
     */
    public static float maxDistance = 72.0f;

    // Form
    public static float height = 6.4f;
    /**
     * The slider range is 0.05..8 in raymarch mode and 0.05..5 in texture mode. Anything beyond
     * that goes into baseRadiusExtra.
     */
    public static float baseRadius = 0.34f;
    public static float topRadius = 2.10f;
    /**
     * The Extra fields are clamped to 0..200, independently of their base fields and of the
     * renderer mode.
     */
    public static float heightExtra = 0.0f;
    public static float baseRadiusExtra = 0.0f;
    public static float topRadiusExtra = 0.0f;
    /**
     * Each offset is clamped to -2..2.
     */
    public static float offsetX = 0.0f;
    public static float offsetY = 0.0f;
    public static float offsetZ = 0.0f;

    // Shape / edges
    public static float softness = 0.86f;
    /**
     * Clamped to 0..24. The texture profile raises it to at least 1.30.
     */
    public static float density = 1.48f;
    public static float plumeContrast = 1.25f;
    /**
     * Clamped to 0..DETAIL_CONTRAST_MAX. The other contrast fields use 0..4.
     */
    public static float detailContrast = 1.15f;
    public static float pocketContrast = 0.95f;
    public static float topThinness = 1.65f;
    public static float detachAmount = 1.15f;
    public static float cloudiness = 1.45f;

    // Motion
    public static float riseSpeed = 1.18f;
    public static float flowSpeed = 1.0f;
    public static float windX = 0.10f;
    public static float windZ = 0.03f;
    public static float swirl = 0.72f;
    /**
     * Clamped to 0.1..5. The texture profile floors it at TEXTURE_MIN_NOISE_BREAK (2.5).
     */
    public static float noiseScale = 0.88f;

    // Styling
    public static float colorR = 0.56f;
    public static float colorG = 0.55f;
    public static float colorB = 0.52f;
    public static float brightness = 1.0f;
    // Stored as a percentage (0..100).
    public static float nightBrightnessPercent = 55.0f;

    private ChimneySmokeSettings() {
    }

    /**
     * Getters call this before reading. Only the first call runs load, and that holds even if the
     * load failed.
     */
    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Restores the built-in values and rebuilds both mode profiles from them, which drops any
     * per-mode profiles held in memory. It does not save. Because rendererMode becomes RAYMARCH,
     * rayDefaults matches the flat fields.
     */
    public static void resetDefaults() {
        enabled = true;
        resolutionMode = ResolutionMode.ADAPTIVE;
        rendererMode = RendererMode.RAYMARCH;
        flipbookSwitchDistance = 32.0f;
        adaptiveDebugColors = false;
        volumetricLighting = true;
        adaptiveSixteenthDistance = ADAPTIVE_SIXTEENTH_DISTANCE_DEFAULT;
        adaptiveEighthDistance = ADAPTIVE_EIGHTH_DISTANCE_DEFAULT;
        adaptiveQuarterDistance = ADAPTIVE_QUARTER_DISTANCE_DEFAULT;
        adaptiveHalfDistance = ADAPTIVE_HALF_DISTANCE_DEFAULT;
        horizonBlendStart = HORIZON_BLEND_START_DEFAULT;
        horizonBlendEnd = HORIZON_BLEND_END_DEFAULT;
        skyHoleFillStrength = SKY_HOLE_FILL_STRENGTH_DEFAULT;
        maxRaySteps = 112;
        maxEmitters = 8;
        maxDistance = 72.0f;
        height = 6.4f;
        baseRadius = 0.34f;
        topRadius = 2.10f;
        heightExtra = 0.0f;
        baseRadiusExtra = 0.0f;
        topRadiusExtra = 0.0f;
        offsetX = 0.0f;
        offsetY = 0.0f;
        offsetZ = 0.0f;
        softness = 0.86f;
        density = 1.48f;
        plumeContrast = 1.25f;
        detailContrast = 1.15f;
        pocketContrast = 0.95f;
        topThinness = 1.65f;
        detachAmount = 1.15f;
        cloudiness = 1.45f;
        riseSpeed = 1.18f;
        flowSpeed = 1.0f;
        windX = 0.10f;
        windZ = 0.03f;
        swirl = 0.72f;
        noiseScale = 0.88f;
        colorR = 0.56f;
        colorG = 0.55f;
        colorB = 0.52f;
        brightness = 1.0f;
        nightBrightnessPercent = 55.0f;
        // Built only after every flat field has been reset. The texture copy is then tuned:
        // softness 0.86 stays above the 0.76 floor, noiseScale 0.88 rises to 2.5, and
        // pocketContrast 0.95 rises to 3.05.
        rayDefaults = captureCurrentProfile();
        flipDefaults = textureTunedProfile(captureCurrentProfile());
    }

    public static void load() {
        // Marked before any work, so that a failure part way through keeps the defaults plus
        // whatever keys were applied before the exception.
        loaded = true;
        resetDefaults();
        // Without a file, the defaults from resetDefaults stay in place and nothing is written.
        if (!Files.exists(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            // Gson returns null for an empty file, and then the defaults stand.
            if (json == null) return;

            // A value of the wrong type makes getAsBoolean or getAsFloat throw. The catch at the
            // end handles it.
            if (json.has("enabled")) enabled = json.get("enabled").getAsBoolean();
            if (json.has("resolutionMode")) {
                try {
                    // valueOf needs the exact upper-case enum name. Any other text falls back to
                    // ADAPTIVE, unlike rendererMode, which accepts aliases.
                    resolutionMode = ResolutionMode.valueOf(json.get("resolutionMode").getAsString());
                } catch (IllegalArgumentException ignored) {
                    resolutionMode = ResolutionMode.ADAPTIVE;
                }
            }
            // Aliases such as FLIP or RAY are accepted here, and HYBRID comes back as RAYMARCH.
            if (json.has("rendererMode")) rendererMode = rendererModeFromString(json.get("rendererMode").getAsString(), RendererMode.RAYMARCH);
            if (json.has("flipbookSwitchDistance")) flipbookSwitchDistance = clamp(json.get("flipbookSwitchDistance").getAsFloat(), 8.0f, 256.0f);
            if (json.has("adaptiveDebugColors")) adaptiveDebugColors = json.get("adaptiveDebugColors").getAsBoolean();
            if (json.has("volumetricLighting")) volumetricLighting = json.get("volumetricLighting").getAsBoolean();
            if (json.has("adaptiveSixteenthDistance")) adaptiveSixteenthDistance = clampDistance(json.get("adaptiveSixteenthDistance").getAsFloat());
            if (json.has("adaptiveEighthDistance")) adaptiveEighthDistance = clampDistance(json.get("adaptiveEighthDistance").getAsFloat());
            if (json.has("adaptiveQuarterDistance")) adaptiveQuarterDistance = clampDistance(json.get("adaptiveQuarterDistance").getAsFloat());
            if (json.has("adaptiveHalfDistance")) adaptiveHalfDistance = clampDistance(json.get("adaptiveHalfDistance").getAsFloat());
            // Runs after all four thresholds have been read, so the order holds whichever keys are
            // present. For example, eighth 50 with quarter 20 raises quarter to 50, and half stays
            // 96.
            normalizeAdaptiveDistances();
            if (json.has("horizonBlendStart")) horizonBlendStart = clampHorizonBlendDistance(json.get("horizonBlendStart").getAsFloat());
            if (json.has("horizonBlendEnd")) horizonBlendEnd = clampHorizonBlendDistance(json.get("horizonBlendEnd").getAsFloat());
            // For example, a stored start of 120 with an end of 100 becomes 120 and 121.
            normalizeHorizonBlendDistances();
            if (json.has("skyHoleFillStrength")) skyHoleFillStrength = clampSkyHoleFillStrength(json.get("skyHoleFillStrength").getAsFloat());
            // The integer range is 16..256, and values outside it are pinned to the nearest end.
            if (json.has("maxRaySteps")) maxRaySteps = clamp(json.get("maxRaySteps").getAsInt(), 16, 256);
            if (json.has("maxEmitters")) maxEmitters = clamp(json.get("maxEmitters").getAsInt(), 0, 32);
            if (json.has("maxDistance")) maxDistance = clamp(json.get("maxDistance").getAsFloat(), 8.0f, 2048.0f);

            // Values above the slider range move into the matching Extra field
            // when the file does not already store one.
            if (json.has("height")) {
                float raw = json.get("height").getAsFloat();
                height = clamp(raw, 0.75f, 32.0f);
                // A value above the slider maximum is split. For example, raw 40 gives height 32
                // and heightExtra 8. An explicit heightExtra in the file wins, because it is read
                // afterwards.
                if (!json.has("heightExtra") && raw > 32.0f) heightExtra = clamp(raw - 32.0f, 0.0f, 200.0f);
            }
            // Same split as height, with a slider maximum of 8. For example, raw 10 gives
            // baseRadius 8 and baseRadiusExtra 2.
            if (json.has("baseRadius")) {
                float raw = json.get("baseRadius").getAsFloat();
                baseRadius = clamp(raw, 0.05f, 8.0f);
                if (!json.has("baseRadiusExtra") && raw > 8.0f) baseRadiusExtra = clamp(raw - 8.0f, 0.0f, 200.0f);
            }
            // Same split with a maximum of 16. For example, raw 20 gives topRadius 16 and
            // topRadiusExtra 4.
            if (json.has("topRadius")) {
                float raw = json.get("topRadius").getAsFloat();
                topRadius = clamp(raw, 0.10f, 16.0f);
                if (!json.has("topRadiusExtra") && raw > 16.0f) topRadiusExtra = clamp(raw - 16.0f, 0.0f, 200.0f);
            }

            // These explicit Extra keys are read after the splits, so they replace any
            // split-derived values.
            if (json.has("heightExtra")) heightExtra = clamp(json.get("heightExtra").getAsFloat(), 0.0f, 200.0f);
            if (json.has("baseRadiusExtra")) baseRadiusExtra = clamp(json.get("baseRadiusExtra").getAsFloat(), 0.0f, 200.0f);
            if (json.has("topRadiusExtra")) topRadiusExtra = clamp(json.get("topRadiusExtra").getAsFloat(), 0.0f, 200.0f);

            // The keys from here to the colours are each optional. An absent key keeps the value
            // set by resetDefaults.
            if (json.has("offsetX")) offsetX = clamp(json.get("offsetX").getAsFloat(), -2.0f, 2.0f);
            if (json.has("offsetY")) offsetY = clamp(json.get("offsetY").getAsFloat(), -2.0f, 2.0f);
            if (json.has("offsetZ")) offsetZ = clamp(json.get("offsetZ").getAsFloat(), -2.0f, 2.0f);
            if (json.has("softness")) softness = clamp(json.get("softness").getAsFloat(), 0.0f, 1.0f);
            if (json.has("density")) density = clamp(json.get("density").getAsFloat(), 0.0f, 24.0f);
            if (json.has("plumeContrast")) plumeContrast = clamp(json.get("plumeContrast").getAsFloat(), 0.0f, 4.0f);
            if (json.has("detailContrast")) detailContrast = clamp(json.get("detailContrast").getAsFloat(), 0.0f, DETAIL_CONTRAST_MAX);
            if (json.has("pocketContrast")) pocketContrast = clamp(json.get("pocketContrast").getAsFloat(), 0.0f, 4.0f);
            if (json.has("topThinness")) topThinness = clamp(json.get("topThinness").getAsFloat(), 0.0f, 4.0f);
            if (json.has("detachAmount")) detachAmount = clamp(json.get("detachAmount").getAsFloat(), 0.0f, 4.0f);
            if (json.has("cloudiness")) cloudiness = clamp(json.get("cloudiness").getAsFloat(), 0.0f, 4.0f);
            if (json.has("riseSpeed")) riseSpeed = clamp(json.get("riseSpeed").getAsFloat(), 0.0f, 6.0f);
            if (json.has("flowSpeed")) flowSpeed = clamp(json.get("flowSpeed").getAsFloat(), 0.0f, 12.0f);
            if (json.has("windX")) windX = clamp(json.get("windX").getAsFloat(), -16.0f, 16.0f);
            if (json.has("windZ")) windZ = clamp(json.get("windZ").getAsFloat(), -16.0f, 16.0f);
            if (json.has("swirl")) swirl = clamp(json.get("swirl").getAsFloat(), 0.0f, 4.0f);
            if (json.has("noiseScale")) noiseScale = clamp(json.get("noiseScale").getAsFloat(), 0.1f, 5.0f);
            if (json.has("colorR")) colorR = clamp(json.get("colorR").getAsFloat(), 0.0f, 1.0f);
            if (json.has("colorG")) colorG = clamp(json.get("colorG").getAsFloat(), 0.0f, 1.0f);
            if (json.has("colorB")) colorB = clamp(json.get("colorB").getAsFloat(), 0.0f, 1.0f);
            if (json.has("brightness")) brightness = clamp(json.get("brightness").getAsFloat(), 0.0f, 4.0f);
            // The newer percentage key takes precedence over the older darkBrightness key when
            // both are present.
            if (json.has("nightBrightnessPercent")) {
                nightBrightnessPercent = clamp(json.get("nightBrightnessPercent").getAsFloat(), 0.0f, 100.0f);
            } else if (json.has("darkBrightness")) {
                // Migrate the earlier 0.00..1.00 setting into a percentage.
                nightBrightnessPercent = clamp(json.get("darkBrightness").getAsFloat() * 100.0f, 0.0f, 100.0f);
            }

            // A stored HYBRID is loaded as RAYMARCH. This must happen before the call at the end, because
            // applyProfileFields picks its radius caps from rendererMode.
            rendererMode = normalizeRendererMode(rendererMode);

            // Files without per-mode profiles migrate the flat fields into both
            // modes; the texture profile then gets its tuned minimums.
            ChimneySmokeEmitters.SmokeProfile legacyProfile = captureCurrentProfile();
            // A rayProfile object in the file is used as stored. Otherwise the raymarch profile is
            // a copy of the flat fields, so the two modes never share one instance.
            rayDefaults = json.has("rayProfile") && json.get("rayProfile").isJsonObject()
                    ? ChimneySmokeEmitters.SmokeProfile.fromJson(json.getAsJsonObject("rayProfile"))
                    : legacyProfile.copy();
            // textureProfile is read first and flipProfile is the fallback key. save writes the
            // same profile under both names.
            JsonObject textureObj = json.has("textureProfile") && json.get("textureProfile").isJsonObject()
                    ? json.getAsJsonObject("textureProfile")
                    : (json.has("flipProfile") && json.get("flipProfile").isJsonObject() ? json.getAsJsonObject("flipProfile") : null);
            // Both branches pass through textureTunedProfile, so a stored texture profile cannot
            // fall below its minimums. For example, a stored pocketContrast of 1.0 becomes 3.05.
            flipDefaults = textureObj != null
                    ? textureTunedProfile(ChimneySmokeEmitters.SmokeProfile.fromJson(textureObj))
                    : textureTunedProfile(legacyProfile.copy());
            // Replaces the flat form, shape, motion and styling fields with the active mode's
            // profile. When a rayProfile or texture profile object exists, the flat keys read
            // above therefore reach the active fields only through the legacy path.
            applyProfileFields(mutableDefaultProfileFor(rendererMode));
        } catch (IOException | RuntimeException e) {
            // A malformed file, such as a truncated one or a value of the wrong type, is logged
            // like an unreadable one instead of escaping ensureLoaded.
            MathiasFabricClient.LOGGER.warn("Failed to load smoke settings", e);
        }
    }

    /**
     * Before writing, it copies the flat fields into the active mode's profile, so that the
     * per-mode profiles and the flat keys in the file agree. The distances are normalised again
     * because the fields are public and can be assigned directly.
     */
    public static void save() {
        ensureLoaded();
        rememberActiveDefaultProfile();
        normalizeAdaptiveDistances();
        normalizeHorizonBlendDistances();
        skyHoleFillStrength = clampSkyHoleFillStrength(skyHoleFillStrength);

        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("resolutionMode", resolutionMode.name());
        json.addProperty("rendererMode", rendererMode.name());
        json.addProperty("flipbookSwitchDistance", flipbookSwitchDistance);
        json.addProperty("adaptiveDebugColors", adaptiveDebugColors);
        json.addProperty("volumetricLighting", volumetricLighting);
        json.addProperty("adaptiveSixteenthDistance", adaptiveSixteenthDistance);
        json.addProperty("adaptiveEighthDistance", adaptiveEighthDistance);
        json.addProperty("adaptiveQuarterDistance", adaptiveQuarterDistance);
        json.addProperty("adaptiveHalfDistance", adaptiveHalfDistance);
        json.addProperty("horizonBlendStart", horizonBlendStart);
        json.addProperty("horizonBlendEnd", horizonBlendEnd);
        json.addProperty("skyHoleFillStrength", skyHoleFillStrength);
        json.addProperty("maxRaySteps", maxRaySteps);
        json.addProperty("maxEmitters", maxEmitters);
        json.addProperty("maxDistance", maxDistance);
        json.addProperty("height", height);
        json.addProperty("baseRadius", baseRadius);
        json.addProperty("topRadius", topRadius);
        json.addProperty("heightExtra", heightExtra);
        json.addProperty("baseRadiusExtra", baseRadiusExtra);
        json.addProperty("topRadiusExtra", topRadiusExtra);
        json.addProperty("offsetX", offsetX);
        json.addProperty("offsetY", offsetY);
        json.addProperty("offsetZ", offsetZ);
        json.addProperty("softness", softness);
        json.addProperty("density", density);
        json.addProperty("plumeContrast", plumeContrast);
        json.addProperty("detailContrast", detailContrast);
        json.addProperty("pocketContrast", pocketContrast);
        json.addProperty("topThinness", topThinness);
        json.addProperty("detachAmount", detachAmount);
        json.addProperty("cloudiness", cloudiness);
        json.addProperty("riseSpeed", riseSpeed);
        json.addProperty("flowSpeed", flowSpeed);
        json.addProperty("windX", windX);
        json.addProperty("windZ", windZ);
        json.addProperty("swirl", swirl);
        json.addProperty("noiseScale", noiseScale);
        json.addProperty("colorR", colorR);
        json.addProperty("colorG", colorG);
        json.addProperty("colorB", colorB);
        json.addProperty("brightness", brightness);
        json.addProperty("nightBrightnessPercent", nightBrightnessPercent);
        // Makes sure both profiles are non-null before toJson is called on them.
        ensureModeProfilesReady();
        json.add("rayProfile", rayDefaults.toJson());
        json.add("textureProfile", flipDefaults.toJson());
        // The texture profile is written under both key names, and load accepts either one.
        json.add("flipProfile", flipDefaults.toJson());

        try {
            // Any IOException, from creating the directory or from writing, is only logged. The
            // in-memory settings stay as they are.
            Files.createDirectories(PATH.getParent());
            // newBufferedWriter truncates an existing file, so the JSON replaces the previous
            // contents completely.
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            MathiasFabricClient.LOGGER.warn("Failed to save smoke settings", e);
        }
    }

    public static int downsample() {
        ensureLoaded();
        return downsampleFor(resolutionMode);
    }

    public static int downsampleFor(ResolutionMode mode) {
        // A null mode is treated as ADAPTIVE.
        return switch (mode == null ? ResolutionMode.ADAPTIVE : mode) {
            case ADAPTIVE -> 4;
            case FULL -> 1;
            case HALF -> 2;
            case QUARTER -> 4;
            case EIGHTH -> 8;
            case SIXTEENTH -> 16;
        };
    }

    public static String resolutionLabel() {
        ensureLoaded();
        return labelFor(resolutionMode);
    }

    public static String rendererLabel() {
        ensureLoaded();
        return labelFor(rendererMode);
    }

    /**
     * A null mode is labelled as RAYMARCH. The labels RAY and TEXTURE parse back to the same modes
     * through rendererModeFromString.
     */
    public static String labelFor(RendererMode mode) {
        return switch (mode == null ? RendererMode.RAYMARCH : mode) {
            case RAYMARCH -> "RAY";
            case TEXTURE -> "TEXTURE";
            case HYBRID -> "HYBRID";
        };
    }

    /**
     * These labels are for display only. save stores enum names, and load parses only those names.
     */
    public static String labelFor(ResolutionMode mode) {
        return switch (mode == null ? ResolutionMode.ADAPTIVE : mode) {
            case ADAPTIVE -> "ADAPTIVE";
            case FULL -> "FULL";
            case HALF -> "1/2";
            case QUARTER -> "1/4";
            case EIGHTH -> "1/8";
            case SIXTEENTH -> "1/16";
        };
    }

    /**
     * Maps the current downsample factor through descending thresholds: 16 gives 0.48, 8 gives
     * 0.62, 4 (including ADAPTIVE) gives 0.55, 2 gives 0.75, and 1 gives 1.00.
     */
    public static float stepScaleForDownsample() {
        int downsample = downsample();
        if (downsample >= 16) return 0.48f;
        if (downsample >= 8) return 0.62f;
        if (downsample >= 4) return 0.55f;
        if (downsample >= 2) return 0.75f;
        return 1.00f;
    }

    public static void setResolutionMode(ResolutionMode mode) {
        // A null mode selects ADAPTIVE before the file is written.
        resolutionMode = mode == null ? ResolutionMode.ADAPTIVE : mode;
        save();
    }

    /**
     * The order matters. The current flat fields are first stored into the outgoing mode's
     * profile, and only then is the incoming profile applied. For example, a raymarch topRadius of
     * 12 survives a switch to texture (where the flat value comes from the texture profile, at
     * most 5) and returns on switching back.
     */
    public static void setRendererMode(RendererMode mode) {
        ensureLoaded();
        rememberActiveDefaultProfile();
        rendererMode = normalizeRendererMode(mode);
        applyProfileFields(mutableDefaultProfileFor(rendererMode));
        save();
    }

    /**
     * Toggles between the two modes. From TEXTURE, or from any other value, it goes to RAYMARCH.
     */
    public static void cycleRendererMode() {
        setRendererMode(rendererMode == RendererMode.RAYMARCH ? RendererMode.TEXTURE : RendererMode.RAYMARCH);
    }

    /**
     * True for RAYMARCH and HYBRID.
     */
    public static boolean usesRaymarchRenderer() {
        ensureLoaded();
        return rendererMode == RendererMode.RAYMARCH || rendererMode == RendererMode.HYBRID;
    }

    /**
     * Like usesFlipbookRenderer, this is true only when the mode is TEXTURE.
     */
    public static boolean usesProceduralSmokeRenderer() {
        ensureLoaded();
        return rendererMode == RendererMode.TEXTURE;
    }

    /**
     * Tests all three enum values, so it returns true for any non-null mode.
     */
    public static boolean usesPostSmokeRenderer() {
        ensureLoaded();
        return rendererMode == RendererMode.RAYMARCH || rendererMode == RendererMode.TEXTURE || rendererMode == RendererMode.HYBRID;
    }

    public static boolean usesFlipbookRenderer() {
        ensureLoaded();
        return rendererMode == RendererMode.TEXTURE;
    }

    /**
     * In HYBRID it returns the smaller of the two distances. For example, maxDistance 72 and
     * switch distance 32 give 32. In every other mode it returns maxDistance.
     */
    public static float raymarchMaxDistanceForMode() {
        ensureLoaded();
        return rendererMode == RendererMode.HYBRID ? Math.min(maxDistance, flipbookSwitchDistance) : maxDistance;
    }

    public static float postSmokeMaxDistanceForMode() {
        ensureLoaded();
        return maxDistance;
    }

    public static void setFlipbookSwitchDistance(double value) {
        flipbookSwitchDistance = clamp((float) value, 8.0f, 256.0f);
        save();
    }

    /**
     * A null profile is ignored. Otherwise the fields are clamped with the active mode's radius
     * caps, copied into the active mode's profile (where the texture limits apply when that mode
     * is TEXTURE), and then saved.
     */
    public static void applyProfile(ChimneySmokeEmitters.SmokeProfile profile) {
        if (profile == null) return;
        applyProfileFields(profile);
        rememberActiveDefaultProfile();
        save();
    }

    /**
     * Returns a copy, so changes by the caller do not alter the stored default.
     */
    public static ChimneySmokeEmitters.SmokeProfile defaultProfileFor(RendererMode mode) {
        ensureLoaded();
        return mutableDefaultProfileFor(mode).copy();
    }

    /**
     * Overwrites the stored profile for the normalised mode, so a HYBRID request edits the
     * raymarch profile. Texture limits are applied to the texture profile. The flat fields change
     * only when the edited mode is the active one.
     */
    public static void setDefaultProfileFor(RendererMode mode, ChimneySmokeEmitters.SmokeProfile profile) {
        if (profile == null) return;
        ensureLoaded();
        RendererMode normalized = normalizeRendererMode(mode);
        ChimneySmokeEmitters.SmokeProfile target = mutableDefaultProfileFor(normalized);
        target.copyFrom(profile);
        if (isFlipbookRenderer(normalized)) enforceTextureProfileSafety(target);
        if (normalized == rendererMode) applyProfileFields(target);
        save();
    }

    /**
     * A null profile argument leaves that mode's stored profile unchanged. A null or HYBRID
     * activeMode selects RAYMARCH. The chosen mode's profile is then applied to the flat fields
     * before saving.
     */
    public static void setDefaultProfiles(ChimneySmokeEmitters.SmokeProfile rayProfile, ChimneySmokeEmitters.SmokeProfile flipProfile, RendererMode activeMode) {
        ensureLoaded();
        if (rayProfile != null) mutableDefaultProfileFor(RendererMode.RAYMARCH).copyFrom(rayProfile);
        if (flipProfile != null) {
            mutableDefaultProfileFor(RendererMode.TEXTURE).copyFrom(flipProfile);
            enforceTextureProfileSafety(mutableDefaultProfileFor(RendererMode.TEXTURE));
        }
        rendererMode = normalizeRendererMode(activeMode);
        applyProfileFields(mutableDefaultProfileFor(rendererMode));
        save();
    }

    public static RendererMode normalizeRendererMode(RendererMode mode) {
        // Anything other than TEXTURE, including HYBRID, maps to the raymarch renderer.
        return mode == RendererMode.TEXTURE ? RendererMode.TEXTURE : RendererMode.RAYMARCH;
    }

    /**
     * True only for TEXTURE. A null mode gives false.
     */
    public static boolean isFlipbookRenderer(RendererMode mode) {
        return normalizeRendererMode(mode) == RendererMode.TEXTURE;
    }

    /**
     * Returns the live stored instance, not a copy, so any change made through it alters that
     * mode's default directly.
     */
    private static ChimneySmokeEmitters.SmokeProfile mutableDefaultProfileFor(RendererMode mode) {
        ensureModeProfilesReady();
        return isFlipbookRenderer(mode) ? flipDefaults : rayDefaults;
    }

    /**
     * Builds a missing profile from the current flat fields. The texture one is tuned on the way.
     */
    private static void ensureModeProfilesReady() {
        if (rayDefaults == null) rayDefaults = captureCurrentProfile();
        if (flipDefaults == null) flipDefaults = textureTunedProfile(captureCurrentProfile());
    }

    /**
     * Copies the flat fields into the active mode's profile. In texture mode the copy then gets
     * the safety limits, while the flat fields themselves are left as they are.
     */
    private static void rememberActiveDefaultProfile() {
        ensureModeProfilesReady();
        ChimneySmokeEmitters.SmokeProfile target = mutableDefaultProfileFor(rendererMode);
        target.copyFrom(captureCurrentProfile());
        if (isFlipbookRenderer(rendererMode)) enforceTextureProfileSafety(target);
    }

    /**
     * Works on a copy, so base is never changed. Each minimum only raises a value. For example,
     * swirl 0.72 becomes 1.05 and flowSpeed 1.0 becomes 1.10, while a density of 2.0 stays 2.0.
     */
    private static ChimneySmokeEmitters.SmokeProfile textureTunedProfile(ChimneySmokeEmitters.SmokeProfile base) {
        ChimneySmokeEmitters.SmokeProfile p = base == null ? new ChimneySmokeEmitters.SmokeProfile() : base.copy();
        // Texture mode raises the minimums for fill, density, pockets and motion.
        p.softness = Math.max(p.softness, TEXTURE_MIN_SOURCE_FILL);
        p.density = Math.max(p.density, 1.30f);
        p.pocketContrast = Math.max(p.pocketContrast, 3.05f);
        p.cloudiness = Math.max(p.cloudiness, 1.85f);
        p.swirl = Math.max(p.swirl, 1.05f);
        p.flowSpeed = Math.max(p.flowSpeed, 1.10f);
        enforceTextureProfileSafety(p);
        return p;
    }

    /**
     * Changes p in place. For example, baseRadius 7 becomes 5, and noiseScale 0.88 becomes 2.5. A
     * null argument is ignored.
     */
    private static void enforceTextureProfileSafety(ChimneySmokeEmitters.SmokeProfile p) {
        if (p == null) return;
        p.baseRadius = Math.min(p.baseRadius, TEXTURE_MAX_BASE_RADIUS);
        p.topRadius = Math.min(p.topRadius, TEXTURE_MAX_TOP_RADIUS);
        p.noiseScale = Math.max(p.noiseScale, TEXTURE_MIN_NOISE_BREAK);
        p.softness = Math.max(p.softness, TEXTURE_MIN_SOURCE_FILL);
    }

    /**
     * Trims the value and upper-cases it with Locale.ROOT, then maps aliases. For example, " flip
     * " gives TEXTURE and "hybrid" gives RAYMARCH. An unknown name returns the normalised
     * fallback. A null value returns the fallback as given, or RAYMARCH when the fallback is null.
     */
    public static RendererMode rendererModeFromString(String value, RendererMode fallback) {
        if (value == null) return fallback == null ? RendererMode.RAYMARCH : fallback;
        String cleaned = value.trim().toUpperCase(Locale.ROOT);
        if ("RAY".equals(cleaned)) cleaned = "RAYMARCH";
        if ("FLIP".equals(cleaned) || "FLIPBOOK".equals(cleaned) || "PLUME".equals(cleaned)
                || "TEXTURE".equals(cleaned) || "SPRITE".equals(cleaned) || "BILLBOARD".equals(cleaned)) {
            cleaned = "TEXTURE";
        }
        try {
            return normalizeRendererMode(RendererMode.valueOf(cleaned));
        } catch (IllegalArgumentException ignored) {
            return fallback == null ? RendererMode.RAYMARCH : normalizeRendererMode(fallback);
        }
    }

    /**
     * Takes a new, unclamped snapshot of the flat profile fields. Later edits to the flat fields
     * do not change it.
     */
    private static ChimneySmokeEmitters.SmokeProfile captureCurrentProfile() {
        ChimneySmokeEmitters.SmokeProfile p = new ChimneySmokeEmitters.SmokeProfile();
        p.height = height;
        p.baseRadius = baseRadius;
        p.topRadius = topRadius;
        p.heightExtra = heightExtra;
        p.baseRadiusExtra = baseRadiusExtra;
        p.topRadiusExtra = topRadiusExtra;
        p.offsetX = offsetX;
        p.offsetY = offsetY;
        p.offsetZ = offsetZ;
        p.softness = softness;
        p.density = density;
        p.plumeContrast = plumeContrast;
        p.detailContrast = detailContrast;
        p.pocketContrast = pocketContrast;
        p.topThinness = topThinness;
        p.detachAmount = detachAmount;
        p.cloudiness = cloudiness;
        p.riseSpeed = riseSpeed;
        p.flowSpeed = flowSpeed;
        p.windX = windX;
        p.windZ = windZ;
        p.swirl = swirl;
        p.noiseScale = noiseScale;
        p.colorR = colorR;
        p.colorG = colorG;
        p.colorB = colorB;
        p.brightness = brightness;
        p.nightBrightnessPercent = nightBrightnessPercent;
        return p;
    }

    /**
     * Reads rendererMode to pick the radius caps, so callers must set the mode before calling it,
     * as load and setRendererMode do. For example, in texture mode a profile topRadius of 9
     * becomes 5, while the Extra fields are not capped by mode.
     */
    private static void applyProfileFields(ChimneySmokeEmitters.SmokeProfile profile) {
        if (profile == null) return;
        height = clamp(profile.height, 0.75f, 32.0f);
        float baseMax = isFlipbookRenderer(rendererMode) ? TEXTURE_MAX_BASE_RADIUS : 8.0f;
        float topMax = isFlipbookRenderer(rendererMode) ? TEXTURE_MAX_TOP_RADIUS : 16.0f;
        baseRadius = clamp(profile.baseRadius, 0.05f, baseMax);
        topRadius = clamp(profile.topRadius, 0.10f, topMax);
        heightExtra = clamp(profile.heightExtra, 0.0f, 200.0f);
        baseRadiusExtra = clamp(profile.baseRadiusExtra, 0.0f, 200.0f);
        topRadiusExtra = clamp(profile.topRadiusExtra, 0.0f, 200.0f);
        offsetX = clamp(profile.offsetX, -2.0f, 2.0f);
        offsetY = clamp(profile.offsetY, -2.0f, 2.0f);
        offsetZ = clamp(profile.offsetZ, -2.0f, 2.0f);
        softness = clamp(profile.softness, 0.0f, 1.0f);
        density = clamp(profile.density, 0.0f, 24.0f);
        plumeContrast = clamp(profile.plumeContrast, 0.0f, 4.0f);
        detailContrast = clamp(profile.detailContrast, 0.0f, DETAIL_CONTRAST_MAX);
        pocketContrast = clamp(profile.pocketContrast, 0.0f, 4.0f);
        topThinness = clamp(profile.topThinness, 0.0f, 4.0f);
        detachAmount = clamp(profile.detachAmount, 0.0f, 4.0f);
        cloudiness = clamp(profile.cloudiness, 0.0f, 4.0f);
        riseSpeed = clamp(profile.riseSpeed, 0.0f, 6.0f);
        flowSpeed = clamp(profile.flowSpeed, 0.0f, 12.0f);
        windX = clamp(profile.windX, -16.0f, 16.0f);
        windZ = clamp(profile.windZ, -16.0f, 16.0f);
        swirl = clamp(profile.swirl, 0.0f, 4.0f);
        noiseScale = clamp(profile.noiseScale, 0.1f, 5.0f);
        colorR = clamp(profile.colorR, 0.0f, 1.0f);
        colorG = clamp(profile.colorG, 0.0f, 1.0f);
        colorB = clamp(profile.colorB, 0.0f, 1.0f);
        brightness = clamp(profile.brightness, 0.0f, 4.0f);
        nightBrightnessPercent = clamp(profile.nightBrightnessPercent, 0.0f, 100.0f);
    }

    /**
     * Every setter below writes the whole file immediately through save.
     */
    public static void setEnabled(boolean value) { enabled = value; save(); }
    public static void setAdaptiveDebugColors(boolean value) { adaptiveDebugColors = value; save(); }
    public static void setVolumetricLighting(boolean value) { volumetricLighting = value; save(); }
    /**
     * Normalising after the set can move other thresholds. Setting eighth to 40 while quarter is
     * 35 raises quarter to 40. Setting eighth to 0.1 while sixteenth is 0.25 raises eighth itself
     * to 0.25.
     */
    public static void setAdaptiveSixteenthDistance(double value) { adaptiveSixteenthDistance = clampDistance((float) value); normalizeAdaptiveDistances(); save(); }
    public static void setAdaptiveEighthDistance(double value) { adaptiveEighthDistance = clampDistance((float) value); normalizeAdaptiveDistances(); save(); }
    public static void setAdaptiveQuarterDistance(double value) { adaptiveQuarterDistance = clampDistance((float) value); normalizeAdaptiveDistances(); save(); }
    public static void setAdaptiveHalfDistance(double value) { adaptiveHalfDistance = clampDistance((float) value); normalizeAdaptiveDistances(); save(); }
    /**
     * A start at or past the end pushes the end up. For example, a start of 150 with an end of 100
     * gives an end of 151.
     */
    public static void setHorizonBlendStart(double value) { horizonBlendStart = clampHorizonBlendDistance((float) value); normalizeHorizonBlendDistances(); save(); }
    public static void setHorizonBlendEnd(double value) { horizonBlendEnd = clampHorizonBlendDistance((float) value); normalizeHorizonBlendDistances(); save(); }
    public static void setSkyHoleFillStrength(double value) { skyHoleFillStrength = clampSkyHoleFillStrength((float) value); save(); }
    public static void resetAdaptiveDefaults() {
        adaptiveSixteenthDistance = ADAPTIVE_SIXTEENTH_DISTANCE_DEFAULT;
        adaptiveEighthDistance = ADAPTIVE_EIGHTH_DISTANCE_DEFAULT;
        adaptiveQuarterDistance = ADAPTIVE_QUARTER_DISTANCE_DEFAULT;
        adaptiveHalfDistance = ADAPTIVE_HALF_DISTANCE_DEFAULT;
        normalizeAdaptiveDistances();
        save();
    }
    /**
     * Also resets skyHoleFillStrength. The defaults 0 and 100 already keep the end above the
     * start.
     */
    public static void resetHorizonBlendDefaults() {
        horizonBlendStart = HORIZON_BLEND_START_DEFAULT;
        horizonBlendEnd = HORIZON_BLEND_END_DEFAULT;
        skyHoleFillStrength = SKY_HOLE_FILL_STRENGTH_DEFAULT;
        save();
    }
    /**
     * The value is rounded before it is clamped, so 15.6 becomes 16 and 300 becomes 256.
     */
    public static void setMaxRaySteps(double value) { maxRaySteps = clamp((int) Math.round(value), 16, 256); save(); }
    public static void setMaxEmitters(double value) { maxEmitters = clamp((int) Math.round(value), 0, 32); save(); }
    public static void setMaxDistance(double value) { maxDistance = clamp((float) value, 8.0f, 2048.0f); save(); }

    public static void setHeight(double value) { height = clamp((float) value, 0.75f, 32.0f); save(); }
    /**
     * The cap depends on the active mode: 5 in texture mode, 8 otherwise. topRadius uses 5 or 16.
     */
    public static void setBaseRadius(double value) { baseRadius = clamp((float) value, 0.05f, isFlipbookRenderer(rendererMode) ? TEXTURE_MAX_BASE_RADIUS : 8.0f); save(); }
    public static void setTopRadius(double value) { topRadius = clamp((float) value, 0.10f, isFlipbookRenderer(rendererMode) ? TEXTURE_MAX_TOP_RADIUS : 16.0f); save(); }
    public static void setHeightExtra(double value) { heightExtra = clamp((float) value, 0.0f, 200.0f); save(); }
    public static void setBaseRadiusExtra(double value) { baseRadiusExtra = clamp((float) value, 0.0f, 200.0f); save(); }
    public static void setTopRadiusExtra(double value) { topRadiusExtra = clamp((float) value, 0.0f, 200.0f); save(); }
    public static void setOffsetX(double value) { offsetX = clamp((float) value, -2.0f, 2.0f); save(); }
    public static void setOffsetY(double value) { offsetY = clamp((float) value, -2.0f, 2.0f); save(); }
    public static void setOffsetZ(double value) { offsetZ = clamp((float) value, -2.0f, 2.0f); save(); }

    public static void setSoftness(double value) { softness = clamp((float) value, 0.0f, 1.0f); save(); }
    public static void setDensity(double value) { density = clamp((float) value, 0.0f, 24.0f); save(); }
    public static void setPlumeContrast(double value) { plumeContrast = clamp((float) value, 0.0f, 4.0f); save(); }
    public static void setDetailContrast(double value) { detailContrast = clamp((float) value, 0.0f, DETAIL_CONTRAST_MAX); save(); }
    public static void setPocketContrast(double value) { pocketContrast = clamp((float) value, 0.0f, 4.0f); save(); }
    public static void setTopThinness(double value) { topThinness = clamp((float) value, 0.0f, 4.0f); save(); }
    public static void setDetachAmount(double value) { detachAmount = clamp((float) value, 0.0f, 4.0f); save(); }
    public static void setCloudiness(double value) { cloudiness = clamp((float) value, 0.0f, 4.0f); save(); }

    public static void setRiseSpeed(double value) { riseSpeed = clamp((float) value, 0.0f, 6.0f); save(); }
    public static void setFlowSpeed(double value) { flowSpeed = clamp((float) value, 0.0f, 12.0f); save(); }
    public static void setWindX(double value) { windX = clamp((float) value, -16.0f, 16.0f); save(); }
    public static void setWindZ(double value) { windZ = clamp((float) value, -16.0f, 16.0f); save(); }
    public static void setSwirl(double value) { swirl = clamp((float) value, 0.0f, 4.0f); save(); }
    public static void setNoiseScale(double value) { noiseScale = clamp((float) value, 0.1f, 5.0f); save(); }

    public static void setColorR(double value) { colorR = clamp((float) value, 0.0f, 1.0f); save(); }
    public static void setColorG(double value) { colorG = clamp((float) value, 0.0f, 1.0f); save(); }
    public static void setColorB(double value) { colorB = clamp((float) value, 0.0f, 1.0f); save(); }
    public static void setBrightness(double value) { brightness = clamp((float) value, 0.0f, 4.0f); save(); }
    public static void setNightBrightnessPercent(double value) { nightBrightnessPercent = clamp((float) value, 0.0f, 100.0f); save(); }

    /**
     * Clamps each threshold and raises it to at least the one before it, in cascade. For example,
     * 10, 5, 3 and 200 become 10, 10, 10 and 150.
     */
    private static void normalizeAdaptiveDistances() {
        adaptiveSixteenthDistance = clampDistance(adaptiveSixteenthDistance);
        adaptiveEighthDistance = Math.max(adaptiveSixteenthDistance, clampDistance(adaptiveEighthDistance));
        adaptiveQuarterDistance = Math.max(adaptiveEighthDistance, clampDistance(adaptiveQuarterDistance));
        adaptiveHalfDistance = Math.max(adaptiveQuarterDistance, clampDistance(adaptiveHalfDistance));
    }

    /**
     * The end becomes at least start + 1. If that exceeds 256, the end is pinned to 256 and the
     * start pulled below it. For example, a start of 256 gives an end of 257, which becomes an end
     * of 256 and a start of 255.
     */
    private static void normalizeHorizonBlendDistances() {
        horizonBlendStart = clampHorizonBlendDistance(horizonBlendStart);
        horizonBlendEnd = Math.max(horizonBlendStart + 1.0f, clampHorizonBlendDistance(horizonBlendEnd));
        if (horizonBlendEnd > HORIZON_BLEND_DISTANCE_MAX) {
            horizonBlendEnd = HORIZON_BLEND_DISTANCE_MAX;
            horizonBlendStart = Math.min(horizonBlendStart, horizonBlendEnd - 1.0f);
        }
    }

    private static float clampDistance(float value) {
        return clamp(value, 0.0f, ADAPTIVE_DISTANCE_MAX);
    }

    private static float clampHorizonBlendDistance(float value) {
        return clamp(value, 0.0f, HORIZON_BLEND_DISTANCE_MAX);
    }

    /**
     * The strength range is 0..5.
     */
    private static float clampSkyHoleFillStrength(float value) {
        return clamp(value, 0.0f, 5.0f);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Applies min first, then max. A NaN value passes through unchanged, because Math.min and
     * Math.max return NaN.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
