/*
 * Keeps the client-side builder state for placing, editing and deleting smoke emitters: a current
 * mode, a selected emitter id, an optional brush (a renderer mode plus two copied profiles) and a
 * status line shown on the HUD. Right clicks go through handleRightClick, which checks
 * ServerBuilderClientNetworking.canBuild() before it dispatches to placement, selection or
 * deletion. Placement and deletion are sent as requests to the server. Applying the brush and
 * moving an emitter change the selected emitter locally and then call
 * ChimneySmokeEmitters.markChanged. All state is static, and most actions overwrite status with
 * their outcome.
 */
package com.example.mathiasfabric.client;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;

public final class ChimneySmokeBuilder {
    /**
     * The order of the constants sets the cycle used by next(), and each label is the text shown
     * on the HUD mode line.
     */
    public enum Mode {
        OFF("Off"),
        PLACE("Placement"),
        EDIT("Editing"),
        DELETE("Delete");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }

        /**
         * Wraps around, so DELETE.next() gives OFF and cycleMode from DELETE turns builder mode
         * off.
         */
        public Mode next() {
            return switch (this) {
                case OFF -> PLACE;
                case PLACE -> EDIT;
                case EDIT -> DELETE;
                case DELETE -> OFF;
            };
        }
    }

    private static Mode mode = Mode.OFF;
    /**
     * A value of -1 means nothing is selected. Because an id is stored instead of the emitter,
     * selectedEmitter() looks it up through byId on every call.
     */
    private static long selectedEmitterId = -1L;
    /**
     * A null value means the placement mode follows ChimneySmokeSettings.rendererMode.
     * useSelectedAsBrush sets this field and both profiles, and useDefaultsAsBrush clears all
     * three.
     */
    private static ChimneySmokeSettings.RendererMode brushRendererMode = null;
    private static ChimneySmokeEmitters.SmokeProfile brushRayProfile = null;
    private static ChimneySmokeEmitters.SmokeProfile brushFlipProfile = null;
    private static String status = "Builder mode is off.";

    private ChimneySmokeBuilder() {
    }

    public static boolean enabled() {
        return mode != Mode.OFF;
    }

    public static Mode mode() {
        return mode;
    }

    public static String modeLabel() {
        return mode.label();
    }

    /**
     * A null newMode counts as OFF. If a world (field_1687) is loaded and canBuild() is false, any
     * mode other than OFF is refused: the mode is forced to OFF and the access message is shown.
     * With no world loaded, the check is skipped and the mode is accepted. Every target except
     * EDIT, null included, clears the live-edit smoke state first.
     */
    public static void setMode(Mode newMode) {
        class_310 client = class_310.method_1551();
        if (newMode != null && newMode != Mode.OFF && client.field_1687 != null && !ServerBuilderClientNetworking.canBuild()) {
            BuilderLiveEditState.clearSmoke();
            mode = Mode.OFF;
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return;
        }
        if (newMode != Mode.EDIT) {
            BuilderLiveEditState.clearSmoke();
        }
        // This is where null becomes OFF, after the access check has let it through.
        mode = newMode == null ? Mode.OFF : newMode;
        status = switch (mode) {
            case OFF -> "Builder mode disabled.";
            case PLACE -> "Placement mode: ghost preview visible. Right click to place.";
            case EDIT -> "Editing mode: right click an emitter to select/edit it.";
            case DELETE -> "Delete mode: right click near an emitter to remove it.";
        };
    }

    public static void cycleMode() {
        setMode(mode.next());
    }

    public static String status() {
        return status;
    }

    public static ChimneySmokeEmitters.Emitter selectedEmitter() {
        return selectedEmitterId < 0L ? null : ChimneySmokeEmitters.byId(selectedEmitterId);
    }

    public static long selectedEmitterId() {
        return selectedEmitterId;
    }

    /**
     * Leaving the selection empty makes edits apply to defaults for future emitters, which is what
     * the status reports.
     */
    public static void clearSelection() {
        selectedEmitterId = -1L;
        status = "Editing defaults for future emitters.";
    }

    public static void select(ChimneySmokeEmitters.Emitter emitter) {
        selectedEmitterId = emitter == null ? -1L : emitter.id();
        status = emitter == null
                ? "No emitter selected."
                : "Selected " + ChimneySmokeEmitters.displayName(emitter) + ".";
    }

    /**
     * For a block hit of type field_1332, the result is the centre of the block's top face. For
     * example, a block at (10, 64, -3) gives (10.5, 65.0, -2.5). Otherwise the result is the
     * player's position plus three times its method_5828 vector, raised by one. With no player, it
     * falls back to field_1353.
     */
    public static class_243 targetPosition() {
        class_310 client = class_310.method_1551();
        class_239 hit = client.field_1765;
        if (hit instanceof class_3965 blockHit && hit.method_17783() == class_239.class_240.field_1332) {
            class_2338 pos = blockHit.method_17777();
            return new class_243(pos.method_10263() + 0.5D, pos.method_10264() + 1.0D, pos.method_10260() + 0.5D);
        }
        if (client.field_1724 != null) {
            class_243 ahead = client.field_1724.method_19538().method_1019(client.field_1724.method_5828(1.0F).method_1021(3.0D));
            return new class_243(ahead.field_1352, ahead.field_1351 + 1.0D, ahead.field_1350);
        }
        return class_243.field_1353;
    }

    /**
     * Settings are loaded before the field is read, so the fallback is not read too early. A
     * non-null brush mode always takes priority.
     */
    public static ChimneySmokeSettings.RendererMode placementRendererMode() {
        ChimneySmokeSettings.ensureLoaded();
        return brushRendererMode != null ? brushRendererMode : ChimneySmokeSettings.rendererMode;
    }

    public static ChimneySmokeEmitters.SmokeProfile placementProfile() {
        return placementProfileFor(placementRendererMode());
    }

    /**
     * Both brush profiles must be set. If either is null, the defaults for rendererMode are
     * returned. The brush profiles are handed out as copies, so callers can change the result
     * without altering the brush.
     */
    public static ChimneySmokeEmitters.SmokeProfile placementProfileFor(ChimneySmokeSettings.RendererMode rendererMode) {
        if (brushRayProfile == null || brushFlipProfile == null) {
            return ChimneySmokeSettings.defaultProfileFor(rendererMode);
        }
        return ChimneySmokeSettings.isFlipbookRenderer(rendererMode)
                ? brushFlipProfile.copy()
                : brushRayProfile.copy();
    }

    /**
     * Toggles between RAYMARCH and TEXTURE, and any other current mode goes to RAYMARCH. A custom
     * brush changes only its own mode. Otherwise the global default renderer mode is changed.
     */
    public static void cyclePlacementRendererMode() {
        ChimneySmokeSettings.RendererMode next = placementRendererMode() == ChimneySmokeSettings.RendererMode.RAYMARCH
                ? ChimneySmokeSettings.RendererMode.TEXTURE
                : ChimneySmokeSettings.RendererMode.RAYMARCH;
        if (brushIsCustom()) {
            brushRendererMode = next;
            status = "Brush mode is now " + ChimneySmokeSettings.labelFor(next) + ".";
            return;
        }
        ChimneySmokeSettings.setRendererMode(next);
        status = "Default emitter mode is now " + ChimneySmokeSettings.labelFor(next) + ".";
    }

    /**
     * Returns null outside PLACE mode or when there is no world or player. Both profiles are
     * passed so the preview can be built for either renderer.
     */
    public static ChimneySmokeEmitters.Emitter previewEmitter() {
        if (mode != Mode.PLACE) {
            return null;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            return null;
        }
        return ChimneySmokeEmitters.preview(
                targetPosition(),
                placementRendererMode(),
                placementProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH),
                placementProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE)
        );
    }

    /**
     * The return value says whether the click was consumed. It is false only when the mode is OFF
     * or there is no player or world. A denied build still returns true, so the click is swallowed
     * and the access message is shown.
     */
    public static boolean handleRightClick() {
        if (mode == Mode.OFF) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return true;
        }
        return switch (mode) {
            case OFF -> false;
            case PLACE -> placeAtPreview();
            case EDIT -> selectForEditing();
            case DELETE -> deleteNearest();
        };
    }

    /**
     * Only sends the request with the current target and brush or default profiles, and creates no
     * emitter locally. The status records that the request was sent.
     */
    private static boolean placeAtPreview() {
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return true;
        }
        ServerBuilderClientNetworking.requestPlaceSmoke(
                targetPosition(),
                placementRendererMode(),
                placementProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH),
                placementProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE)
        );
        status = "Sent smoke placement request to server.";
        return true;
    }

    /**
     * Looks for an emitter in three steps: the overlay's pick, then the nearest emitter within 3.0
     * of the target, then the nearest within 5.0 of the player. Permission is checked after the
     * lookup. On success, opening the live editor screen is scheduled through client.execute.
     */
    private static boolean selectForEditing() {
        class_310 client = class_310.method_1551();
        ChimneySmokeEmitters.Emitter nearest = SmokeEmitterEditOverlay.pickEditableEmitter();
        if (nearest == null) {
            class_243 target = targetPosition();
            nearest = ChimneySmokeEmitters.nearest(target, 3.0D);
        }
        if (nearest == null && client.field_1724 != null) {
            nearest = ChimneySmokeEmitters.nearest(client.field_1724.method_19538(), 5.0D);
        }
        if (nearest == null || !SmokeEmitterEditOverlay.canEditEmitter(nearest)) {
            status = "Aim at an editable emitter marker to select it.";
            return true;
        }
        select(nearest);
        client.execute(() -> client.method_1507(new ChimneySmokeLiveEditorScreen()));
        return true;
    }

    /**
     * Uses the same three-step lookup as selectForEditing, with separate messages for finding
     * nothing and for an emitter that cannot be edited. It rechecks canBuild() before sending the
     * delete request by id.
     */
    private static boolean deleteNearest() {
        class_310 client = class_310.method_1551();
        ChimneySmokeEmitters.Emitter nearest = SmokeEmitterEditOverlay.pickEditableEmitter();
        if (nearest == null) {
            class_243 target = targetPosition();
            nearest = ChimneySmokeEmitters.nearest(target, 3.0D);
        }
        if (nearest == null && client.field_1724 != null) {
            nearest = ChimneySmokeEmitters.nearest(client.field_1724.method_19538(), 5.0D);
        }
        if (nearest == null) {
            status = "Aim at a red emitter marker to remove it.";
            return true;
        }
        if (!SmokeEmitterEditOverlay.canEditEmitter(nearest)) {
            status = "You are not allowed to delete this smoke emitter.";
            return true;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return true;
        }
        ServerBuilderClientNetworking.requestDeleteSmoke(nearest.id());
        status = "Sent delete request for " + ChimneySmokeEmitters.displayName(nearest) + ".";
        return true;
    }

    /**
     * Searches only within 5.0 of the target and does no permission check. If nothing is found,
     * select(null) clears the selection.
     */
    public static void selectNearestToTarget() {
        ChimneySmokeEmitters.Emitter nearest = ChimneySmokeEmitters.nearest(targetPosition(), 5.0D);
        select(nearest);
    }

    /**
     * The name is read before the request so the status can still show it. The selection is
     * cleared only once the request is sent, and each earlier failure returns false with the
     * selection kept.
     */
    public static boolean deleteSelected() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "No selected emitter to delete.";
            return false;
        }
        String name = ChimneySmokeEmitters.displayName(selected);
        if (!SmokeEmitterEditOverlay.canEditEmitter(selected)) {
            status = "You are not allowed to delete this smoke emitter.";
            return false;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return false;
        }
        ServerBuilderClientNetworking.requestDeleteSmoke(selected.id());
        status = "Sent delete request for " + name + ".";
        selectedEmitterId = -1L;
        return true;
    }

    /**
     * Copies both profiles, so later edits to the emitter do not change the brush.
     */
    public static void useSelectedAsBrush() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        brushRendererMode = selected.rendererMode();
        brushRayProfile = selected.rayProfile().copy();
        brushFlipProfile = selected.flipProfile().copy();
        status = "Copied " + ChimneySmokeEmitters.displayName(selected) + " settings to the brush.";
    }

    public static void useDefaultsAsBrush() {
        brushRendererMode = null;
        brushRayProfile = null;
        brushFlipProfile = null;
        status = "Brush now follows current defaults.";
    }

    /**
     * Writes into the emitter's existing profile objects with copyFrom, then marks the emitters
     * changed. With no custom brush, this applies the current defaults.
     */
    public static void applyBrushToSelected() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return;
        }
        selected.setRendererMode(placementRendererMode());
        selected.rayProfile().copyFrom(placementProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH));
        selected.flipProfile().copyFrom(placementProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE));
        ChimneySmokeEmitters.markChanged();
        status = "Applied brush settings to " + ChimneySmokeEmitters.displayName(selected) + ".";
    }

    /**
     * Has no canBuild() check, since only the local defaults are changed. The emitter's renderer
     * mode goes into the defaults along with its profiles.
     */
    public static void copySelectedToDefaults() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        ChimneySmokeSettings.setDefaultProfiles(
                selected.rayProfile(),
                selected.flipProfile(),
                selected.rendererMode()
        );
        status = "Copied " + ChimneySmokeEmitters.displayName(selected) + " settings to defaults.";
    }

    /**
     * Moves the selected emitter to targetPosition() locally and marks the emitters changed, after
     * the same access check as applyBrushToSelected.
     */
    public static void moveSelectedToTarget() {
        ChimneySmokeEmitters.Emitter selected = selectedEmitter();
        if (selected == null) {
            status = "Select an emitter first.";
            return;
        }
        if (!ServerBuilderClientNetworking.canBuild()) {
            status = ServerBuilderClientNetworking.builderAccessMessage();
            ServerBuilderClientNetworking.showBuilderAccessMessage();
            return;
        }
        selected.setPos(targetPosition());
        ChimneySmokeEmitters.markChanged();
        status = "Moved " + ChimneySmokeEmitters.displayName(selected) + " to target position.";
    }

    /**
     * Both profiles are needed, so a brush renderer mode on its own does not make the brush
     * custom.
     */
    public static boolean brushIsCustom() {
        return brushRayProfile != null && brushFlipProfile != null;
    }

    /**
     * Draws nothing when the mode is OFF, when field_1690.field_1842 is set, or while the live
     * editor screen is open. Otherwise it draws four lines at x=8, starting at y=30 and 10 apart:
     * the mode with an access tag, a hint, the selection and brush, and the status.
     */
    public static void renderHud(class_332 context) {
        class_310 client = class_310.method_1551();
        if (mode == Mode.OFF || client.field_1690.field_1842 || client.field_1755 instanceof ChimneySmokeLiveEditorScreen) {
            return;
        }
        int x = 8;
        int y = 30;
        // The tag is [builder] if building is allowed, otherwise [render only] if the server is
        // available, otherwise [inactive].
        String access = ServerBuilderClientNetworking.canBuild()
                ? " [builder]"
                : ServerBuilderClientNetworking.serverAvailable() ? " [render only]" : " [inactive]";
        context.method_27535(client.field_1772,
                class_2561.method_43470("Sintel: " + mode.label() + access + (BuilderLiveEditState.smokeFreeCamera() ? " (free camera)" : "")), x, y, 0xE6D8FF);
        y += 10;
        String selected = selectedEmitter() == null ? "none" : ChimneySmokeEmitters.displayName(selectedEmitter());
        String hint = switch (mode) {
            case OFF -> "";
            case PLACE -> "Right click: place ghost preview";
            // In free camera, a right click in EDIT returns to the sliders, so the hint changes to
            // match.
            case EDIT -> BuilderLiveEditState.smokeFreeCamera()
                    ? "Right click: return to sliders"
                    : "Right click: select nearest emitter and open settings";
            case DELETE -> "Right click: delete nearest emitter";
        };
        context.method_27535(client.field_1772, class_2561.method_43470(hint), x, y, 0xFFFFFF);
        y += 10;
        String brushText = brushIsCustom()
                ? "copied emitter settings (" + ChimneySmokeSettings.labelFor(placementRendererMode()) + ")"
                : "defaults (" + ChimneySmokeSettings.labelFor(placementRendererMode()) + ")";
        context.method_27535(client.field_1772, class_2561.method_43470("Selected: " + selected + "   Brush: " + brushText), x, y,
                0xCFCFCF);
        y += 10;
        context.method_27535(client.field_1772, class_2561.method_43470(status), x, y, 0xB8FFB8);
    }
}
