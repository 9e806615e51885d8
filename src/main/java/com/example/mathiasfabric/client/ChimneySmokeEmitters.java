/*
 * Keeps the client's list of chimney smoke emitters in one static list, filled either from a JSON
 * file in the Fabric config directory or from server messages, with the serverControlled flag
 * deciding which source owns it. SmokeProfile holds the tunable smoke parameters and reads and
 * writes them as JSON, clamping each field on read. Each Emitter carries two profiles and picks
 * one by its renderer mode. Callers go through ensureLoaded, which runs load lazily. Edits reach
 * disk through save or markChanged, and the file is used only when no server is in control;
 * several paths also require field_1687 to be null.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.MathiasFabricClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class ChimneySmokeEmitters {
    /**
     * Mutable bag of float smoke parameters with no validation of its own; only fromJson clamps,
     * so values set directly or copied from settings are used as they stand.
     */
    public static final class SmokeProfile {
        public float height;
        public float baseRadius;
        public float topRadius;
        /**
         * Each Extra field adds to its base field so sizes can go past the base clamp; the
         * effective methods sum each pair and clamp the total.
         */
        public float heightExtra;
        public float baseRadiusExtra;
        public float topRadiusExtra;
        public float offsetX;
        public float offsetY;
        public float offsetZ;
        public float softness;
        public float density;
        public float plumeContrast;
        public float detailContrast;
        public float pocketContrast;
        public float topThinness;
        public float detachAmount;
        public float cloudiness;
        public float riseSpeed;
        public float flowSpeed;
        public float windX;
        public float windZ;
        public float swirl;
        public float noiseScale;
        public float colorR;
        public float colorG;
        public float colorB;
        public float brightness;
        public float nightBrightnessPercent;

        /**
         * Field-by-field copy, so edits to the result never touch this profile. A field added to
         * the class must also be added here, in copyFrom, toJson, fromSettings and fromJson, or it
         * is dropped silently.
         */
        public SmokeProfile copy() {
            SmokeProfile p = new SmokeProfile();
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
         * Copy used for preview emitters. Density drops to 38 percent, and each colour channel is
         * lifted toward white and capped at 1. For example, density 10 becomes 3.8, and colorB 0.9
         * becomes 1.0 rather than 1.12.
         */
        public SmokeProfile ghostCopy() {
            SmokeProfile p = copy();
            p.density *= 0.38f;
            p.colorR = Math.min(1.0f, p.colorR + 0.12f);
            p.colorG = Math.min(1.0f, p.colorG + 0.16f);
            p.colorB = Math.min(1.0f, p.colorB + 0.22f);
            return p;
        }

        /**
         * Overwrites this instance in place instead of returning a new one, so every holder of
         * this reference sees the new values; other must not be null.
         */
        public void copyFrom(SmokeProfile other) {
            height = other.height;
            baseRadius = other.baseRadius;
            topRadius = other.topRadius;
            heightExtra = other.heightExtra;
            baseRadiusExtra = other.baseRadiusExtra;
            topRadiusExtra = other.topRadiusExtra;
            offsetX = other.offsetX;
            offsetY = other.offsetY;
            offsetZ = other.offsetZ;
            softness = other.softness;
            density = other.density;
            plumeContrast = other.plumeContrast;
            detailContrast = other.detailContrast;
            pocketContrast = other.pocketContrast;
            topThinness = other.topThinness;
            detachAmount = other.detachAmount;
            cloudiness = other.cloudiness;
            riseSpeed = other.riseSpeed;
            flowSpeed = other.flowSpeed;
            windX = other.windX;
            windZ = other.windZ;
            swirl = other.swirl;
            noiseScale = other.noiseScale;
            colorR = other.colorR;
            colorG = other.colorG;
            colorB = other.colorB;
            brightness = other.brightness;
            nightBrightnessPercent = other.nightBrightnessPercent;
        }

        /**
         * Writes every field under its own name with no clamping; fromJson reads the same keys
         * back and clamps each one.
         */
        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("height", height);
            obj.addProperty("baseRadius", baseRadius);
            obj.addProperty("topRadius", topRadius);
            obj.addProperty("heightExtra", heightExtra);
            obj.addProperty("baseRadiusExtra", baseRadiusExtra);
            obj.addProperty("topRadiusExtra", topRadiusExtra);
            obj.addProperty("offsetX", offsetX);
            obj.addProperty("offsetY", offsetY);
            obj.addProperty("offsetZ", offsetZ);
            obj.addProperty("softness", softness);
            obj.addProperty("density", density);
            obj.addProperty("plumeContrast", plumeContrast);
            obj.addProperty("detailContrast", detailContrast);
            obj.addProperty("pocketContrast", pocketContrast);
            obj.addProperty("topThinness", topThinness);
            obj.addProperty("detachAmount", detachAmount);
            obj.addProperty("cloudiness", cloudiness);
            obj.addProperty("riseSpeed", riseSpeed);
            obj.addProperty("flowSpeed", flowSpeed);
            obj.addProperty("windX", windX);
            obj.addProperty("windZ", windZ);
            obj.addProperty("swirl", swirl);
            obj.addProperty("noiseScale", noiseScale);
            obj.addProperty("colorR", colorR);
            obj.addProperty("colorG", colorG);
            obj.addProperty("colorB", colorB);
            obj.addProperty("brightness", brightness);
            obj.addProperty("nightBrightnessPercent", nightBrightnessPercent);
            return obj;
        }

        /**
         * Snapshot of the global ChimneySmokeSettings values taken at call time; later settings
         * changes do not reach the returned profile.
         */
        public static SmokeProfile fromSettings() {
            SmokeProfile p = new SmokeProfile();
            p.height = ChimneySmokeSettings.height;
            p.baseRadius = ChimneySmokeSettings.baseRadius;
            p.topRadius = ChimneySmokeSettings.topRadius;
            p.heightExtra = ChimneySmokeSettings.heightExtra;
            p.baseRadiusExtra = ChimneySmokeSettings.baseRadiusExtra;
            p.topRadiusExtra = ChimneySmokeSettings.topRadiusExtra;
            p.offsetX = ChimneySmokeSettings.offsetX;
            p.offsetY = ChimneySmokeSettings.offsetY;
            p.offsetZ = ChimneySmokeSettings.offsetZ;
            p.softness = ChimneySmokeSettings.softness;
            p.density = ChimneySmokeSettings.density;
            p.plumeContrast = ChimneySmokeSettings.plumeContrast;
            p.detailContrast = ChimneySmokeSettings.detailContrast;
            p.pocketContrast = ChimneySmokeSettings.pocketContrast;
            p.topThinness = ChimneySmokeSettings.topThinness;
            p.detachAmount = ChimneySmokeSettings.detachAmount;
            p.cloudiness = ChimneySmokeSettings.cloudiness;
            p.riseSpeed = ChimneySmokeSettings.riseSpeed;
            p.flowSpeed = ChimneySmokeSettings.flowSpeed;
            p.windX = ChimneySmokeSettings.windX;
            p.windZ = ChimneySmokeSettings.windZ;
            p.swirl = ChimneySmokeSettings.swirl;
            p.noiseScale = ChimneySmokeSettings.noiseScale;
            p.colorR = ChimneySmokeSettings.colorR;
            p.colorG = ChimneySmokeSettings.colorG;
            p.colorB = ChimneySmokeSettings.colorB;
            p.brightness = ChimneySmokeSettings.brightness;
            p.nightBrightnessPercent = ChimneySmokeSettings.nightBrightnessPercent;
            return p;
        }

        /**
         * Starts from the current settings and overrides only the keys present, clamping each to
         * its range. A null object yields the plain settings snapshot. A value that getAsFloat
         * cannot read throws, and load catches that for each entry.
         */
        public static SmokeProfile fromJson(JsonObject obj) {
            SmokeProfile p = fromSettings();
            if (obj == null) {
                return p;
            }
            // A height above 32 with no explicit heightExtra spills the excess into heightExtra.
            // Raw 40 gives height 32 and heightExtra 8, so effectiveHeight stays 40.
            if (obj.has("height")) {
                float raw = obj.get("height").getAsFloat();
                p.height = clamp(raw, 0.75f, 32.0f);
                if (!obj.has("heightExtra") && raw > 32.0f) {
                    p.heightExtra = clamp(raw - 32.0f, 0.0f, 200.0f);
                }
            }
            // Same spill with a base cap of 8: raw 10 gives baseRadius 8 and baseRadiusExtra 2.
            if (obj.has("baseRadius")) {
                float raw = obj.get("baseRadius").getAsFloat();
                p.baseRadius = clamp(raw, 0.05f, 8.0f);
                if (!obj.has("baseRadiusExtra") && raw > 8.0f) {
                    p.baseRadiusExtra = clamp(raw - 8.0f, 0.0f, 200.0f);
                }
            }
            // Same spill with a cap of 16: raw 20 gives topRadius 16 and topRadiusExtra 4.
            if (obj.has("topRadius")) {
                float raw = obj.get("topRadius").getAsFloat();
                p.topRadius = clamp(raw, 0.1f, 16.0f);
                if (!obj.has("topRadiusExtra") && raw > 16.0f) {
                    p.topRadiusExtra = clamp(raw - 16.0f, 0.0f, 200.0f);
                }
            }
            // Runs after the spill blocks, so an explicit extra value replaces any derived one.
            // Height 40 with heightExtra 5 ends as 32 plus 5, an effective height of 37.
            if (obj.has("heightExtra")) {
                p.heightExtra = clamp(obj.get("heightExtra").getAsFloat(), 0.0f, 200.0f);
            }
            if (obj.has("baseRadiusExtra")) {
                p.baseRadiusExtra = clamp(obj.get("baseRadiusExtra").getAsFloat(), 0.0f, 200.0f);
            }
            if (obj.has("topRadiusExtra")) {
                p.topRadiusExtra = clamp(obj.get("topRadiusExtra").getAsFloat(), 0.0f, 200.0f);
            }
            if (obj.has("offsetX")) {
                p.offsetX = clamp(obj.get("offsetX").getAsFloat(), -2.0f, 2.0f);
            }
            if (obj.has("offsetY")) {
                p.offsetY = clamp(obj.get("offsetY").getAsFloat(), -2.0f, 2.0f);
            }
            if (obj.has("offsetZ")) {
                p.offsetZ = clamp(obj.get("offsetZ").getAsFloat(), -2.0f, 2.0f);
            }
            if (obj.has("softness")) {
                p.softness = clamp(obj.get("softness").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("density")) {
                p.density = clamp(obj.get("density").getAsFloat(), 0.0f, 24.0f);
            }
            if (obj.has("plumeContrast")) {
                p.plumeContrast = clamp(obj.get("plumeContrast").getAsFloat(), 0.0f, 4.0f);
            }
            if (obj.has("detailContrast")) {
                // The upper bound comes from the ChimneySmokeSettings constant rather than a
                // literal.
                p.detailContrast = clamp(obj.get("detailContrast").getAsFloat(), 0.0f, ChimneySmokeSettings.DETAIL_CONTRAST_MAX);
            }
            if (obj.has("pocketContrast")) {
                p.pocketContrast = clamp(obj.get("pocketContrast").getAsFloat(), 0.0f, 4.0f);
            }
            if (obj.has("topThinness")) {
                p.topThinness = clamp(obj.get("topThinness").getAsFloat(), 0.0f, 4.0f);
            }
            if (obj.has("detachAmount")) {
                p.detachAmount = clamp(obj.get("detachAmount").getAsFloat(), 0.0f, 4.0f);
            }
            if (obj.has("cloudiness")) {
                p.cloudiness = clamp(obj.get("cloudiness").getAsFloat(), 0.0f, 4.0f);
            }
            if (obj.has("riseSpeed")) {
                p.riseSpeed = clamp(obj.get("riseSpeed").getAsFloat(), 0.0f, 6.0f);
            }
            if (obj.has("flowSpeed")) {
                p.flowSpeed = clamp(obj.get("flowSpeed").getAsFloat(), 0.0f, 12.0f);
            } else {
                p.flowSpeed = ChimneySmokeSettings.flowSpeed;
            }
            if (obj.has("windX")) {
                p.windX = clamp(obj.get("windX").getAsFloat(), -16.0f, 16.0f);
            }
            if (obj.has("windZ")) {
                p.windZ = clamp(obj.get("windZ").getAsFloat(), -16.0f, 16.0f);
            }
            if (obj.has("swirl")) {
                p.swirl = clamp(obj.get("swirl").getAsFloat(), 0.0f, 4.0f);
            }
            if (obj.has("noiseScale")) {
                p.noiseScale = clamp(obj.get("noiseScale").getAsFloat(), 0.1f, 5.0f);
            }
            if (obj.has("colorR")) {
                p.colorR = clamp(obj.get("colorR").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("colorG")) {
                p.colorG = clamp(obj.get("colorG").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("colorB")) {
                p.colorB = clamp(obj.get("colorB").getAsFloat(), 0.0f, 1.0f);
            }
            if (obj.has("brightness")) {
                p.brightness = clamp(obj.get("brightness").getAsFloat(), 0.0f, 4.0f);
            }
            // nightBrightnessPercent wins when both keys exist. The darkBrightness fallback is
            // read as a fraction from 0 to 1 and scaled, so 0.6 becomes 60.
            if (obj.has("nightBrightnessPercent")) {
                p.nightBrightnessPercent = clamp(obj.get("nightBrightnessPercent").getAsFloat(), 0.0f, 100.0f);
            } else if (obj.has("darkBrightness")) {
                p.nightBrightnessPercent = clamp(obj.get("darkBrightness").getAsFloat() * 100.0f, 0.0f, 100.0f);
            }
            return p;
        }

        /**
         * Sums height and heightExtra and clamps to 0.75 to 232, where 232 is the base cap 32 plus
         * the extra cap 200.
         */
        public float effectiveHeight() {
            return clamp(height + heightExtra, 0.75f, 232.0f);
        }

        /**
         * The upper bound 208 is the base cap 8 plus the extra cap 200.
         */
        public float effectiveBaseRadius() {
            return clamp(baseRadius + baseRadiusExtra, 0.05f, 208.0f);
        }

        /**
         * The upper bound 216 is the base cap 16 plus the extra cap 200.
         */
        public float effectiveTopRadius() {
            return clamp(topRadius + topRadiusExtra, 0.1f, 216.0f);
        }

        /**
         * Math.min and Math.max propagate NaN, so a NaN value comes back as NaN rather than as a
         * bound.
         */
        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Smoke emitter with separate profiles for the raymarch and flipbook renderers.
     * Saves holding a single profile use it for both on load.
     */
    public static final class Emitter {
        /**
         * -1 for transient emitters built by add and preview, which are never put in the list;
         * byId and remove match on this value.
         */
        private final long id;
        private final String dimension;
        private double x;
        private double y;
        private double z;
        /**
         * Derived from position and dimension by seedFor unless it was read from the file; setPos
         * recomputes it.
         */
        private float seed;

        /**
         * Chooses which of the two profiles profile() returns; it always passes through
         * normalizeRendererMode on assignment.
         */
        private ChimneySmokeSettings.RendererMode rendererMode;
        /**
         * Both profile fields are final, but their contents are mutable and handed out directly by
         * rayProfile() and flipProfile(), so edits made through them change this emitter.
         */
        private final SmokeProfile rayProfile;
        private final SmokeProfile flipProfile;
        /**
         * True for emitters that are not part of the stored list and are never saved.
         */
        private final boolean transientPreview;

        private final String ownerUuid;
        private String customName;
        private final boolean publicEditable;
        /**
         * Unmodifiable copy taken in the constructor; a null argument becomes an empty set.
         */
        private final Set<String> editors;

        /**
         * Uses the global ChimneySmokeSettings.rendererMode and the same profile for both
         * renderers, with an empty owner and name and no editors.
         */
        public Emitter(long id, String dimension, double x, double y, double z, float seed, SmokeProfile profile, boolean transientPreview) {
            this(id, dimension, x, y, z, seed, ChimneySmokeSettings.rendererMode, profile == null ? null : profile.copy(), profile == null ? null : profile.copy(), transientPreview, "", "", false, Set.of());
        }

        /**
         * Adds the ownership fields. The passed profile is copied once per renderer, so the two
         * renderers never share an instance.
         */
        public Emitter(long id, String dimension, double x, double y, double z, float seed, SmokeProfile profile, boolean transientPreview,
                       String ownerUuid, String customName, boolean publicEditable, Set<String> editors) {
            this(id, dimension, x, y, z, seed, ChimneySmokeSettings.rendererMode, profile == null ? null : profile.copy(),
                    profile == null ? null : profile.copy(), transientPreview, ownerUuid, customName, publicEditable, editors);
        }

        /**
         * Copies both profiles, so later changes to the arguments do not leak in. A null profile
         * is replaced by that renderer's default, and the flipbook profile is then bounded by
         * sanitizeTextureProfile. A null ownerUuid becomes empty, and the name is trimmed and cut
         * to 48 characters.
         */
        public Emitter(long id, String dimension, double x, double y, double z, float seed, ChimneySmokeSettings.RendererMode rendererMode,
                       SmokeProfile rayProfile, SmokeProfile flipProfile, boolean transientPreview,
                       String ownerUuid, String customName, boolean publicEditable, Set<String> editors) {
            this.id = id;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.rendererMode = sanitizeRendererMode(rendererMode);
            this.rayProfile = rayProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH) : rayProfile.copy();
            this.flipProfile = sanitizeTextureProfile(flipProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE) : flipProfile.copy());
            this.transientPreview = transientPreview;
            this.ownerUuid = ownerUuid == null ? "" : ownerUuid;
            this.customName = sanitizeName(customName);
            this.publicEditable = publicEditable;
            this.editors = editors == null ? Set.of() : Set.copyOf(editors);
        }

        public long id() { return id; }
        public String dimension() { return dimension; }
        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public float seed() { return seed; }
        public ChimneySmokeSettings.RendererMode rendererMode() { return rendererMode; }
        /** Profile of the active renderer: raymarch uses rayProfile; flipbook uses flipProfile. */
        public SmokeProfile profile() { return profileFor(rendererMode); }
        public SmokeProfile rayProfile() { return rayProfile; }
        public SmokeProfile flipProfile() { return flipProfile; }

        /**
         * Any mode that isFlipbookRenderer accepts selects flipProfile; every other mode selects
         * rayProfile.
         */
        public SmokeProfile profileFor(ChimneySmokeSettings.RendererMode mode) {
            return ChimneySmokeSettings.isFlipbookRenderer(mode) ? flipProfile : rayProfile;
        }

        public boolean usesFlipbookRenderer() { return ChimneySmokeSettings.isFlipbookRenderer(rendererMode); }

        public boolean transientPreview() { return transientPreview; }
        public String ownerUuid() { return ownerUuid; }
        public String customName() { return customName; }
        public void setCustomName(String customName) { this.customName = sanitizeName(customName); }
        public boolean publicEditable() { return publicEditable; }
        public Set<String> editors() { return editors; }
        /**
         * Builds a new class_243 on each call, so the distance filters below allocate one per
         * emitter they test.
         */
        public class_243 pos() { return new class_243(x, y, z); }

        public void setRendererMode(ChimneySmokeSettings.RendererMode rendererMode) {
            this.rendererMode = sanitizeRendererMode(rendererMode);
        }

        /**
         * Toggles between two modes: a flipbook emitter goes to RAYMARCH and any other emitter
         * goes to TEXTURE.
         */
        public void cycleRendererMode() {
            setRendererMode(usesFlipbookRenderer() ? ChimneySmokeSettings.RendererMode.RAYMARCH : ChimneySmokeSettings.RendererMode.TEXTURE);
        }

        /**
         * Same layout that save writes under each entry's profile key, so load can read it back.
         */
        public JsonObject toProfileJson() {
            return ChimneySmokeEmitters.profileJson(rendererMode, rayProfile, flipProfile);
        }

        /**
         * Copies the three coordinates and recomputes seed from the new position and the emitter's
         * fixed dimension; nothing is saved here.
         */
        public void setPos(class_243 pos) {
            this.x = pos.field_1352;
            this.y = pos.field_1351;
            this.z = pos.field_1350;
            this.seed = ChimneySmokeEmitters.seedFor(pos, dimension);
        }
    }

    /**
     * The top-level keys hold the active renderer's profile, so the flat-key fallback in
     * rayProfileFromJson and flipProfileFromJson still finds a usable profile. The rayProfile key
     * and the two identical keys textureProfile and flipProfile hold both profiles. The flipbook
     * profile is copied before sanitizeTextureProfile so the caller's instance is unchanged; the
     * ray profile is only read by toJson.
     */
    public static JsonObject profileJson(ChimneySmokeSettings.RendererMode rendererMode, SmokeProfile rayProfile, SmokeProfile flipProfile) {
        ChimneySmokeSettings.RendererMode mode = sanitizeRendererMode(rendererMode);
        SmokeProfile safeRay = rayProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH) : rayProfile;
        SmokeProfile safeTexture = sanitizeTextureProfile((flipProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE) : flipProfile).copy());
        JsonObject obj = (ChimneySmokeSettings.isFlipbookRenderer(mode) ? safeTexture : safeRay).toJson();
        obj.addProperty("rendererMode", mode.name());
        obj.add("rayProfile", safeRay.toJson());
        obj.add("textureProfile", safeTexture.toJson());
        obj.add("flipProfile", safeTexture.toJson());
        return obj;
    }

    /**
     * rendererMode wins over mode. With neither key, or a null object, the result is RAYMARCH,
     * which is also the fallback passed to rendererModeFromString for unrecognised text.
     */
    public static ChimneySmokeSettings.RendererMode rendererModeFromJson(JsonObject obj) {
        if (obj != null) {
            String value = null;
            if (obj.has("rendererMode")) value = obj.get("rendererMode").getAsString();
            else if (obj.has("mode")) value = obj.get("mode").getAsString();
            if (value != null) {
                return ChimneySmokeSettings.rendererModeFromString(value, ChimneySmokeSettings.RendererMode.RAYMARCH);
            }
        }
        return ChimneySmokeSettings.RendererMode.RAYMARCH;
    }

    /**
     * Prefers a nested rayProfile object and otherwise uses the profile parsed from the flat
     * top-level keys.
     */
    public static SmokeProfile rayProfileFromJson(JsonObject obj) {
        SmokeProfile legacy = SmokeProfile.fromJson(obj);
        return obj != null && obj.has("rayProfile") && obj.get("rayProfile").isJsonObject()
                ? SmokeProfile.fromJson(obj.getAsJsonObject("rayProfile"))
                : legacy.copy();
    }

    /**
     * Looks for textureProfile first, then flipProfile, then the flat keys, and always bounds the
     * result with sanitizeTextureProfile. Each branch yields a fresh instance, so the in-place
     * sanitize touches nothing shared.
     */
    public static SmokeProfile flipProfileFromJson(JsonObject obj) {
        SmokeProfile legacy = SmokeProfile.fromJson(obj);
        SmokeProfile profile = obj != null && obj.has("textureProfile") && obj.get("textureProfile").isJsonObject()
                ? SmokeProfile.fromJson(obj.getAsJsonObject("textureProfile"))
                : obj != null && obj.has("flipProfile") && obj.get("flipProfile").isJsonObject()
                ? SmokeProfile.fromJson(obj.getAsJsonObject("flipProfile"))
                : legacy.copy();
        return sanitizeTextureProfile(profile);
    }

    /**
     * Edits the given profile in place and returns it, so callers pass a copy. Radii are capped at
     * the TEXTURE_MAX limits, and noiseScale and softness are raised to the TEXTURE_MIN floors. A
     * null input takes the TEXTURE default profile instead.
     */
    private static SmokeProfile sanitizeTextureProfile(SmokeProfile profile) {
        SmokeProfile safe = profile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE) : profile;
        safe.baseRadius = Math.min(safe.baseRadius, ChimneySmokeSettings.TEXTURE_MAX_BASE_RADIUS);
        safe.topRadius = Math.min(safe.topRadius, ChimneySmokeSettings.TEXTURE_MAX_TOP_RADIUS);
        safe.noiseScale = Math.max(safe.noiseScale, ChimneySmokeSettings.TEXTURE_MIN_NOISE_BREAK);
        safe.softness = Math.max(safe.softness, ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL);
        return safe;
    }

    private static ChimneySmokeSettings.RendererMode sanitizeRendererMode(ChimneySmokeSettings.RendererMode mode) {
        return ChimneySmokeSettings.normalizeRendererMode(mode);
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("sintel-emitters.json");
    /**
     * The single shared list that every static method below reads or edits; this class does no
     * locking around it.
     */
    private static final ArrayList<Emitter> EMITTERS = new ArrayList<>();
    /**
     * Set true at the start of load and by the server sync methods; false makes the next
     * ensureLoaded read the file again.
     */
    private static boolean loaded = false;
    /**
     * While true, load leaves the list empty, save does nothing and markChanged sends edits to the
     * server.
     */
    private static boolean serverControlled = false;
    /**
     * Raised during load past every stored id; save computes its own nextId value from the list.
     */
    private static long nextId = 1L;

    private ChimneySmokeEmitters() {
    }

    public static boolean isServerControlled() {
        return serverControlled;
    }

    /**
     * Switching server control off clears the list and loaded, so the next ensureLoaded reloads
     * the local file. Switching it on keeps the current list until replaceFromServer or
     * upsertFromServer.
     */
    public static void setServerControlled(boolean value) {
        serverControlled = value;
        if (!value) {
            loaded = false;
            EMITTERS.clear();
        }
    }

    /**
     * Takes the server's list wholesale and marks it loaded so ensureLoaded does not reload;
     * nothing is saved.
     */
    public static void replaceFromServer(List<Emitter> emitters) {
        loaded = true;
        serverControlled = true;
        EMITTERS.clear();
        EMITTERS.addAll(emitters);
    }

    /**
     * Removes any emitter with the same id first, so an update replaces it rather than adding a
     * duplicate. The updated emitter moves to the end of the list, which shifts the index-based
     * names that displayName gives.
     */
    public static void upsertFromServer(Emitter emitter) {
        loaded = true;
        serverControlled = true;
        removeFromServer(emitter.id());
        EMITTERS.add(emitter);
    }

    /**
     * Removes every match by id and does not save.
     */
    public static void removeFromServer(long id) {
        EMITTERS.removeIf(e -> e.id == id);
    }

    /**
     * load sets loaded before doing anything, so a failed read is not retried on each call.
     */
    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Returns an unmodifiable snapshot, so callers can iterate while the list changes; the Emitter
     * objects themselves are shared.
     */
    public static List<Emitter> all() {
        ensureLoaded();
        return List.copyOf(EMITTERS);
    }

    /**
     * Keeps emitters in the current dimension whose method_1025 result against cameraPos is at
     * most maxDistance squared, sorted nearest first. With maxCount 3 and five candidates, the
     * three nearest are returned; a maxCount of zero or less means no cap.
     */
    public static List<Emitter> visibleForCurrentWorld(class_243 cameraPos, double maxDistance, int maxCount) {
        ensureLoaded();
        final String dimension = MathiasFabricClient.currentDimensionKey();
        final double maxDistSq = maxDistance * maxDistance;
        List<Emitter> candidates = EMITTERS.stream()
                .filter(e -> e.dimension.equals(dimension))
                .filter(e -> e.pos().method_1025(cameraPos) <= maxDistSq)
                .sorted(Comparator.comparingDouble(e -> e.pos().method_1025(cameraPos)))
                .toList();
        if (maxCount > 0 && candidates.size() > maxCount) {
            return candidates.subList(0, maxCount);
        }
        return candidates;
    }

    /**
     * Places an emitter with the builder's current mode and a separate placement profile for each
     * renderer.
     */
    public static Emitter add(class_243 pos) {
        return add(pos, ChimneySmokeBuilder.placementRendererMode(),
                ChimneySmokeBuilder.placementProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH),
                ChimneySmokeBuilder.placementProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE));
    }

    /**
     * Uses one profile for both renderers, together with the global renderer mode.
     */
    public static Emitter add(class_243 pos, SmokeProfile profile) {
        return add(pos, ChimneySmokeSettings.rendererMode, profile, profile);
    }

    /**
     * Both profiles are copied before use, and the flipbook copy is bounded by
     * sanitizeTextureProfile.
     */
    public static Emitter add(class_243 pos, ChimneySmokeSettings.RendererMode rendererMode, SmokeProfile rayProfile, SmokeProfile flipProfile) {
        ensureLoaded();
        String dimension = MathiasFabricClient.currentDimensionKey();
        ChimneySmokeSettings.RendererMode mode = sanitizeRendererMode(rendererMode);
        SmokeProfile ray = rayProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH) : rayProfile.copy();
        SmokeProfile flip = sanitizeTextureProfile(flipProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE) : flipProfile.copy());

        class_310 client = class_310.method_1551();
        // Stored and saved locally only without a server and outside a world;
        // otherwise a transient, unsaved emitter is returned.
        if (!serverControlled && !ServerBuilderClientNetworking.serverAvailable()
                && (client == null || client.field_1687 == null)) {
            // A local emitter gets the lowest free id and the next free default name in its
            // dimension, and it is appended and written to disk at once.
            long id = allocateId();
            String name = nextAvailableDefaultName(dimension, -1L);
            Emitter emitter = new Emitter(id, dimension, pos.field_1352, pos.field_1351, pos.field_1350, seedFor(pos, dimension), mode, ray, flip, false, "", name, false, Set.of());
            EMITTERS.add(emitter);
            save();
            return emitter;
        }
        // In every other case the emitter has id -1, transientPreview true and no name, and it is
        // neither listed nor saved.
        return new Emitter(-1L, dimension, pos.field_1352, pos.field_1351, pos.field_1350, seedFor(pos, dimension), mode, ray, flip, true, "", "", false, Set.of());
    }

    /**
     * Scans upward from 1 for the lowest id that no listed emitter holds, so ids 1, 2 and 4 give
     * 3; freed ids are reused.
     */
    private static long allocateId() {
        long id = 1L;
        while (true) {
            long candidate = id;
            boolean used = EMITTERS.stream().anyMatch(e -> e.id == candidate);
            if (!used) return candidate;
            id++;
        }
    }

    /**
     * The two-argument and three-argument preview overloads feed one profile to both renderers.
     */
    public static Emitter preview(class_243 pos, SmokeProfile profile) {
        return preview(pos, ChimneySmokeSettings.rendererMode, profile, profile);
    }

    public static Emitter preview(class_243 pos, ChimneySmokeSettings.RendererMode rendererMode, SmokeProfile profile) {
        return preview(pos, rendererMode, profile, profile);
    }

    /**
     * Builds an unlisted, unsaved emitter with id -1 from ghostCopy versions of the profiles, so
     * the preview is thinner and paler than placed smoke. It does not call ensureLoaded.
     */
    public static Emitter preview(class_243 pos, ChimneySmokeSettings.RendererMode rendererMode, SmokeProfile rayProfile, SmokeProfile flipProfile) {
        String dimension = MathiasFabricClient.currentDimensionKey();
        ChimneySmokeSettings.RendererMode mode = sanitizeRendererMode(rendererMode);
        SmokeProfile ray = rayProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH).ghostCopy() : rayProfile.ghostCopy();
        SmokeProfile flip = sanitizeTextureProfile(flipProfile == null ? ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE).ghostCopy() : flipProfile.ghostCopy());
        return new Emitter(-1L, dimension, pos.field_1352, pos.field_1351, pos.field_1350, seedFor(pos, dimension), mode, ray, flip, true, "", "", false, Set.of());
    }

    /**
     * Linear search by id; returns null when no emitter has that id.
     */
    public static Emitter byId(long id) {
        ensureLoaded();
        for (Emitter emitter : EMITTERS) {
            if (emitter.id == id) {
                return emitter;
            }
        }
        return null;
    }

    /**
     * A non-blank custom name wins. Otherwise the name is the emitter's 1-based position among
     * current-dimension emitters in list order. With the list nether A, overworld B, overworld C
     * and the overworld current, C is Emitter 2. An emitter not found in the list gets plain
     * Emitter.
     */
    public static String displayName(Emitter emitter) {
        if (emitter == null) {
            return "none";
        }
        ensureLoaded();
        if (emitter.customName != null && !emitter.customName.isBlank()) {
            return emitter.customName;
        }
        String dimension = MathiasFabricClient.currentDimensionKey();
        int index = 1;
        for (Emitter current : EMITTERS) {
            if (!current.dimension.equals(dimension)) {
                continue;
            }
            if (current.id == emitter.id) {
                return "Emitter " + index;
            }
            index++;
        }
        return "Emitter";
    }

    /**
     * Returns the nearest current-dimension emitter within maxDistance, using the same squared
     * comparison as visibleForCurrentWorld, or null if none qualifies.
     */
    public static Emitter nearest(class_243 pos, double maxDistance) {
        ensureLoaded();
        final String dimension = MathiasFabricClient.currentDimensionKey();
        final double maxDistSq = maxDistance * maxDistance;
        return EMITTERS.stream()
                .filter(e -> e.dimension.equals(dimension))
                .filter(e -> e.pos().method_1025(pos) <= maxDistSq)
                .min(Comparator.comparingDouble(e -> e.pos().method_1025(pos)))
                .orElse(null);
    }

    /**
     * Returns the removed emitter, or null when nothing was in range.
     */
    public static Emitter removeNearest(class_243 pos, double maxDistance) {
        Emitter nearest = nearest(pos, maxDistance);
        if (nearest != null) {
            remove(nearest.id);
        }
        return nearest;
    }

    /**
     * Saves only outside server control; this method makes no field_1687 check.
     */
    public static boolean remove(long id) {
        ensureLoaded();
        boolean removed = EMITTERS.removeIf(e -> e.id == id);
        if (removed) {
            if (!serverControlled) {
                save();
            }
        }
        return removed;
    }

    /**
     * A name that is blank after trimming is replaced by the next free default name in the
     * emitter's dimension. The emitter's own current name is ignored, so a cleared name can come
     * back as the same default. Names longer than 48 characters are cut.
     */
    public static boolean rename(long id, String name) {
        ensureLoaded();
        Emitter emitter = byId(id);
        if (emitter == null) {
            return false;
        }
        String cleaned = sanitizeName(name);
        if (cleaned.isBlank()) {
            cleaned = nextAvailableDefaultName(emitter.dimension, emitter.id);
        }
        emitter.setCustomName(cleaned);
        if (!serverControlled) {
            save();
        }
        return true;
    }

    /**
     * Call this after editing an emitter in place. In local mode it saves only when field_1687 is
     * null.
     */
    public static void markChanged() {
        class_310 client = class_310.method_1551();

        if (!serverControlled && !ServerBuilderClientNetworking.serverAvailable()) {
            // Local emitters are only saved while outside a world.
            if (client != null && client.field_1687 != null) {
                return;
            }
            save();
            return;
        }

        // The builder's selected emitter is sent, not any emitter passed in, so only edits to that
        // emitter reach the server this way.
        ServerBuilderClientNetworking.requestUpdateSmoke(ChimneySmokeBuilder.selectedEmitter());
    }

    /**
     * Returns how many emitters were removed. The file is written only when some were removed,
     * server control is off and field_1687 is null.
     */
    public static int clearCurrentDimension() {
        ensureLoaded();
        final String dimension = MathiasFabricClient.currentDimensionKey();
        int before = EMITTERS.size();
        EMITTERS.removeIf(e -> e.dimension.equals(dimension));
        int removed = before - EMITTERS.size();
        if (removed > 0 && !serverControlled && class_310.method_1551().field_1687 == null) {
            save();
        }
        return removed;
    }

    /**
     * Counts the listed emitters in the current dimension.
     */
    public static int countCurrentDimension() {
        ensureLoaded();
        final String dimension = MathiasFabricClient.currentDimensionKey();
        int count = 0;
        for (Emitter emitter : EMITTERS) {
            if (emitter.dimension.equals(dimension)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the list before any early return, so in server mode or inside a world the list stays
     * empty until server data or a later load fills it.
     */
    public static void load() {
        loaded = true;
        EMITTERS.clear();
        nextId = 1L;
        if (serverControlled) {
            return;
        }

        class_310 client = class_310.method_1551();
        // The local save file is not read while a world is loaded.
        if (client != null && client.field_1687 != null) {
            return;
        }

        // A missing file means an empty list, not an error.
        if (!Files.exists(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // Gson returns null for an empty file, which is handled here like a missing emitters
            // key.
            if (root == null || !root.has("emitters")) {
                return;
            }
            JsonArray emitters = root.getAsJsonArray("emitters");
            // nextId starts past every id stored in the file, so an entry missing its id never
            // takes one that a later entry holds.
            for (JsonElement element : emitters) {
                if (element.isJsonObject() && element.getAsJsonObject().get("id") instanceof JsonPrimitive storedId && storedId.isNumber()) {
                    nextId = Math.max(nextId, storedId.getAsLong() + 1L);
                }
            }
            for (int i = 0; i < emitters.size(); i++) {
                try {
                    JsonObject obj = emitters.get(i).getAsJsonObject();
                    // A missing id takes nextId, which is past every id stored in the file.
                    long id = obj.has("id") ? obj.get("id").getAsLong() : nextId++;
                    // Missing fields fall back to defaults: the overworld dimension, the origin as
                    // position, and a seed recomputed from that position with seedFor.
                    String dimension = obj.has("dimension") ? obj.get("dimension").getAsString() : "minecraft:overworld";
                    double x = obj.has("x") ? obj.get("x").getAsDouble() : 0.0;
                    double y = obj.has("y") ? obj.get("y").getAsDouble() : 0.0;
                    double z = obj.has("z") ? obj.get("z").getAsDouble() : 0.0;
                    float seed = obj.has("seed") ? obj.get("seed").getAsFloat() : seedFor(new class_243(x, y, z), dimension);
                    // A missing or non-object profile becomes an empty object, which yields
                    // RAYMARCH and profiles taken from the settings.
                    JsonObject profileObj = obj.has("profile") && obj.get("profile").isJsonObject() ? obj.getAsJsonObject("profile") : new JsonObject();
                    ChimneySmokeSettings.RendererMode rendererMode = rendererModeFromJson(profileObj);
                    SmokeProfile rayProfile = rayProfileFromJson(profileObj);
                    SmokeProfile flipProfile = flipProfileFromJson(profileObj);
                    // name is preferred over customName when both exist.
                    String customName = obj.has("name") ? obj.get("name").getAsString() : (obj.has("customName") ? obj.get("customName").getAsString() : "");
                    // Loaded emitters have no owner, are not public and have no editors; those
                    // fields are not read from the file.
                    Emitter emitter = new Emitter(id, dimension, x, y, z, seed, rendererMode, rayProfile, flipProfile, false, "", customName, false, Set.of());
                    EMITTERS.add(emitter);
                    nextId = Math.max(nextId, id + 1L);
                } catch (RuntimeException e) {
                    // A malformed entry is skipped, so the entries after it still load and the
                    // next save keeps them.
                    MathiasFabricClient.LOGGER.warn("Skipped malformed chimney emitter {}", i, e);
                }
            }
            // Give unnamed emitters a default name and persist it.
            boolean namedAny = false;
            // Runs in list order, and each pick sees the names given earlier in the loop. With
            // Emitter 1 taken, two unnamed emitters in that dimension become Emitter 2 and Emitter
            // 3.
            for (Emitter emitter : EMITTERS) {
                if (emitter.customName == null || emitter.customName.isBlank()) {
                    emitter.setCustomName(nextAvailableDefaultName(emitter.dimension, emitter.id));
                    namedAny = true;
                }
            }
            // save goes through here because loaded was set at the start of load.
            if (namedAny) {
                save();
            }
        } catch (IOException | RuntimeException e) {
            // Covers read errors and a file that is not valid JSON or whose emitters value is not
            // an array; emitters added before the failure stay in the list.
            MathiasFabricClient.LOGGER.warn("Failed to load chimney emitters", e);
        }
    }

    /**
     * Does nothing before load or under server control; otherwise it rewrites the whole file from
     * the list.
     */
    public static void save() {
        if (!loaded || serverControlled) {
            return;
        }

        JsonObject root = new JsonObject();
        JsonArray array = new JsonArray();
        for (Emitter emitter : EMITTERS) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", emitter.id);
            obj.addProperty("dimension", emitter.dimension);
            obj.addProperty("x", emitter.x);
            obj.addProperty("y", emitter.y);
            obj.addProperty("z", emitter.z);
            obj.addProperty("seed", emitter.seed);
            // The name is written under name, the key that load checks first.
            obj.addProperty("name", emitter.customName == null ? "" : emitter.customName);
            obj.add("profile", emitter.toProfileJson());
            array.add(obj);
        }
        root.add("emitters", array);
        // Written as one past the highest listed id, or 1 for an empty list: ids 1, 2 and 7 give
        // 8.
        root.addProperty("nextId", Math.max(1L, EMITTERS.stream().mapToLong(e -> e.id).max().orElse(0L) + 1L));

        try {
            // Creates the config directory if it does not exist yet.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            MathiasFabricClient.LOGGER.warn("Failed to save chimney emitters", e);
        }
    }

    /**
     * Counts up from Emitter 1 until a name is free among same-dimension emitters other than
     * ignoreId. Names are compared trimmed and case-insensitively, so an emitter named emitter 2
     * also blocks Emitter 2. add passes -1L, the id used by transient emitters.
     */
    private static String nextAvailableDefaultName(String dimension, long ignoreId) {
        int index = 1;
        while (true) {
            String candidate = "Emitter " + index;
            boolean used = EMITTERS.stream()
                    .filter(e -> e.id != ignoreId)
                    .filter(e -> e.dimension.equals(dimension))
                    .anyMatch(e -> candidate.equalsIgnoreCase(e.customName == null ? "" : e.customName.trim()));
            if (!used) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * Trims the value and cuts it to 48 characters; null becomes an empty string.
     */
    private static String sanitizeName(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.length() > 48) {
            cleaned = cleaned.substring(0, 48);
        }
        return cleaned;
    }

    /**
     * Mixes the raw bits of each coordinate and the dimension's hashCode into a 64-bit value by
     * xor then multiply, so the same position and dimension always give the same seed. Bits 8 to
     * 31 form a 24-bit integer that is divided by 16777215, giving a value from 0 to 1 inclusive.
     */
    private static float seedFor(class_243 pos, String dimension) {
        long bits = 1469598103934665603L;
        bits = (bits ^ Double.doubleToLongBits(pos.field_1352)) * 1099511628211L;
        bits = (bits ^ Double.doubleToLongBits(pos.field_1351)) * 1099511628211L;
        bits = (bits ^ Double.doubleToLongBits(pos.field_1350)) * 1099511628211L;
        // The int hashCode is sign-extended to long before the xor.
        bits = (bits ^ dimension.hashCode()) * 1099511628211L;
        return ((bits >>> 8) & 0xFFFFFFL) / 16777215.0f;
    }
}
