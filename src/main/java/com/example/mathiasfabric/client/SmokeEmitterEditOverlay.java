/*
 * Draws markers around the smoke emitters that the player may edit in the current dimension while
 * the builder is in edit or delete mode, and finds which emitter the player's view ray points at.
 * render checks client state, mode and build permission, then makes two passes over
 * ChimneySmokeEmitters.all(): translucent filled boxes, then outlines. Both passes test emitters
 * with the same conditions as picking: not a transient preview, same dimension, and
 * canEditEmitter. Picking first projects each marker centre onto the view ray and accepts near
 * misses within a radius that grows with distance. If that fails it intersects the ray with an
 * enlarged box, and the hit with the smallest sort distance wins.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.MathiasFabricClient;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Comparator;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_757;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class SmokeEmitterEditOverlay {
    /**
     * Farthest distance along the view ray at which an emitter can be picked; also sets the ray
     * end used for box intersection.
     */
    private static final double PICK_RANGE = 256.0;
    private static final double BASE_HALF_SIZE = 0.42;
    private static final double BASE_HEIGHT = 0.84;

    private SmokeEmitterEditOverlay() {}

    public static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;
        // No markers are drawn while the live editor screen is open.
        if (client.field_1755 instanceof ChimneySmokeLiveEditorScreen) return;
        if (client.field_1690.field_1842) return;

        ChimneySmokeBuilder.Mode mode = ChimneySmokeBuilder.mode();
        if (mode != ChimneySmokeBuilder.Mode.EDIT && mode != ChimneySmokeBuilder.Mode.DELETE) return;
        if (!ServerBuilderClientNetworking.canBuild()) return;

        boolean deleteMode = mode == ChimneySmokeBuilder.Mode.DELETE;
        class_4587 matrices = context.matrixStack();
        if (matrices == null) return;
        class_243 camera = context.camera().method_19326();
        String dimension = MathiasFabricClient.currentDimensionKey();
        // Computed once, before both passes, so fill and outline agree on which emitter is
        // hovered. The call runs a full pick over every emitter.
        long hoveredId = hoveredEditableEmitterId();
        // This scan returns before any render state is changed when no marker would be drawn, so
        // nothing needs restoring on that path.
        boolean hasVisible = false;
        for (ChimneySmokeEmitters.Emitter emitter : ChimneySmokeEmitters.all()) {
            if (!emitter.transientPreview() && dimension.equals(emitter.dimension()) && canEditEmitter(emitter)) {
                hasVisible = true;
                break;
            }
        }
        if (!hasVisible) return;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // With depth testing off, GL_ALWAYS and no depth writes, markers show through blocks and
        // leave the depth buffer untouched for later geometry.
        RenderSystem.disableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(false);
        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_1349();

        matrices.method_22903();
        // Shifting by the negative camera position lets world coordinates be passed directly, so
        // they are drawn relative to the camera. The push above must be paired with the pop
        // further down.
        matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        RenderSystem.setShader(class_757::method_34540);
        // This buffer takes four vertices per face from drawFilledBox.
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);

        for (ChimneySmokeEmitters.Emitter emitter : ChimneySmokeEmitters.all()) {
            if (emitter.transientPreview() || !dimension.equals(emitter.dimension()) || !canEditEmitter(emitter)) continue;
            boolean selected = !deleteMode && ChimneySmokeBuilder.selectedEmitterId() == emitter.id();
            boolean hovered = hoveredId == emitter.id();
            // In edit mode only the selected or hovered emitter gets a fill. Delete mode fills
            // every editable emitter in red.
            if (!deleteMode && !selected && !hovered) continue;
            class_238 box = markerRenderBox(emitter, camera);
            float r = deleteMode ? 1.0f : 0.12f;
            float g = deleteMode ? 0.06f : 1.0f;
            float b = deleteMode ? 0.04f : 0.18f;
            // A hovered marker is more opaque: for example 0.18 against 0.07 in delete mode, and
            // 0.13 against 0.045 in edit mode.
            float a = deleteMode ? (hovered ? 0.18f : 0.07f) : (hovered ? 0.13f : 0.045f);
            drawFilledBox(matrices, buffer, box, r, g, b, a);
        }

        // The fill pass is flushed here because the outline pass needs a different shader and
        // vertex format.
        class_286.method_43433(buffer.method_1326());
        RenderSystem.lineWidth(1.0f);
        RenderSystem.setShader(class_757::method_34535);
        buffer.method_1328(class_293.class_5596.field_27377, class_290.field_29337);

        // Unlike the fill pass, every editable emitter gets an outline.
        for (ChimneySmokeEmitters.Emitter emitter : ChimneySmokeEmitters.all()) {
            if (emitter.transientPreview() || !dimension.equals(emitter.dimension()) || !canEditEmitter(emitter)) continue;
            class_238 box = markerRenderBox(emitter, camera);
            boolean selected = !deleteMode && ChimneySmokeBuilder.selectedEmitterId() == emitter.id();
            boolean hovered = hoveredId == emitter.id();
            float r, g, b, a;
            if (deleteMode) {
                r = 1.0f;
                g = hovered ? 0.12f : 0.04f;
                b = hovered ? 0.07f : 0.025f;
                a = hovered ? 1.0f : 0.82f;
            } else {
                // Hover takes precedence over selection, so a selected emitter under the crosshair
                // uses the hovered colour (0.18, 1.0, 0.26, 1.0).
                r = hovered ? 0.18f : (selected ? 0.28f : 0.06f);
                g = hovered ? 1.0f : (selected ? 0.92f : 0.74f);
                b = hovered ? 0.26f : (selected ? 0.18f : 0.12f);
                a = hovered ? 1.0f : (selected ? 0.95f : 0.78f);
            }
            class_761.method_22982(matrices, buffer, box, r, g, b, a);
        }

        // Matches the push before the fill pass.
        matrices.method_22909();
        class_286.method_43433(buffer.method_1326());
        // Restores the blend, depth, cull and line state changed above. Skipping this would leak
        // into later world rendering.
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Reads the top matrix once and emits the six faces as four-corner quads. Culling is disabled
     * during render, so face winding does not hide any side.
     */
    private static void drawFilledBox(class_4587 matrices, class_4588 vertices, class_238 box, float r, float g, float b, float a) {
        Matrix4f matrix = matrices.method_23760().method_23761();
        float minX = (float) box.field_1323;
        float minY = (float) box.field_1322;
        float minZ = (float) box.field_1321;
        float maxX = (float) box.field_1320;
        float maxY = (float) box.field_1325;
        float maxZ = (float) box.field_1324;

        quad(matrix, vertices, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, r, g, b, a);
        quad(matrix, vertices, maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, r, g, b, a);
        quad(matrix, vertices, minX, minY, maxZ, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, r, g, b, a);
        quad(matrix, vertices, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, r, g, b, a);
        quad(matrix, vertices, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, r, g, b, a);
        quad(matrix, vertices, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, minX, minY, minZ, r, g, b, a);
    }

    /**
     * Each corner is transformed by the matrix and given the same colour, so a face is drawn in
     * one flat colour.
     */
    private static void quad(Matrix4f matrix, class_4588 vertices, float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4, float r, float g, float b, float a) {
        vertices.method_22918(matrix, x1, y1, z1).method_22915(r, g, b, a).method_1344();
        vertices.method_22918(matrix, x2, y2, z2).method_22915(r, g, b, a).method_1344();
        vertices.method_22918(matrix, x3, y3, z3).method_22915(r, g, b, a).method_1344();
        vertices.method_22918(matrix, x4, y4, z4).method_22915(r, g, b, a).method_1344();
    }

    /**
     * Returns null when no editable emitter is under the view ray.
     */
    public static ChimneySmokeEmitters.Emitter pickEditableEmitter() {
        PickHit hit = pickEditableEmitterHit();
        return hit == null ? null : hit.emitter();
    }

    /**
     * Long.MIN_VALUE means nothing is hovered, so an emitter with that id would read as not
     * hovered.
     */
    public static long hoveredEditableEmitterId() {
        PickHit hit = pickEditableEmitterHit();
        return hit == null ? Long.MIN_VALUE : hit.emitter().id();
    }

    public static boolean hasHoveredEditableEmitter() {
        return hoveredEditableEmitterId() != Long.MIN_VALUE;
    }

    private static PickHit pickEditableEmitterHit() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return null;
        if (!ServerBuilderClientNetworking.canBuild()) return null;
        // The ray starts at the player's eye at partial tick 1.0. The direction is normalised so
        // that dot products in pickHit give distances along the ray.
        class_243 origin = client.field_1724.method_5836(1.0f);
        class_243 direction = client.field_1724.method_5828(1.0f).method_1029();
        class_243 end = origin.method_1019(direction.method_1021(PICK_RANGE));
        String dimension = MathiasFabricClient.currentDimensionKey();
        return ChimneySmokeEmitters.all().stream()
            .filter(emitter -> !emitter.transientPreview())
            .filter(emitter -> dimension.equals(emitter.dimension()))
            .filter(SmokeEmitterEditOverlay::canEditEmitter)
            .map(emitter -> pickHit(emitter, origin, direction, end))
            .filter(hit -> hit != null)
            .min(Comparator.comparingDouble(PickHit::sortDistance))
            .orElse(null);
    }

    /**
     * Admins pass before the build check. Everyone else needs build permission and either a
     * publicly editable emitter or their UUID string in the editors list.
     */
    public static boolean canEditEmitter(ChimneySmokeEmitters.Emitter emitter) {
        class_310 client = class_310.method_1551();
        if (emitter == null || client.field_1724 == null) return false;
        if (ServerBuilderClientNetworking.isAdmin()) return true;
        if (!ServerBuilderClientNetworking.canBuild()) return false;
        String uuid = client.field_1724.method_5667().toString();
        if (emitter.publicEditable()) return true;
        for (String editor : emitter.editors()) {
            if (uuid.equals(editor)) return true;
        }
        return false;
    }

    /**
     * For example, a centre 100 blocks along the ray gets a pick radius of 0.52 + 100 × 0.0035 =
     * 0.87. A 0.5 miss (0.25 squared) is within 0.7569 and sorts at 100 + 0.25 × 0.15 = 100.0375,
     * so a closer miss slightly outranks an equal-depth one.
     */
    private static PickHit pickHit(ChimneySmokeEmitters.Emitter emitter, class_243 origin, class_243 direction, class_243 end) {
        class_243 center = markerCenter(emitter);
        double alongRay = center.method_1020(origin).method_1026(direction);
        // A centre behind the player or past PICK_RANGE is rejected outright, and the box fallback
        // is not tried.
        if (alongRay < 0.0 || alongRay > PICK_RANGE) return null;

        class_243 closest = origin.method_1019(direction.method_1021(alongRay));
        double threshold = pickRadius(alongRay);
        double missDistanceSq = closest.method_1025(center);
        if (missDistanceSq <= threshold * threshold) {
            return new PickHit(emitter, alongRay + (missDistanceSq * 0.15));
        }

        // For the fallback, the sort distance is the distance from the origin to the point where
        // the ray meets the enlarged box, so it measures to the box surface rather than the
        // centre.
        class_238 pickBox = markerPickBox(emitter, alongRay);
        Optional<class_243> hit = pickBox.method_992(origin, end);
        return hit
            .map(pos -> new PickHit(emitter, pos.method_1022(origin)))
            .orElse(null);
    }

    /**
     * The size is chosen from the distance to the camera, though both size functions currently
     * return constants.
     */
    private static class_238 markerRenderBox(ChimneySmokeEmitters.Emitter emitter, class_243 camera) {
        double distance = markerCenter(emitter).method_1022(camera);
        return markerBox(emitter, renderHalfSize(distance), renderHeight(distance));
    }

    private static class_238 markerPickBox(ChimneySmokeEmitters.Emitter emitter, double distance) {
        // The pick box is always at least as wide as the pick radius and at least 1.19 tall,
        // against 0.84 for the drawn box, so it is easier to hit than it looks.
        double half = Math.max(renderHalfSize(distance), pickRadius(distance));
        double height = Math.max(renderHeight(distance), 1.19);
        return markerBox(emitter, half, height);
    }

    private static class_238 markerBox(ChimneySmokeEmitters.Emitter emitter, double halfSize, double height) {
        // The box is centred on the emitter horizontally, and its floor is lifted 0.02 above the
        // emitter's y.
        return new class_238(
            emitter.x() - halfSize,
            emitter.y() + 0.02,
            emitter.z() - halfSize,
            emitter.x() + halfSize,
            emitter.y() + height,
            emitter.z() + halfSize
        );
    }

    private static class_243 markerCenter(ChimneySmokeEmitters.Emitter emitter) {
        // The centre sits halfway up the drawn box, at y + 0.42.
        return new class_243(emitter.x(), emitter.y() + (BASE_HEIGHT * 0.5), emitter.z());
    }

    private static double renderHalfSize(double distance) {
        return BASE_HALF_SIZE;
    }

    private static double renderHeight(double distance) {
        return BASE_HEIGHT;
    }

    private static double pickRadius(double distance) {
        // The radius grows 0.0035 per block from 0.52 and reaches the 1.25 cap at about 208.6
        // blocks, inside PICK_RANGE.
        return clamp(0.52 + (distance * 0.0035), 0.52, 1.25);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * sortDistance is only used to order candidate hits; the smallest wins.
     */
    private record PickHit(ChimneySmokeEmitters.Emitter emitter, double sortDistance) {}
}
