/*
 * Builds and draws the smoke settings menu as a fixed 600x370 panel, scaled down uniformly to fit
 * the window. Its widgets are thrown away and rebuilt whenever state changes. rebuild() picks one
 * page from three page flags and the server permission state: help, horizon tuning, ray settings,
 * waiting for permissions, rendering only, or the full builder page. Each widget handler writes to
 * ChimneySmokeSettings or ChimneySmokeBuilder and then calls rebuild(), so labels show the new
 * values. Drawing and mouse input share the geometry from layout(): outside help, drawing happens
 * under a translate-and-scale transform, and mouse coordinates are mapped back into the same
 * virtual space. Paired helper methods convert stored setting values to 0..1 slider positions and
 * back, snapping to fixed steps.
 */
package com.example.mathiasfabric.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Holds the parent screen and three page flags. helpOpen is checked before the others, and
 * horizonOpen only has an effect while adaptiveOpen is also set. All widgets live in the base
 * screen's child list, which rebuild() clears and refills.
 */
public final class ChimneySmokeScreen extends class_437 {
    /**
     * Colors are ARGB ints: the top byte is alpha, so PANEL_BG is nearly opaque and the card
     * colors are translucent over it.
     */
    private static final int PANEL_BG = 0xE6060609;
    private static final int CARD_BG = 0x99020408;
    private static final int CARD_BORDER = 0x665F5F5F;
    private static final int ACCENT = 0xFFFFD6A0;
    private static final int SOFT_BLUE = 0xFFB9CAFF;

    // Keep the layout big enough for text, then let uniformUiScale shrink the
    // whole menu only when the actual GUI scale/window is too small to fit it.
    private static final int VIRTUAL_W = 600;
    private static final int VIRTUAL_H = 370;
    /**
     * Upper bound on the panel's size in physical window pixels. uniformUiScale divides these by
     * the virtual size times the GUI scale, so at GUI scale 3 the width cap is 1320 / (600 * 3) ≈
     * 0.733.
     */
    private static final int TARGET_PHYSICAL_W = 1320;
    private static final int TARGET_PHYSICAL_H = 820;

    /**
     * Render-limit slider positions at or above this value mean no limit, stored as 0.
     * renderLimitSliderValue maps a stored 0 back to the far right end, 1.0.
     */
    private static final double SLIDER_NO_LIMIT_AT = 0.985D;
    /**
     * The range slider spans 16 m to 2048 m linearly. Adaptive band sliders span 0 to 150 m, and
     * horizon blend sliders span 0 to 256 m.
     */
    private static final double SMOKE_RANGE_MIN = 16.0D;
    private static final double RANGE_MAX = 2048.0D;
    private static final double ADAPTIVE_DISTANCE_MAX = 150.0D;
    private static final double HORIZON_BLEND_DISTANCE_MAX = 256.0D;

    /**
     * Screen reopened when this menu is closed from its main page.
     */
    private final class_437 parent;
    private boolean helpOpen = false;
    private boolean adaptiveOpen = false;
    private boolean horizonOpen = false;
    /**
     * Pixel offset of the help text. It is kept between 0 and the content height minus the visible
     * area, and is reset to 0 whenever help is opened or left.
     */
    private int helpScroll = 0;

    /**
     * The title text passed to the base class is drawn centered at the top of the panel in the
     * main render path.
     */
    public ChimneySmokeScreen(class_437 parent) {
        super(class_2561.method_43470("Sintel"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Refresh from the server every time the menu opens. Until the server
        // replies, the UI shows only a Done button.
        ServerBuilderClientNetworking.preparePermissionRefreshForUi();
        // rebuild() checks uiPermissionRefreshPending() right after the call above, so this order
        // decides which page appears first.
        rebuild();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Rebuilds only when the main page is showing. The help, ray and horizon pages create the same
     * widgets whatever the permissions are, so they are left untouched.
     */
    void onServerPermissionsChanged() {
        if (!helpOpen && !adaptiveOpen && !horizonOpen) {
            rebuild();
        }
    }

    /**
     * Clears every widget and adds the set for the current page, returning as soon as one page is
     * built. Pages are tested in this order: help, horizon tuning, ray settings, waiting for
     * permissions, rendering only, full builder. Every handler that changes a setting or flag
     * calls rebuild() afterwards, because button text is fixed when a widget is created.
     */
    private void rebuild() {
        method_37067();
        // Settings are read below to seed labels and slider positions, so they must be loaded
        // first.
        ChimneySmokeSettings.ensureLoaded();

        if (helpOpen) {
            // The help page places its Back button in raw screen coordinates rather than Layout
            // space, because help is drawn and clicked without the scale transform.
            method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                helpOpen = false;
                helpScroll = 0;
                rebuild();
            }).method_46434(this.field_22789 / 2 - 50, this.field_22790 - 30, 100, 20).method_46431());
            return;
        }

        // Every widget below uses virtual 600x370 coordinates from this Layout. The render method
        // applies the matching transform, and the mouse handlers map input back into it.
        Layout l = layout();

        if (adaptiveOpen) {
            if (horizonOpen) {
                // Horizon page: three sliders stacked 24 units apart from 72 below the panel top,
                // then reset and Back. Each label lambda converts the raw position itself, so the
                // text shows the snapped value that will be stored.
                method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 72, l.adaptiveW, 20,
                        horizonBlendSliderValue(ChimneySmokeSettings.horizonBlendStart),
                        value -> ChimneySmokeSettings.setHorizonBlendStart(horizonBlendDistanceFromSlider(value)),
                        value -> class_2561.method_43470("Horizon start: " + horizonBlendDistanceLabel(horizonBlendDistanceFromSlider(value)))));

                method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 96, l.adaptiveW, 20,
                        horizonBlendSliderValue(ChimneySmokeSettings.horizonBlendEnd),
                        value -> ChimneySmokeSettings.setHorizonBlendEnd(horizonBlendDistanceFromSlider(value)),
                        value -> class_2561.method_43470("Horizon end: " + horizonBlendDistanceLabel(horizonBlendDistanceFromSlider(value)))));

                method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 120, l.adaptiveW, 20,
                        skyHoleFillSliderValue(ChimneySmokeSettings.skyHoleFillStrength),
                        value -> ChimneySmokeSettings.setSkyHoleFillStrength(skyHoleFillStrengthFromSlider(value)),
                        value -> class_2561.method_43470("Leaf sky fill: " + skyHoleFillLabel(skyHoleFillStrengthFromSlider(value)))));

                // Resetting changes the stored values under the live sliders, so the page is
                // rebuilt to place them at the new positions.
                method_37063(class_4185.method_46430(class_2561.method_43470("Reset shader defaults"), button -> {
                    ChimneySmokeSettings.resetHorizonBlendDefaults();
                    rebuild();
                }).method_46434(l.adaptiveX, l.adaptiveY + 150, l.adaptiveW, 20).method_46431());

                // Back clears only horizonOpen and leaves adaptiveOpen set, so it returns to the
                // ray settings page rather than the main page.
                method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                    horizonOpen = false;
                    rebuild();
                }).method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
                return;
            }

            // Two controls share the first row. With adaptiveW 516 and gap 8, each is (516 - 8) /
            // 2 = 254 wide, and the second starts at 42 + 254 + 8 = 304.
            int halfRayControlW = (l.adaptiveW - l.gap) / 2;
            int halfRayControlX2 = l.adaptiveX + halfRayControlW + l.gap;
            // The label is read once here, so flipping the setting needs the rebuild to show VOL
            // or FLAT.
            method_37063(class_4185.method_46430(class_2561.method_43470(lightingLabel()), button -> {
                ChimneySmokeSettings.setVolumetricLighting(!ChimneySmokeSettings.volumetricLighting);
                rebuild();
            }).method_46434(l.adaptiveX, l.adaptiveY + 56, halfRayControlW, 20).method_46431());

            method_37063(new BuilderSlider(halfRayControlX2, l.adaptiveY + 56, halfRayControlW, 20,
                    rayStepsSliderValue(),
                    value -> ChimneySmokeSettings.setMaxRaySteps(rayStepsFromSlider(value)),
                    value -> class_2561.method_43470("Steps: " + rayStepsLabelFromSlider(value))));

            // The four band distance sliders use the same 0..150 m mapping. They differ only in
            // which setting they read and write, and they sit 24 units apart.
            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 80, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveSixteenthDistance),
                    value -> ChimneySmokeSettings.setAdaptiveSixteenthDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/16 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));

            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 104, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveEighthDistance),
                    value -> ChimneySmokeSettings.setAdaptiveEighthDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/8 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));

            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 128, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveQuarterDistance),
                    value -> ChimneySmokeSettings.setAdaptiveQuarterDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/4 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));

            method_37063(new BuilderSlider(l.adaptiveX, l.adaptiveY + 152, l.adaptiveW, 20,
                    adaptiveDistanceSliderValue(ChimneySmokeSettings.adaptiveHalfDistance),
                    value -> ChimneySmokeSettings.setAdaptiveHalfDistance(adaptiveDistanceFromSlider(value)),
                    value -> class_2561.method_43470("1/2 <= " + adaptiveDistanceLabel(adaptiveDistanceFromSlider(value)))));

            // The bottom row splits the width into four buttons with three gaps: (516 - 24) / 4 =
            // 123 wide, at x = 42, 173, 304 and 435. The last one ends at 558, the right edge of
            // the 516-wide area.
            int fourthButtonW = (l.adaptiveW - l.gap * 3) / 4;
            int fourthButtonX2 = l.adaptiveX + fourthButtonW + l.gap;
            int fourthButtonX3 = fourthButtonX2 + fourthButtonW + l.gap;
            int fourthButtonX4 = fourthButtonX3 + fourthButtonW + l.gap;

            method_37063(class_4185.method_46430(class_2561.method_43470("Horizon Fix"), button -> {
                horizonOpen = true;
                rebuild();
            }).method_46434(l.adaptiveX, l.adaptiveY + 196, fourthButtonW, 20).method_46431());

            method_37063(class_4185.method_46430(class_2561.method_43470(qualityLabel()), button -> {
                // Advances to the next resolution mode in declaration order; the modulo wraps from
                // the last mode back to the first.
                ChimneySmokeSettings.ResolutionMode[] values = ChimneySmokeSettings.ResolutionMode.values();
                ChimneySmokeSettings.setResolutionMode(values[(ChimneySmokeSettings.resolutionMode.ordinal() + 1) % values.length]);
                rebuild();
            }).method_46434(fourthButtonX2, l.adaptiveY + 196, fourthButtonW, 20).method_46431());

            method_37063(class_4185.method_46430(class_2561.method_43470(debugResolutionLabel()), button -> {
                ChimneySmokeSettings.setAdaptiveDebugColors(!ChimneySmokeSettings.adaptiveDebugColors);
                rebuild();
            }).method_46434(fourthButtonX3, l.adaptiveY + 196, fourthButtonW, 20).method_46431());

            method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> {
                ChimneySmokeSettings.resetAdaptiveDefaults();
                rebuild();
            }).method_46434(fourthButtonX4, l.adaptiveY + 196, fourthButtonW, 20).method_46431());

            // Back from ray settings clears both flags, so the next rebuild lands on the main
            // page.
            method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                adaptiveOpen = false;
                horizonOpen = false;
                rebuild();
            }).method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
            return;
        }

        if (ServerBuilderClientNetworking.uiPermissionRefreshPending()) {
            // Do not let the player queue clicks before the server has
            // confirmed builder access.
            method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                    .method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
            return;
        }

        // Rendering-only page: the smoke toggle, render limit, range and Ray Settings controls,
        // with no builder actions. They start higher, at toolsY + 6 from renderingControlsY,
        // because there is no builder section above them.
        if (!canUseBuilderControls()) {
            int renderY = renderingControlsY(l);

            method_37063(class_4185.method_46430(class_2561.method_43470(toggleLabel()), button -> {
                ChimneySmokeSettings.setEnabled(!ChimneySmokeSettings.enabled);
                rebuild();
            }).method_46434(l.leftX, renderY, l.sliderW, 20).method_46431());

            method_37063(new BuilderSlider(l.leftX, renderY + 26, l.sliderW, 20,
                    renderLimitSliderValue(),
                    value -> ChimneySmokeSettings.setMaxEmitters(smokeRenderLimitFromSlider(value)),
                    value -> class_2561.method_43470("Render: " + renderLimitLabelFromSlider(value))));

            method_37063(new BuilderSlider(l.leftX, renderY + 52, l.sliderW, 20,
                    rangeSliderValue(),
                    value -> ChimneySmokeSettings.setMaxDistance(rangeFromSlider(value)),
                    value -> class_2561.method_43470("Range: " + Math.round(rangeFromSlider(value)) + "m")));

            // This only sets adaptiveOpen; the page switch happens in the rebuild that follows.
            method_37063(class_4185.method_46430(class_2561.method_43470("Ray Settings"), button -> {
                adaptiveOpen = true;
                rebuild();
            }).method_46434(l.leftX, renderY + 78, l.sliderW, 20).method_46431());

            // Opening help resets the scroll so the text starts at the top.
            method_37063(class_4185.method_46430(class_2561.method_43470("Help / Info"), button -> {
                helpOpen = true;
                helpScroll = 0;
                rebuild();
            }).method_46434(l.listsX, l.bottomY, l.doneW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                    .method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
            return;
        }

        // Builder page: two builder buttons at toolsY, the same four rendering controls 78 units
        // lower, and a two-column grid of three rows of action buttons in the right card.
        int builderY = builderControlsY(l);
        int renderY = renderingControlsY(l);

        method_37063(class_4185.method_46430(class_2561.method_43470("Mode: " + ChimneySmokeBuilder.modeLabel()), button -> {
            ChimneySmokeBuilder.cycleMode();
            rebuild();
        }).method_46434(l.leftX, builderY, l.sliderW, 20).method_46431());

        // Cycles the renderer mode used for newly placed emitters; placementModeLabel reads it
        // back for the button text.
        method_37063(class_4185.method_46430(class_2561.method_43470(placementModeLabel()), button -> {
            ChimneySmokeBuilder.cyclePlacementRendererMode();
            rebuild();
        }).method_46434(l.leftX, builderY + 26, l.sliderW, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470(toggleLabel()), button -> {
            ChimneySmokeSettings.setEnabled(!ChimneySmokeSettings.enabled);
            rebuild();
        }).method_46434(l.leftX, renderY, l.sliderW, 20).method_46431());

        method_37063(new BuilderSlider(l.leftX, renderY + 26, l.sliderW, 20,
                renderLimitSliderValue(),
                value -> ChimneySmokeSettings.setMaxEmitters(smokeRenderLimitFromSlider(value)),
                value -> class_2561.method_43470("Render: " + renderLimitLabelFromSlider(value))));

        method_37063(new BuilderSlider(l.leftX, renderY + 52, l.sliderW, 20,
                rangeSliderValue(),
                value -> ChimneySmokeSettings.setMaxDistance(rangeFromSlider(value)),
                value -> class_2561.method_43470("Range: " + Math.round(rangeFromSlider(value)) + "m")));

        method_37063(class_4185.method_46430(class_2561.method_43470("Ray Settings"), button -> {
            adaptiveOpen = true;
            rebuild();
        }).method_46434(l.leftX, renderY + 78, l.sliderW, 20).method_46431());

        // These three actions work on whichever emitter ChimneySmokeBuilder currently has
        // selected.
        method_37063(class_4185.method_46430(class_2561.method_43470("Copy selected"), button -> {
            ChimneySmokeBuilder.useSelectedAsBrush();
            rebuild();
        }).method_46434(l.rightX, l.actionsY, l.actionW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Apply template"), button -> {
            ChimneySmokeBuilder.applyBrushToSelected();
            rebuild();
        }).method_46434(l.rightX, l.actionsY + 26, l.actionW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Delete selected"), button -> {
            ChimneySmokeBuilder.deleteSelected();
            rebuild();
        }).method_46434(l.rightX, l.actionsY + 52, l.actionW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Configuration"), button -> class_310.method_1551().method_1507(new BuilderPermissionScreen(this)))
                .method_46434(l.rightX + l.actionW + l.gap, l.actionsY, l.actionW, 20).method_46431());
        // Resets the selected emitter's profile if there is one, otherwise the global defaults;
        // see resetTuningValues.
        method_37063(class_4185.method_46430(class_2561.method_43470("Reset tuning"), button -> {
            resetTuningValues();
            rebuild();
        }).method_46434(l.rightX + l.actionW + l.gap, l.actionsY + 26, l.actionW, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Help / Info"), button -> {
            helpOpen = true;
            helpScroll = 0;
            rebuild();
        }).method_46434(l.rightX + l.actionW + l.gap, l.actionsY + 52, l.actionW, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Server Control"), button -> class_310.method_1551().method_1507(new BuilderAdminScreen(this)))
                .method_46434(l.listsX, l.bottomY, l.doneW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(l.doneX, l.bottomY, l.doneW, 20).method_46431());
    }

    private boolean canUseBuilderControls() {
        return ServerBuilderClientNetworking.canBuild();
    }

    private String toggleLabel() {
        return "Smoke: " + (ChimneySmokeSettings.enabled ? "ON" : "OFF");
    }

    private String qualityLabel() {
        return "Res: " + ChimneySmokeSettings.resolutionLabel();
    }

    private String placementModeLabel() {
        return "New emitter: " + ChimneySmokeSettings.labelFor(ChimneySmokeBuilder.placementRendererMode());
    }

    private String lightingLabel() {
        return "Light: " + (ChimneySmokeSettings.volumetricLighting ? "VOL" : "FLAT");
    }

    private String debugResolutionLabel() {
        return "Res Colors: " + (ChimneySmokeSettings.adaptiveDebugColors ? "ON" : "OFF");
    }

    /**
     * Maps the stored step count 16..256 onto 0..1. The 112 default gives (112 - 16) / 240 = 0.4.
     */
    private double rayStepsSliderValue() {
        return Math.max(0.0D, Math.min(1.0D, (ChimneySmokeSettings.maxRaySteps - 16.0D) / 240.0D));
    }

    /**
     * Inverse mapping, snapped to multiples of 4. Position 0.41 gives 16 + 98.4 = 114.4, and 114.4
     * / 4 rounds to 29, so 116 steps. The clamp keeps the result in 16..256.
     */
    private int rayStepsFromSlider(double value) {
        double raw = 16.0D + Math.max(0.0D, Math.min(1.0D, value)) * 240.0D;
        return Math.max(16, Math.min(256, (int) Math.round(raw / 4.0D) * 4));
    }

    private String rayStepsLabelFromSlider(double value) {
        return Integer.toString(rayStepsFromSlider(value));
    }

    /**
     * Positions 0..0.96 cover limits 1..32, leaving the strip above for no limit. A stored value
     * of 0 or below maps to 1.0, 1 maps to 0, 16 to 15 / 31 * 0.96 ≈ 0.465, and 32 to 0.96.
     */
    private double renderLimitSliderValue() {
        int value = ChimneySmokeSettings.maxEmitters;
        if (value <= 0) {
            return 1.0D;
        }
        return Math.max(0.0D, Math.min(0.96D, ((value - 1) / 31.0D) * 0.96D));
    }

    /**
     * Inverse of renderLimitSliderValue: position 0.465 gives 0.465 / 0.96 * 31 ≈ 15, so a limit
     * of 16. Positions between 0.96 and 0.985 exceed 31 steps and are clamped to 32. From 0.985 up
     * the result is 0, meaning no limit.
     */
    private int smokeRenderLimitFromSlider(double value) {
        if (value >= SLIDER_NO_LIMIT_AT) {
            return 0;
        }
        return Math.max(1, Math.min(32, 1 + (int) Math.round((value / 0.96D) * 31.0D)));
    }

    private String renderLimitLabelFromSlider(double value) {
        int limit = smokeRenderLimitFromSlider(value);
        return limit <= 0 ? "No limit" : Integer.toString(limit);
    }

    /**
     * Linear position over 16..2048 m; 128 m gives 112 / 2032 ≈ 0.055. Stored distances outside
     * that span pin to an end.
     */
    private double rangeSliderValue() {
        return Math.max(0.0D, Math.min(1.0D, (ChimneySmokeSettings.maxDistance - SMOKE_RANGE_MIN) / (RANGE_MAX - SMOKE_RANGE_MIN)));
    }

    /**
     * Snaps to multiples of 8 m. Position 0.5 gives 16 + 1016 = 1032, and 1032 / 8 is exactly 129,
     * so the result is 1032 m.
     */
    private double rangeFromSlider(double value) {
        double raw = SMOKE_RANGE_MIN + Math.max(0.0D, Math.min(1.0D, value)) * (RANGE_MAX - SMOKE_RANGE_MIN);
        return Math.max(SMOKE_RANGE_MIN, Math.min(RANGE_MAX, Math.round(raw / 8.0D) * 8.0D));
    }

    /**
     * Linear over 0..150 m; the 35 m default for the 1/4 band sits at 35 / 150 ≈ 0.233.
     */
    private double adaptiveDistanceSliderValue(double distance) {
        return Math.max(0.0D, Math.min(1.0D, distance / ADAPTIVE_DISTANCE_MAX));
    }

    /**
     * Step size grows with distance: 0.25 m up to 16 m, 1 m up to 96 m, and 2 m beyond. Position
     * 0.7 gives 105 m, and 105 / 2 = 52.5 rounds up to 53, so 106 m. Position 0.04 gives exactly 6
     * m.
     */
    private double adaptiveDistanceFromSlider(double value) {
        double raw = Math.max(0.0D, Math.min(1.0D, value)) * ADAPTIVE_DISTANCE_MAX;
        double step = raw <= 16.0D ? 0.25D : (raw <= 96.0D ? 1.0D : 2.0D);
        return Math.max(0.0D, Math.min(ADAPTIVE_DISTANCE_MAX, Math.round(raw / step) * step));
    }

    private String adaptiveDistanceLabel(double value) {
        // Below 16 m two decimals show the quarter-meter steps, e.g. "10.50m"; from 16 m on, where
        // the steps are whole meters, whole meters are printed. Locale.ROOT keeps the decimal
        // separator a dot in every locale.
        if (value < 16.0D) {
            return String.format(java.util.Locale.ROOT, "%.2fm", value);
        }
        return String.format(java.util.Locale.ROOT, "%.0fm", value);
    }

    /**
     * Linear over 0..256 m; the 100 m default end sits at 100 / 256 ≈ 0.39.
     */
    private double horizonBlendSliderValue(double distance) {
        return Math.max(0.0D, Math.min(1.0D, distance / HORIZON_BLEND_DISTANCE_MAX));
    }

    /**
     * Same banded snapping as the adaptive sliders with wider bands: 0.5 m steps up to 32 m, 1 m
     * up to 128 m, and 2 m beyond. Position 0.39 gives 99.84 m, which rounds to 100 m.
     */
    private double horizonBlendDistanceFromSlider(double value) {
        double raw = Math.max(0.0D, Math.min(1.0D, value)) * HORIZON_BLEND_DISTANCE_MAX;
        double step = raw <= 32.0D ? 0.5D : (raw <= 128.0D ? 1.0D : 2.0D);
        return Math.max(0.0D, Math.min(HORIZON_BLEND_DISTANCE_MAX, Math.round(raw / step) * step));
    }


    /**
     * One decimal below 32 m matches the half-meter steps there, for example "12.5m"; whole meters
     * are printed from 32 m on.
     */
    private String horizonBlendDistanceLabel(double value) {
        if (value < 32.0D) {
            return String.format(java.util.Locale.ROOT, "%.1fm", value);
        }
        return String.format(java.util.Locale.ROOT, "%.0fm", value);
    }

    /**
     * Strength 0..5 maps linearly, so the 2.00x default sits at 0.4.
     */
    private double skyHoleFillSliderValue(double strength) {
        return Math.max(0.0D, Math.min(1.0D, strength / 5.0D));
    }

    /**
     * Snaps to 0.05 steps within 0..5; position 0.4 gives 2.0, shown as "2.00x".
     */
    private double skyHoleFillStrengthFromSlider(double value) {
        double raw = Math.max(0.0D, Math.min(1.0D, value)) * 5.0D;
        return Math.max(0.0D, Math.min(5.0D, Math.round(raw / 0.05D) * 0.05D));
    }

    /**
     * Values at or below 0.001 read as OFF, so the zero end of the slider is labelled OFF rather
     * than "0.00x".
     */
    private String skyHoleFillLabel(double value) {
        if (value <= 0.001D) {
            return "OFF";
        }
        return String.format(java.util.Locale.ROOT, "%.2fx", value);
    }

    /**
     * Reset has two scopes. If an emitter is selected and has a profile, that profile is
     * overwritten in place with the default for the emitter's renderer mode, and the emitter store
     * is marked changed. Otherwise all global settings are reset and saved.
     */
    private void resetTuningValues() {
        ChimneySmokeEmitters.SmokeProfile p = smokeProfile();
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        if (p != null && selected != null) {
            p.copyFrom(ChimneySmokeSettings.defaultProfileFor(selected.rendererMode()));
            ChimneySmokeEmitters.markChanged();
        } else {
            ChimneySmokeSettings.resetDefaults();
            ChimneySmokeSettings.save();
        }
    }

    /**
     * Returns null when nothing is selected; otherwise returns whatever profile() gives for the
     * selected emitter.
     */
    private ChimneySmokeEmitters.SmokeProfile smokeProfile() {
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        return selected == null ? null : selected.profile();
    }

    /**
     * In help, each unit of scroll amount moves the text 18 pixels, and the subtraction makes
     * positive amounts move toward the top. The upper bound, content height minus (height - 104),
     * equals renderHelp's maxScroll: its panel height is height - 60 and its visible area is h -
     * 44. Outside help, coordinates go into virtual space before the base class looks for the
     * widget under the cursor.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (helpOpen) {
            helpScroll -= (int) Math.round(amount * 18.0D);
            helpScroll = Math.max(0, Math.min(helpScroll, Math.max(0, helpContentHeight() - (this.field_22790 - 104))));
            return true;
        }
        Layout l = layout();
        return super.method_25401(l.toVirtualX(mouseX), l.toVirtualY(mouseY), amount);
    }

    /**
     * Help widgets sit in screen space, so clicks pass through unchanged there. Elsewhere the
     * click is mapped into virtual space. A click that hits no widget clears the focused child and
     * unfocuses every child, so nothing clicked earlier keeps focus.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (helpOpen) {
            return super.method_25402(mouseX, mouseY, button);
        }

        Layout l = layout();
        boolean handled = super.method_25402(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
        if (!handled) {
            this.method_25395(null);
            this.method_25396().forEach(child -> child.method_25365(false));
        }
        return handled;
    }

    /**
     * On release, focus is cleared whether or not a widget handled the event, so no control stays
     * focused after a click or a slider drag ends.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (helpOpen) {
            return super.method_25406(mouseX, mouseY, button);
        }

        Layout l = layout();
        boolean handled = super.method_25406(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
        this.method_25395(null);
        this.method_25396().forEach(child -> child.method_25365(false));
        return handled;
    }

    /**
     * Drag deltas are divided by the scale as well as the position, so a slider follows the
     * cursor: at scale 0.5, a 10-pixel drag becomes 20 virtual units.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (helpOpen) {
            return super.method_25403(mouseX, mouseY, button, dragX, dragY);
        }

        Layout l = layout();
        return super.method_25403(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button, dragX / l.scale, dragY / l.scale);
    }

    /**
     * Help draws directly in screen space. Otherwise the matrix stack is pushed, translated to the
     * panel origin and scaled, so both the drawing here and the widgets drawn by super use virtual
     * coordinates. The pop at the end must pair with this push.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (helpOpen) {
            renderHelp(context);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }

        Layout l = layout();
        // The mouse position is converted and rounded because the base render takes int
        // coordinates, and hover checks must use the same space as the widgets.
        int uiMouseX = (int) Math.round(l.toVirtualX(mouseX));
        int uiMouseY = (int) Math.round(l.toVirtualY(mouseY));

        context.method_51448().method_22903();
        context.method_51448().method_22904(l.originX, l.originY, 0.0D);
        context.method_51448().method_22905((float) l.scale, (float) l.scale, 1.0F);

        context.method_25294(0, 0, VIRTUAL_W, VIRTUAL_H, PANEL_BG);
        context.method_49601(0, 0, VIRTUAL_W, VIRTUAL_H, 0xAA8A8A8A);
        context.method_27534(this.field_22793, this.field_22785, VIRTUAL_W / 2, 12, 0xFFFFFF);

        // Card backgrounds are drawn before super renders the widgets, so buttons appear on top of
        // them.
        if (adaptiveOpen) {
            if (horizonOpen) {
                renderHorizonSettings(context, l);
            } else {
                renderAdaptiveSettings(context, l);
            }
        } else {
            renderStatusCard(context, l);
            // These branches mirror the page choice in rebuild(), so the cards drawn match the
            // widgets that exist.
            if (ServerBuilderClientNetworking.uiPermissionRefreshPending()) {
                renderPermissionCheckingCard(context, l);
            } else if (canUseBuilderControls()) {
                renderToolCard(context, l);
                renderActionCard(context, l);
            } else {
                renderRenderingOnlyCard(context, l);
            }
        }

        super.method_25394(context, uiMouseX, uiMouseY, delta);
        context.method_51448().method_22909();
    }

    /**
     * Text is trimmed to statusW - 16 to stay inside the 8-unit padding on each side. The access
     * line has three cases, each with its own color: building allowed, server reachable but
     * without builder permission (or still waiting for it), and server side unavailable.
     */
    private void renderStatusCard(class_332 context, Layout l) {
        context.method_25294(l.statusX, l.statusY, l.statusX + l.statusW, l.statusY + l.statusH, CARD_BG);
        context.method_49601(l.statusX, l.statusY, l.statusW, l.statusH, CARD_BORDER);
        context.method_27535(this.field_22793, class_2561.method_43470("Current selection"), l.statusX + 8, l.statusY + 7, ACCENT);
        context.method_27535(this.field_22793, class_2561.method_43470(trim(selectedText(), l.statusW - 16)), l.statusX + 8, l.statusY + 24, selectedColor());
        context.method_27535(this.field_22793, class_2561.method_43470(trim(countText(), l.statusW - 16)), l.statusX + 8, l.statusY + 39, 0xFFC8C8C8);
        String server;
        int color;
        if (ServerBuilderClientNetworking.canBuild()) {
            server = ServerBuilderClientNetworking.isAdmin() ? "Builder access: Sintel admin" : "Builder access: allowed";
            color = 0xFFA8FFA8;
        } else if (ServerBuilderClientNetworking.serverAvailable()) {
            server = ServerBuilderClientNetworking.permissionSyncReceived()
                    ? "Rendering only: no builder permissions"
                    : "Rendering only: waiting for permissions";
            color = 0xFFFFD08A;
        } else {
            server = "Rendering only: server mod missing";
            color = 0xFFFFB0A8;
        }
        context.method_27535(this.field_22793, class_2561.method_43470(server), l.statusX + 8, l.statusY + 54, color);
    }

    /**
     * Headings and rows are offsets from toolsY, which is 150 with this layout: the builder
     * heading is at 134, builder buttons at 150, the rendering heading at 208, and the
     * rendering-only heading at 136.
     */
    private int builderHeadingY(Layout l) {
        return l.toolsY - 16;
    }

    private int builderControlsY(Layout l) {
        return l.toolsY;
    }

    private int renderingHeadingY(Layout l) {
        return l.toolsY + 58;
    }

    private int renderingOnlyHeadingY(Layout l) {
        return l.toolsY - 14;
    }

    /**
     * Rendering controls start at 228 when builder controls fill the upper card, or at 156 when
     * they are the only controls. Their four rows then end at 326 or 254, inside the card that
     * runs from 126 to 344.
     */
    private int renderingControlsY(Layout l) {
        return canUseBuilderControls() ? l.toolsY + 78 : l.toolsY + 6;
    }

    /**
     * Draws only the left card's background and headings; its buttons are added in rebuild().
     */
    private void renderToolCard(class_332 context, Layout l) {
        context.method_25294(l.leftX - 8, l.toolsY - 24, l.leftX - 8 + l.leftW, l.toolsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.leftX - 8, l.toolsY - 24, l.leftW, l.cardH, CARD_BORDER);
        context.method_27535(this.field_22793, class_2561.method_43470("Builder controls"), l.leftX, builderHeadingY(l), ACCENT);
        context.method_27535(this.field_22793, class_2561.method_43470("Rendering controls"), l.leftX, renderingHeadingY(l), ACCENT);
    }

    /**
     * Spans both columns because no controls besides Done exist while the permission check is
     * pending.
     */
    private void renderPermissionCheckingCard(class_332 context, Layout l) {
        int cardW = l.leftW + l.gap + l.rightW;
        context.method_25294(l.leftX - 8, l.toolsY - 24, l.leftX - 8 + cardW, l.toolsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.leftX - 8, l.toolsY - 24, cardW, l.cardH, CARD_BORDER);
        context.method_27535(this.field_22793, class_2561.method_43470("Checking server permissions..."), l.leftX, l.toolsY, ACCENT);
        drawWrappedLine(context, "The server is confirming whether you have Sintel builder access.", l.leftX, l.toolsY + 18, l.sliderW, 0xFFC8C8C8);
    }

    /**
     * The info text sits right of the controls column, at infoX = 26 + 262 + 38 = 326. The card's
     * right edge is 18 + 548 = 566, so infoW = 566 - 326 - 14 = 226, and it is never narrower than
     * 80.
     */
    private void renderRenderingOnlyCard(class_332 context, Layout l) {
        int cardW = l.leftW + l.gap + l.rightW;
        int cardRight = l.leftX - 8 + cardW;
        context.method_25294(l.leftX - 8, l.toolsY - 24, cardRight, l.toolsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.leftX - 8, l.toolsY - 24, cardW, l.cardH, CARD_BORDER);
        context.method_27535(this.field_22793, class_2561.method_43470("Rendering controls"), l.leftX, renderingOnlyHeadingY(l), ACCENT);

        int infoX = l.leftX + l.sliderW + 38;
        int infoY = renderingControlsY(l);
        int infoW = Math.max(80, cardRight - infoX - 14);
        drawWrappedLine(context, "Smoke rendering is client-side, so these options stay available.", infoX, infoY, infoW, 0xFFC8C8C8);
        drawWrappedLine(context, ServerBuilderClientNetworking.builderAccessMessage(), infoX, infoY + 48, infoW, SOFT_BLUE);
        drawWrappedLine(context, "Placement, editing, delete, permissions, and server control are hidden until the server grants builder access.", infoX, infoY + 104, infoW, SOFT_BLUE);
    }

    /**
     * Wraps text to the given width with the screen font and draws each piece 10 units below the
     * last. It does not report how many rows it used, so callers space the next block by fixed
     * offsets such as 48 and 104.
     */
    private void drawWrappedLine(class_332 context, String text, int x, int y, int width, int color) {
        int currentY = y;
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(text), width)) {
            context.method_35720(this.field_22793, line, x, currentY, color);
            currentY += 10;
        }
    }

    private void renderActionCard(class_332 context, Layout l) {
        context.method_25294(l.rightX - 8, l.actionsY - 24, l.rightX - 8 + l.rightW, l.actionsY - 24 + l.cardH, CARD_BG);
        context.method_49601(l.rightX - 8, l.actionsY - 24, l.rightW, l.cardH, CARD_BORDER);
        context.method_27535(this.field_22793, class_2561.method_43470("Selected emitter actions"), l.rightX, l.actionsY - 16, ACCENT);
    }

    /**
     * The ray settings panel is 232 units tall, reaching 316 from adaptiveY 84. That covers the
     * button row at adaptiveY + 196 and the two default lines at +174 and +184.
     */
    private void renderAdaptiveSettings(class_332 context, Layout l) {
        int panelH = 232;
        context.method_25294(l.adaptiveX - 12, l.adaptiveY, l.adaptiveX + l.adaptiveW + 12, l.adaptiveY + panelH, CARD_BG);
        context.method_49601(l.adaptiveX - 12, l.adaptiveY, l.adaptiveW + 24, panelH, CARD_BORDER);
        context.method_27534(this.field_22793, class_2561.method_43470("Raymarching Settings"), VIRTUAL_W / 2, l.adaptiveY + 12, ACCENT);
        context.method_27535(this.field_22793, class_2561.method_43470("Ray-only lighting, step count, and adaptive resolution tuning."), l.adaptiveX, l.adaptiveY + 30, 0xFFC8C8C8);
        context.method_27535(this.field_22793, class_2561.method_43470("TEXTURE emitters ignore these quality controls."), l.adaptiveX, l.adaptiveY + 42, 0xFFC8C8C8);
        context.method_27535(this.field_22793, class_2561.method_43470("Defaults: Steps 112, 1/16 0.25m, 1/8 6m, 1/4 35m, 1/2 96m."), l.adaptiveX, l.adaptiveY + 174, SOFT_BLUE);
        context.method_27535(this.field_22793, class_2561.method_43470("Res Colors: green, red, blue, yellow, then Full white."), l.adaptiveX, l.adaptiveY + 184, SOFT_BLUE);
    }

    /**
     * The horizon panel is shorter, 204 units, because its last control ends at adaptiveY + 170.
     */
    private void renderHorizonSettings(class_332 context, Layout l) {
        context.method_25294(l.adaptiveX - 12, l.adaptiveY, l.adaptiveX + l.adaptiveW + 12, l.adaptiveY + 204, CARD_BG);
        context.method_49601(l.adaptiveX - 12, l.adaptiveY, l.adaptiveW + 24, 204, CARD_BORDER);
        context.method_27534(this.field_22793, class_2561.method_43470("Horizon Fix Tuning"), VIRTUAL_W / 2, l.adaptiveY + 12, ACCENT);
        context.method_27535(this.field_22793, class_2561.method_43470("Controls distant terrain/sky relaxation and tiny leaf sky-hole filling."), l.adaptiveX, l.adaptiveY + 30, 0xFFC8C8C8);
        context.method_27535(this.field_22793, class_2561.method_43470("Leaf sky fill fixes tiny sky specks inside cutout leaves; default is now 2.00x."), l.adaptiveX, l.adaptiveY + 42, 0xFFC8C8C8);
        context.method_27535(this.field_22793, class_2561.method_43470("Defaults: start 0m, end 100m, leaf sky fill 2.00x."), l.adaptiveX, l.adaptiveY + 178, SOFT_BLUE);
        context.method_27535(this.field_22793, class_2561.method_43470("Start is kept below end; shader clamps distances to the smoke render range."), l.adaptiveX, l.adaptiveY + 190, SOFT_BLUE);
    }

    /**
     * Shows the display name and renderer mode of the selected emitter, or "none".
     */
    private String selectedText() {
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        return selected == null ? "Smoke selected: none" : "Smoke selected: " + ChimneySmokeEmitters.displayName(selected) + " [" + ChimneySmokeSettings.labelFor(selected.rendererMode()) + "]";
    }

    private int selectedColor() {
        return ChimneySmokeBuilder.selectedEmitter() == null ? 0xB0B0B0 : 0xFFD6A0;
    }

    /**
     * Reports the emitter count for the current dimension, whether the brush holds copied settings
     * or defaults, and the renderer mode new emitters will use.
     */
    private String countText() {
        return "Total emitters in world: " + ChimneySmokeEmitters.countCurrentDimension() + "   Brush: " + (ChimneySmokeBuilder.brushIsCustom() ? "copied settings" : "defaults") + " [" + ChimneySmokeSettings.labelFor(ChimneySmokeBuilder.placementRendererMode()) + "]";
    }

    /**
     * Each section costs 16 for its title, 10 per wrapped row with at least one row per paragraph,
     * and 10 after it. The total bounds scrolling in both the scroll handler and the scrollbar.
     */
    private int helpContentHeight() {
        // renderHelp wraps at contentWidth - 10 with contentWidth = max(120, w - 58), w = width - 56.
        int contentWidth = Math.max(120, this.field_22789 - 56 - 58) - 10;
        int total = 0;
        for (HelpSection section : smokeHelpSections()) {
            total += 16;
            for (String line : section.lines()) {
                total += Math.max(1, this.field_22793.method_1728(class_2561.method_43470(line), contentWidth).size()) * 10;
            }
            total += 10;
        }
        return total;
    }

    /**
     * Draws the help overlay over the whole screen without the panel transform. Text starts 34
     * below the panel top, shifted up by helpScroll, and each piece is drawn only while its y
     * falls between the clip lines.
     */
    private void renderHelp(class_332 context) {
        int margin = 28;
        int x = margin;
        int y = 24;
        int w = this.field_22789 - margin * 2;
        int h = this.field_22790 - 60;

        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xDD020204);
        context.method_25294(x, y, x + w, y + h, 0xEE09090D);
        context.method_49601(x, y, w, h, 0xAA8A8A8A);
        context.method_27534(this.field_22793, class_2561.method_43470("Smoke Help"), this.field_22789 / 2, y + 10, 0xFFFFFF);

        int contentX = x + 22;
        int contentY = y + 34 - helpScroll;
        int clipTop = y + 30;
        int clipBottom = y + h - 14;
        int contentWidth = Math.max(120, w - 58);

        for (HelpSection section : smokeHelpSections()) {
            // Titles are allowed 20 units above the clip top and wrapped rows 10, so a row that
            // has scrolled partly past the top is still drawn.
            if (contentY >= clipTop - 20 && contentY <= clipBottom) {
                context.method_27535(this.field_22793, class_2561.method_43470(section.title()), contentX, contentY, 0xFFD6A0);
            }
            contentY += 16;
            for (String line : section.lines()) {
                List<class_5481> wrapped = this.field_22793.method_1728(class_2561.method_43470(line), contentWidth - 10);
                for (class_5481 wrappedLine : wrapped) {
                    if (contentY >= clipTop - 10 && contentY <= clipBottom) {
                        context.method_35720(this.field_22793, wrappedLine, contentX + 10, contentY, 0xD8D8D8);
                    }
                    contentY += 10;
                }
            }
            contentY += 10;
        }

        // The scrollbar appears only when content exceeds the visible height h - 44, which also
        // keeps the divisions below away from zero. The thumb size is visible over total height,
        // at least 18 units. For example, 136 visible of 544 on a 128-unit bar gives a 32-unit
        // thumb, placed at helpScroll / maxScroll along the free track.
        int maxScroll = Math.max(0, helpContentHeight() - (h - 44));
        if (maxScroll > 0) {
            int barX = x + w - 12;
            int barTop = y + 34;
            int barH = h - 52;
            context.method_25294(barX, barTop, barX + 4, barTop + barH, 0x66555555);
            int thumbH = Math.max(18, barH * (h - 44) / helpContentHeight());
            int thumbY = barTop + (barH - thumbH) * helpScroll / maxScroll;
            context.method_25294(barX, thumbY, barX + 4, thumbY + thumbH, 0xCCBDBDBD);
        }
    }

    /**
     * The list is rebuilt on every call, and helpContentHeight and renderHelp call it each frame.
     * List order is display order.
     */
    private List<HelpSection> smokeHelpSections() {
        List<HelpSection> sections = new ArrayList<>();
        sections.add(new HelpSection("Sintel flow", List.of(
                "Placement mode shows a ghost plume at the aimed position. Right click asks the server to place a world-saved smoke emitter.",
                "Editing mode right-clicks an emitter and opens the live sliders. Delete mode right-clicks near an emitter and asks the server to remove it.",
                "Ray placement ghosts are kept cheap in adaptive mode. TEXTURE emitters and TEXTURE ghosts always render FULL so their soft billboard layers do not show card edges."
        )));
        sections.add(new HelpSection("Brush workflow", List.of(
                "Copy selected copies the selected smoke emitter settings into your active brush/template.",
                "Apply template applies your current smoke template to the selected emitter."
        )));
        sections.add(new HelpSection("Shape sliders", List.of(
                "Height: vertical size of the plume.",
                "Base: width at the bottom of the smoke.",
                "Top: width near the upper part of the smoke.",
                "Soft: RAY boundary softness. In TEXTURE mode this slot becomes Source blend, which adds textured overlap near the emitter so tall or thin smoke does not break into separated cards."
        )));
        sections.add(new HelpSection("Smoke density and shape sliders", List.of(
                "Density / Opacity: overall smoke thickness.",
                "Shape var / Shape break: broad side-to-side outline variation. In TEXTURE mode it bends the centerline and adds sideways wisps, but the high end is compressed so it breaks the tube without throwing detached puffs around the column.",
                "Soft detail is RAY-only. In TEXTURE mode this slot becomes Continuity, which controls puff overlap; tall/thin plumes now get extra automatic continuity so they do not turn into separated beads.",
                "Top fade / Tail dissolve: how early the smoke tail breaks up. In TEXTURE wind, higher values make torn wisps fade closer to the plume instead of travelling far away.",
                "Top loosen / Top spread: how much the upper smoke spreads and separates from the main column.",
                "Puffiness / Puff volume: larger soft cloud blobs, especially toward the top."
        )));
        sections.add(new HelpSection("Motion sliders", List.of(
                "Rise: smoke-stream speed. In calm air it moves upward; with strong Wind X/Z it moves through a wind-carried path while still keeping buoyant upward lift and uneven rising pockets.",
                "Internal roll: speed of internal TEXTURE roiling/curling. It shapes turbulence separately from the main Rise/path speed.",
                "Wind X and Wind Z: sideways world-space airflow. In TEXTURE mode strong wind carries smoke downwind after it leaves the source; the slider now has an extended gale range for rare cases where smoke should become almost completely sideways, while tail wisps stay mostly aligned with the wind direction.",
                "Swirl: curling/swaying movement through the plume.",
                "Noise: procedural breakup scale for RAY. TEXTURE mode keeps its edge breakup internally tuned, so there is no separate Edge breakup slider.",
                "Overlapping emitters are rendered front-to-back by distance as a very cheap stability pass. It avoids the expensive per-pixel sorting path while keeping nearby plumes steady."
        )));
        sections.add(new HelpSection("Color and brightness", List.of(
                "Red, Green, Blue: smoke tint.",
                "Brightness: boosts the output color when a builder wants bright white smoke, steam, or stylized effects.",
                "Light VOL enables sampled sun/moon/block lighting for RAY smoke and now lives inside Ray Settings. TEXTURE always uses FLAT lighting for a cheaper, stable billboard path; FLAT uses a simpler non-directional brightness."
        )));
        sections.add(new HelpSection("Performance controls", List.of(
                "Each emitter stores its own mode: RAY uses the original volumetric shader, while TEXTURE uses the layered billboard texture renderer.",
                "Raymarching Settings controls RAY resolution. TEXTURE emitters ignore adaptive/half/quarter and always render FULL. Steps is raymarch-only now; TEXTURE uses a fixed card-layer budget plus automatic overlap for tall or thin plumes and a pre-warmed upward layer stream, so Rise is visible without obvious source popping.",
                "TEXTURE smoke uses a stronger scene-depth proximity fade, so cards dissolve before intersecting terrain or blocks instead of drawing hard quad cut lines.",
                "Ray Settings opens the RAY lighting toggle, Steps slider, resolution mode, adaptive distance bands, and Res Colors toggle without crowding the main menu.",
                "The 1/16, 1/8, 1/4, and 1/2 distance sliders decide how far outside the profile smoke bounds that resolution stays active. Inside the radius/height bounds counts as 0m outside. Sliders are capped at 150m.",
                "Res Colors forces debug tinting: 1/16 green, 1/8 red, 1/4 blue, 1/2 yellow, and Full white after the 1/2 distance band.",
                "Steps controls raymarch quality and cost from the Ray Settings panel. TEXTURE emitters do not use this slider.",
                "Render is a slider for how many nearby smoke emitters your client tries to draw. The far-right value means No limit; the renderer batches internally instead of dropping emitters beyond the shader uniform batch size.",
                "Range is a slider for how far away smoke emitters are considered around you. It can go much farther than vanilla render distance for distant scenic builds."
        )));
        sections.add(new HelpSection("Distant Horizons / far views", List.of(
                "Sintel effects are drawn from synced world positions, not from loaded vanilla chunk meshes.",
                "If Range is high enough and the effect has synced to your client, the effect can still be drawn far away. Distant Horizons LOD terrain may occlude it correctly when its depth is already in the main framebuffer before this post effect runs.",
                "This does not force vanilla or Distant Horizons chunks to load; very distant effects are still a performance choice."
        )));
        sections.add(new HelpSection("Configuration and server control", List.of(
                "Server Control shows builders and all synced smoke emitters for Sintel admins.",
                "Configuration lets you rename emitters. On servers, Sintel admins can also manage editors and public editing there.",
                "Editors can edit the emitter itself, but cannot change permissions unless they are a Sintel admin.",
                "Unknown names become pending invites until that exact player joins; UUIDs always target exactly."
        )));
        return sections;
    }

    /**
     * Computes the scale and the screen origin that center the panel, plus fixed virtual
     * coordinates for every card and control. With these constants: statusW 564, cards start at
     * 126, toolsY and actionsY are 150, rightX 320, rightW 262, sliderW 262, actionW 119, doneX
     * 464, listsX 338, adaptiveX 42, adaptiveW 516.
     */
    private Layout layout() {
        double scale = uniformUiScale();
        double originX = (this.field_22789 - VIRTUAL_W * scale) / 2.0D;
        // Keeps the top edge at least 4 pixels down, even when the scaled panel is taller than the
        // window.
        double originY = Math.max(4.0D, (this.field_22790 - VIRTUAL_H * scale) / 2.0D);

        int pad = 18;
        int gap = 8;
        int statusX = pad;
        int statusY = 36;
        int statusW = VIRTUAL_W - pad * 2;
        int statusH = 76;

        int cardY = statusY + statusH + 14;
        int leftX = pad + 8;
        int leftW = 278;
        int rightX = pad + leftW + 24;
        int rightW = VIRTUAL_W - rightX - pad;
        int toolsY = cardY + 24;
        int actionsY = cardY + 24;
        int cardH = 218;

        int smallW = (leftW - 24) / 2;
        int bigW = smallW;
        int actionW = (rightW - 24) / 2;
        int sliderW = smallW * 2 + gap;

        // Bottom buttons at 346 end at 366, inside the 370-unit panel.
        int bottomY = 346;
        int doneW = 118;
        int doneX = VIRTUAL_W - pad - doneW;
        int listsX = doneX - gap - doneW;

        int adaptiveW = VIRTUAL_W - pad * 2 - 48;
        int adaptiveX = (VIRTUAL_W - adaptiveW) / 2;
        int adaptiveY = 84;

        return new Layout(originX, originY, scale, pad, gap,
                statusX, statusY, statusW, statusH,
                leftX, leftW, rightX, rightW, toolsY, actionsY, cardH,
                smallW, bigW, actionW, sliderW, bottomY, listsX, doneX, doneW,
                adaptiveX, adaptiveY, adaptiveW);
    }

    /**
     * Takes the smallest of 1.0, the window fit with an 8-pixel margin per side (each fit at least
     * 0.25), and the two physical caps divided by the GUI scale, then clamps to 0.45..1.0. At GUI
     * scale 3 the caps give 1320 / 1800 ≈ 0.733 and 820 / 1110 ≈ 0.739, so the scale is about
     * 0.733 when the window fit is larger.
     */
    private double uniformUiScale() {
        double scale = 1.0D;
        scale = Math.min(scale, Math.max(0.25D, (this.field_22789 - 16) / (double) VIRTUAL_W));
        scale = Math.min(scale, Math.max(0.25D, (this.field_22790 - 16) / (double) VIRTUAL_H));

        double minecraftScale = 1.0D;

        class_310 client = class_310.method_1551();
        // Falls back to a GUI scale of 1 when no client or window is available; scales below 1 are
        // raised to 1.
        if (client != null && client.method_22683() != null) {
            minecraftScale = Math.max(1.0D, client.method_22683().method_4495());
        }

        scale = Math.min(scale, TARGET_PHYSICAL_W / (VIRTUAL_W * minecraftScale));
        scale = Math.min(scale, TARGET_PHYSICAL_H / (VIRTUAL_H * minecraftScale));

        return Math.max(0.45D, Math.min(1.0D, scale));
    }

    /**
     * Shortens text until it fits maxWidth. Each pass drops the last four characters and appends
     * "...", a net loss of one character, so "abcdefgh" becomes "abcd..." and then "abc...". The
     * loop stops once the string is 3 characters or shorter; null becomes empty.
     */
    private String trim(String text, int maxWidth) {
        if (maxWidth <= 0) return "";
        String s = text == null ? "" : text;
        while (this.field_22793.method_1727(s) > maxWidth && s.length() > 3) {
            s = s.substring(0, s.length() - 4) + "...";
        }
        return s;
    }

    /**
     * Closing steps back one level: from horizon tuning to ray settings, from ray settings to the
     * main page, and from there to the parent screen.
     */
    @Override
    public void method_25419() {
        if (horizonOpen) {
            horizonOpen = false;
            rebuild();
            return;
        }
        if (adaptiveOpen) {
            adaptiveOpen = false;
            rebuild();
            return;
        }
        class_310.method_1551().method_1507(parent);
    }

    /**
     * Slider whose position always stays in 0..1. The setter receives that raw position and the
     * label factory turns it into text, so all unit conversion lives in the lambdas that rebuild()
     * passes in.
     */
    private static final class BuilderSlider extends class_357 {
        private final DoubleConsumer valueSetter;
        private final DoubleFunction<class_2561> labelFactory;

        /**
         * The base class gets a label from the unclamped value and a clamped position. The label
         * is then recomputed from the stored position so the two agree.
         */
        BuilderSlider(int x, int y, int width, int height, double value, DoubleConsumer valueSetter, DoubleFunction<class_2561> labelFactory) {
            super(x, y, width, height, labelFactory.apply(value), Math.max(0.0D, Math.min(1.0D, value)));
            this.valueSetter = valueSetter;
            this.labelFactory = labelFactory;
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            this.method_25355(labelFactory.apply(this.field_22753));
        }

        /**
         * Runs when the position changes: stores the setting through the setter, then refreshes
         * the label from the same position.
         */
        @Override
        protected void method_25344() {
            valueSetter.accept(this.field_22753);
            this.method_25346();
        }
    }

    /**
     * Geometry for one layout pass. originX, originY and scale are in screen pixels; every other
     * field is in the 600x370 virtual space.
     */
    private record Layout(
            double originX,
            double originY,
            double scale,
            int pad,
            int gap,
            int statusX,
            int statusY,
            int statusW,
            int statusH,
            int leftX,
            int leftW,
            int rightX,
            int rightW,
            int toolsY,
            int actionsY,
            int cardH,
            int smallW,
            int bigW,
            int actionW,
            int sliderW,
            int bottomY,
            int listsX,
            int doneX,
            int doneW,
            int adaptiveX,
            int adaptiveY,
            int adaptiveW
    ) {
        /**
         * Converts screen coordinates to virtual ones. The 0.0001 floor only guards the division,
         * since uniformUiScale never returns less than 0.45.
         */
        double toVirtualX(double screenX) {
            return (screenX - originX) / Math.max(0.0001D, scale);
        }

        double toVirtualY(double screenY) {
            return (screenY - originY) / Math.max(0.0001D, scale);
        }
    }

    /**
     * One help heading and its paragraphs; each paragraph is wrapped separately.
     */
    private record HelpSection(String title, List<String> lines) {
    }
}
