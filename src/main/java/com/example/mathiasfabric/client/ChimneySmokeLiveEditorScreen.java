/*
 * Builds a live editing panel of labelled sliders drawn over the running game. It tunes smoke
 * parameters for the emitter that ChimneySmokeBuilder reports as selected or, when none is
 * selected, for the global ChimneySmokeSettings. Every getter and setter picks its target through
 * selectedProfile(), and profile setters clamp the value and then call
 * ChimneySmokeEmitters.markChanged(). Widgets are placed on a fixed 960x520 virtual canvas:
 * layout() derives a scale and origin, rendering draws under that transform, and the mouse
 * handlers map screen coordinates back into the same space. The slider lists depend on the edited
 * renderer mode, so rebuild() must run again after the mode cycles, and a hex text field mirrors
 * the red, green and blue values.
 */
package com.example.mathiasfabric.client;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * All widget coordinates below are virtual. Groups form two columns at x 16 and 774, and four
 * buttons are centred along y 486.
 */
public final class ChimneySmokeLiveEditorScreen extends class_437 {
    /**
     * Width of every slider. Group cards and header bars extend 8 units past it on each side.
     */
    private static final int EDGE_W = 170;
    /**
     * Height of each slider. Together with EDGE_GAP, each row in a group advances 23 units.
     */
    private static final int EDGE_H = 18;
    private static final int EDGE_GAP = 5;
    /**
     * Vertical space between one group's last slider and the next group's first slider in the same
     * column. The 22-unit header of the next group sits inside this gap.
     */
    private static final int GROUP_GAP = 32;
    /**
     * Size of the virtual canvas that layout() scales to fit the window. Every widget position in
     * this class is measured in this space.
     */
    private static final int VIRTUAL_W = 960;
    private static final int VIRTUAL_H = 520;
    /**
     * Created anew by addHexColorControls on every rebuild, so it is null before the first rebuild
     * and replaced afterwards. That is why each method touching it checks for null.
     */
    private class_342 hexColorField;
    /**
     * True only while syncHexColorField writes the new hex text into the field.
     */
    private boolean updatingHexColorField;

    public ChimneySmokeLiveEditorScreen() {
        super(class_2561.method_43470("Smoke Live Editor"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context) {
        // Gameplay is already rendered by Minecraft. Keeping this empty avoids the default darkened background.
    }

    /**
     * Marks the editor visible in BuilderLiveEditState before any widget exists, then builds the
     * widgets through rebuild().
     */
    @Override
    protected void method_25426() {
        BuilderLiveEditState.markSmokeEditorVisible();
        rebuild();
    }

    /**
     * Slider positions are derived from the live list sizes, so a mode change that alters a
     * group's length shifts every group below it. drawEdgeHeaders repeats the same arithmetic, and
     * the two must stay in step.
     */
    private void rebuild() {
        // Rebuild also runs after a mode change and after a hex commit, and it adds every widget
        // again, so the previous set and its focus are cleared first.
        method_37067();
        method_25395(null);
        Layout l = layout();
        int leftX = l.leftX;
        int rightX = l.rightX;
        // Y of the first slider in each column. Group headers are drawn 22 units above it.
        int groupTop = 50;
        // With four shape sliders, groupHeight gives 4*18+3*5 = 87, so the optional group starts
        // at 50+87+32 = 169. Its six sliders (133) then put the smoke group at 169+133+32 = 334.
        int shapeExtraY = groupTop + groupHeight(shapeControls().size()) + GROUP_GAP;
        int leftSecondY = shapeExtraY + groupHeight(shapeExtraControls().size()) + GROUP_GAP;
        // Motion has five sliders in plume mode and six otherwise, so the colour group starts at
        // 192 or 215 respectively.
        int rightSecondY = groupTop + groupHeight(motionControls().size()) + GROUP_GAP;

        addGroup(leftX, groupTop, shapeControls());
        addGroup(leftX, shapeExtraY, shapeExtraControls());
        addGroup(leftX, leftSecondY, smokeControls());
        addGroup(rightX, groupTop, motionControls());
        addGroup(rightX, rightSecondY, colorControls());
        // The hex row sits 8 below the colour group's last slider. drawEdgeHeaders draws its label
        // 12 below and widens the colour card by 26 to enclose it.
        addHexColorControls(rightX, rightSecondY + groupHeight(colorControls().size()) + 8);

        int buttonGap = 8;
        int modeW = 92;
        int freeCameraW = 104;
        int exitEditingW = 112;
        int menuW = 76;
        // 92+8+104+8+112+8+76 = 408 units in total, so with centerX 480 the row starts at 480-204
        // = 276.
        int buttonsW = modeW + buttonGap + freeCameraW + buttonGap + exitEditingW + buttonGap + menuW;
        int buttonX = l.centerX - buttonsW / 2;
        // Rebuilding after the cycle matters because the slider lists, labels and ranges all
        // depend on the edited mode.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(editorModeLabel()), button -> {
            cycleEditedRendererMode();
            rebuild();
        }).method_46434(buttonX, l.buttonY, modeW, 18).method_46431());

        int freeCameraX = buttonX + modeW + buttonGap;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Free camera"), button -> {
            // Sets the free-camera state in BuilderLiveEditState, then replaces this screen with
            // none.
            BuilderLiveEditState.enterSmokeFreeCamera();
            class_310.method_1551().method_1507(null);
        }).method_46434(freeCameraX, l.buttonY, freeCameraW, 18).method_46431());

        int exitEditingX = freeCameraX + freeCameraW + buttonGap;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Exit editing"), button -> {
            // Turns the builder mode off and clears the smoke edit state before closing. The Menu
            // button clears the state but leaves the builder mode as it is.
            ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.OFF);
            BuilderLiveEditState.clearSmoke();
            class_310.method_1551().method_1507(null);
        }).method_46434(exitEditingX, l.buttonY, exitEditingW, 18).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Menu"), button -> {
            BuilderLiveEditState.clearSmoke();
            // Clears the smoke edit state and switches to ChimneySmokeScreen, passing null.
            class_310.method_1551().method_1507(new ChimneySmokeScreen(null));
        }).method_46434(exitEditingX + exitEditingW + buttonGap, l.buttonY, menuW, 18).method_46431());
    }

    /**
     * Stacks one EdgeSlider per spec in 23-unit steps. Each slider reads its starting value from
     * the spec getter only when constructed, so it reflects changes made elsewhere only after a
     * rebuild.
     */
    private void addGroup(int x, int y, List<ControlSpec> controls) {
        int currentY = y;
        for (ControlSpec spec : controls) {
            this.method_37063(new EdgeSlider(x, currentY, EDGE_W, EDGE_H, spec));
            currentY += EDGE_H + EDGE_GAP;
        }
    }

    private void addHexColorControls(int x, int y) {
        // Offset by 34 to leave room for the "Hex" label drawn at rightX+6. The Copy button
        // follows at +116 and ends at 170, in line with the sliders' right edge.
        hexColorField = new class_342(this.field_22793, x + 34, y, 74, 18, class_2561.method_43470("Hex color"));
        // The 32-character limit leaves room for surrounding spaces and "#" or "0x" prefixes,
        // which normalizeHexColor strips.
        hexColorField.method_1880(32);
        hexColorField.method_1852(currentHexColor());
        this.method_37063(hexColorField);
        // Copies the committed colour rather than the field text, then force-resyncs the field,
        // which discards any half-typed value.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Copy"), button -> {
            String hex = currentHexColor();
            // When field_22787 is null nothing is copied, but the field is still resynced.
            if (this.field_22787 != null) {
                this.field_22787.field_1774.method_1455(hex);
            }
            syncHexColorField(true);
        }).method_46434(x + 116, y, 54, 18).method_46431());
    }

    /**
     * Height of a column of count sliders, with no gap after the last one and 0 for an empty list.
     * For example, 6 sliders give 6*18+5*5 = 133.
     */
    private int groupHeight(int count) {
        return count <= 0 ? 0 : count * EDGE_H + Math.max(0, count - 1) * EDGE_GAP;
    }

    /**
     * Both modes show four sliders and share Height, Base and Top. The plume mode uses the texture
     * radius limits and swaps Soft for Source blend, which edits softness through a remapped
     * scale.
     */
    private List<ControlSpec> shapeControls() {
        if (editingPlumeRenderer()) {
            return List.of(
                    ControlSpec.control("Height", 0.75, 32.0, 2, this::height, this::setHeight),
                    ControlSpec.control("Base", 0.05, ChimneySmokeSettings.TEXTURE_MAX_BASE_RADIUS, 2, this::baseRadius, this::setBaseRadius),
                    ControlSpec.control("Top", 0.10, ChimneySmokeSettings.TEXTURE_MAX_TOP_RADIUS, 2, this::topRadius, this::setTopRadius),
                    ControlSpec.control("Source blend", 0.0, 4.0, 2, this::textureSourceFill, this::setTextureSourceFill)
            );
        }
        return List.of(
                ControlSpec.control("Height", 0.75, 32.0, 2, this::height, this::setHeight),
                ControlSpec.control("Base", 0.05, 8.0, 2, this::baseRadius, this::setBaseRadius),
                ControlSpec.control("Top", 0.10, 16.0, 2, this::topRadius, this::setTopRadius),
                ControlSpec.control("Soft", 0.0, 1.0, 2, this::softness, this::setSoftness)
        );
    }

    /**
     * The same six sliders appear in every mode, so the left column's third group always starts at
     * 334.
     */
    private List<ControlSpec> shapeExtraControls() {
        return List.of(
                ControlSpec.control("Height extra", 0.0, 200.0, 1, this::heightExtra, this::setHeightExtra),
                ControlSpec.control("Base extra", 0.0, 200.0, 1, this::baseRadiusExtra, this::setBaseRadiusExtra),
                ControlSpec.control("Top extra", 0.0, 200.0, 1, this::topRadiusExtra, this::setTopRadiusExtra),
                ControlSpec.control("Offset X", -2.0, 2.0, 2, this::offsetX, this::setOffsetX),
                ControlSpec.control("Offset Y", -2.0, 2.0, 2, this::offsetY, this::setOffsetY),
                ControlSpec.control("Offset Z", -2.0, 2.0, 2, this::offsetZ, this::setOffsetZ)
        );
    }

    /**
     * Plume mode relabels the same profile fields and widens their ranges to 0..24 and 0..4. Its
     * Continuity slider edits pocketContrast through textureContinuity.
     */
    private List<ControlSpec> smokeControls() {
        if (editingPlumeRenderer()) {
            return List.of(
                    ControlSpec.control("Opacity", 0.0, 24.0, 2, this::density, this::setDensity),
                    ControlSpec.control("Shape break", 0.0, 4.0, 2, this::plumeContrast, this::setPlumeContrast),
                    ControlSpec.control("Continuity", 0.0, 4.0, 2, this::textureContinuity, this::setTextureContinuity),
                    ControlSpec.control("Tail dissolve", 0.0, 4.0, 2, this::topThinness, this::setTopThinness),
                    ControlSpec.control("Top spread", 0.0, 4.0, 2, this::detachAmount, this::setDetachAmount),
                    ControlSpec.control("Puff volume", 0.0, 4.0, 2, this::cloudiness, this::setCloudiness)
            );
        }
        return List.of(
                ControlSpec.control("Density", 0.0, 6.0, 2, this::density, this::setDensity),
                ControlSpec.control("Shape var", 0.0, 3.0, 2, this::plumeContrast, this::setPlumeContrast),
                ControlSpec.control("Soft detail", 0.0, 2.5, 2, this::pocketContrast, this::setPocketContrast),
                ControlSpec.control("Top fade", 0.0, 3.0, 2, this::topThinness, this::setTopThinness),
                ControlSpec.control("Top loosen", 0.0, 3.0, 2, this::detachAmount, this::setDetachAmount),
                ControlSpec.control("Puffiness", 0.0, 3.0, 2, this::cloudiness, this::setCloudiness)
        );
    }

    /**
     * Plume mode drops the Noise slider and widens Rise, Internal roll and Curl.
     */
    private List<ControlSpec> motionControls() {
        if (editingPlumeRenderer()) {
            return List.of(
                    ControlSpec.control("Rise", 0.0, 6.0, 2, this::riseSpeed, this::setRiseSpeed),
                    ControlSpec.control("Internal roll", 0.0, 12.0, 2, this::flowSpeed, this::setFlowSpeed),
                    ControlSpec.control("Wind X", -16.0, 16.0, 2, this::windX, this::setWindX),
                    ControlSpec.control("Wind Z", -16.0, 16.0, 2, this::windZ, this::setWindZ),
                    ControlSpec.control("Curl", 0.0, 4.0, 2, this::swirl, this::setSwirl)
            );
        }
        return List.of(
                ControlSpec.control("Rise", 0.0, 4.0, 2, this::riseSpeed, this::setRiseSpeed),
                ControlSpec.control("Inner speed", 0.0, 8.0, 2, this::flowSpeed, this::setFlowSpeed),
                ControlSpec.control("Wind X", -16.0, 16.0, 2, this::windX, this::setWindX),
                ControlSpec.control("Wind Z", -16.0, 16.0, 2, this::windZ, this::setWindZ),
                ControlSpec.control("Swirl", 0.0, 2.0, 2, this::swirl, this::setSwirl),
                ControlSpec.control("Noise", 0.10, 3.0, 2, this::noiseScale, this::setNoiseScale)
        );
    }

    /**
     * Plume mode adds Detail contrast, giving six colour sliders instead of five. Night brightness
     * uses the percent spec with 0 decimals, so it shows a whole number followed by "%".
     */
    private List<ControlSpec> colorControls() {
        if (editingPlumeRenderer()) {
            return List.of(
                    ControlSpec.control("Red", 0.0, 1.0, 2, this::colorR, this::setColorR),
                    ControlSpec.control("Green", 0.0, 1.0, 2, this::colorG, this::setColorG),
                    ControlSpec.control("Blue", 0.0, 1.0, 2, this::colorB, this::setColorB),
                    ControlSpec.control("Bright", 0.0, 4.0, 2, this::brightness, this::setBrightness),
                    ControlSpec.control("Detail contrast", 0.0, ChimneySmokeSettings.DETAIL_CONTRAST_MAX, 2, this::detailContrast, this::setDetailContrast),
                    ControlSpec.percent("Night brightness", 0.0, 100.0, 0, this::nightBrightnessPercent, this::setNightBrightnessPercent)
            );
        }
        return List.of(
                ControlSpec.control("Red", 0.0, 1.0, 2, this::colorR, this::setColorR),
                ControlSpec.control("Green", 0.0, 1.0, 2, this::colorG, this::setColorG),
                ControlSpec.control("Blue", 0.0, 1.0, 2, this::colorB, this::setColorB),
                ControlSpec.control("Bright", 0.0, 4.0, 2, this::brightness, this::setBrightness),
                ControlSpec.percent("Night brightness", 0.0, 100.0, 0, this::nightBrightnessPercent, this::setNightBrightnessPercent)
        );
    }

    private String editorModeLabel() {
        return "Mode: " + ChimneySmokeSettings.labelFor(editedRendererMode());
    }

    /**
     * The selected emitter's own mode wins. Without a selection, the global
     * ChimneySmokeSettings.rendererMode is the one being edited.
     */
    private ChimneySmokeSettings.RendererMode editedRendererMode() {
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        return selected == null ? ChimneySmokeSettings.rendererMode : selected.rendererMode();
    }

    private boolean editingPlumeRenderer() {
        return ChimneySmokeSettings.isFlipbookRenderer(editedRendererMode());
    }

    /**
     * Cycles the same target that editedRendererMode reads. Emitters are marked changed only when
     * a per-emitter mode moved. The hex field is force-synced before the caller rebuilds.
     */
    private void cycleEditedRendererMode() {
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        if (selected == null) {
            ChimneySmokeSettings.cycleRendererMode();
        } else {
            selected.cycleRendererMode();
            ChimneySmokeEmitters.markChanged();
        }
        syncHexColorField(true);
    }

    /**
     * Null means no emitter is selected. Every getter and setter below uses this to choose between
     * the profile and the global settings.
     */
    private ChimneySmokeEmitters.SmokeProfile selectedProfile() {
        ChimneySmokeEmitters.Emitter selected = ChimneySmokeBuilder.selectedEmitter();
        return selected == null ? null : selected.profile();
    }

    /**
     * Only per-emitter edits are flagged here. Global edits go through ChimneySmokeSettings
     * setters and never reach this call.
     */
    private void saveSelectedIfNeeded() {
        if (selectedProfile() != null) {
            ChimneySmokeEmitters.markChanged();
        }
    }

    /**
     * Every plain getter follows this pattern: the selected profile's field if there is one,
     * otherwise the global setting of the same name.
     */
    private double height() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.height : p.height;
    }

    private double baseRadius() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.baseRadius : p.baseRadius;
    }

    private double topRadius() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.topRadius : p.topRadius;
    }

    private double heightExtra() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.heightExtra : p.heightExtra;
    }

    private double baseRadiusExtra() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.baseRadiusExtra : p.baseRadiusExtra;
    }

    private double topRadiusExtra() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.topRadiusExtra : p.topRadiusExtra;
    }

    private double offsetX() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.offsetX : p.offsetX;
    }

    private double offsetY() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.offsetY : p.offsetY;
    }

    private double offsetZ() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.offsetZ : p.offsetZ;
    }

    private double softness() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.softness : p.softness;
    }

    private double density() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.density : p.density;
    }

    private double plumeContrast() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.plumeContrast : p.plumeContrast;
    }

    private double detailContrast() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.detailContrast : p.detailContrast;
    }

    private double pocketContrast() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.pocketContrast : p.pocketContrast;
    }

    private double topThinness() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.topThinness : p.topThinness;
    }

    private double detachAmount() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.detachAmount : p.detachAmount;
    }

    private double cloudiness() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.cloudiness : p.cloudiness;
    }

    private double riseSpeed() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.riseSpeed : p.riseSpeed;
    }

    private double flowSpeed() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.flowSpeed : p.flowSpeed;
    }

    private double windX() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.windX : p.windX;
    }

    private double windZ() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.windZ : p.windZ;
    }

    private double swirl() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.swirl : p.swirl;
    }

    private double noiseScale() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        double value = p == null ? ChimneySmokeSettings.noiseScale : p.noiseScale;
        // In plume mode, a stored value below TEXTURE_MIN_NOISE_BREAK is reported as that floor,
        // matching the minimum setNoiseScale enforces in that mode.
        return editingPlumeRenderer() ? Math.max(value, ChimneySmokeSettings.TEXTURE_MIN_NOISE_BREAK) : value;
    }

    /**
     * Inverse of setTextureSourceFill. A softness of TEXTURE_MIN_SOURCE_FILL + 0.12 reads as
     * 0.12/0.24*4 = 2.0, and anything at or below the minimum reads 0.
     */
    private double textureSourceFill() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        double softnessValue = p == null ? ChimneySmokeSettings.softness : p.softness;
        // This is only a friendlier control. If the fill is high, the saved softness becomes 1.00;
        // if it is low, the saved softness becomes ~0.76.
        return clamp((softnessValue - ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL) / 0.24f * 4.0, 0.0, 4.0);
    }

    /**
     * Shows pocketContrast clamped into the Continuity slider's 0..4 range.
     */
    private double textureContinuity() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        double value = p == null ? ChimneySmokeSettings.pocketContrast : p.pocketContrast;
        return clamp(value, 0.0, 4.0);
    }

    private double colorR() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.colorR : p.colorR;
    }

    private double colorG() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.colorG : p.colorG;
    }

    private double colorB() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.colorB : p.colorB;
    }

    private double brightness() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.brightness : p.brightness;
    }

    private double nightBrightnessPercent() {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        return p == null ? ChimneySmokeSettings.nightBrightnessPercent : p.nightBrightnessPercent;
    }

    /**
     * Formats the three channels as #RRGGBB. For example, 1.0, 0.5 and 0.0 become 255, 128 and 0,
     * giving "#FF8000".
     */
    private String currentHexColor() {
        return String.format("#%02X%02X%02X",
                colorChannelToByte(colorR()),
                colorChannelToByte(colorG()),
                colorChannelToByte(colorB()));
    }

    /**
     * The channel is clamped to 0..1 first, so the result always stays within 0..255. 0.5*255 =
     * 127.5 rounds up to 128.
     */
    private int colorChannelToByte(double value) {
        return (int) Math.round(clamp(value, 0.0, 1.0) * 255.0);
    }

    /**
     * Unforced form used by the colour setters. It leaves the field alone while it is focused, so
     * a colour change never overwrites text the user is typing.
     */
    private void syncHexColorField() {
        syncHexColorField(false);
    }

    /**
     * Returns early in three cases: the field has not been built yet, the field is focused and
     * force is false, or the text already matches the current hex ignoring case. So a typed
     * "ff8000" counts as already in sync with #FF8000.
     */
    private void syncHexColorField(boolean force) {
        if (hexColorField == null) {
            return;
        }
        if (!force && hexColorField.method_25370()) {
            return;
        }
        String hex = currentHexColor();
        if (hex.equalsIgnoreCase(hexColorField.method_1882())) {
            return;
        }
        updatingHexColorField = true;
        hexColorField.method_1852(hex);
        updatingHexColorField = false;
    }

    /**
     * Runs on Enter. A valid entry updates the colour and rebuilds, which creates a fresh field
     * showing the normalized hex. Invalid text is replaced by the current colour. In both cases
     * the field ends unfocused.
     */
    private void commitHexColorField() {
        if (hexColorField == null) {
            return;
        }
        String normalized = normalizeHexColor(hexColorField.method_1882());
        if (normalized != null) {
            applyHexColor(normalized);
            rebuild();
            // The null check applies to the new field that rebuild just created.
            if (hexColorField != null) {
                hexColorField.method_25365(false);
            }
        } else {
            // Ignore typos/incomplete values. The field just reverts to the current valid colour.
            syncHexColorField(true);
            hexColorField.method_25365(false);
        }
    }

    private void revertHexColorField() {
        syncHexColorField(true);
    }

    /**
     * Accepts an optional "#" followed by an optional "0x", then exactly six hex digits. For
     * example, " #0xa1b2c3 " becomes "#A1B2C3". Null, empty, three-digit shorthand or any other
     * form yields null. Locale.ROOT keeps the upper-casing independent of the user's locale.
     */
    private String normalizeHexColor(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        if (value.length() != 6 || !value.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        return "#" + value.toUpperCase(Locale.ROOT);
    }

    /**
     * Normalizes again, so raw text is accepted too. "#FF8000" parses to 0xFF8000 and sets red
     * 1.0, green 128/255 ≈ 0.502 and blue 0.0. Each channel setter syncs the field unforced, so a
     * focused field stays untouched until the commit rebuilds it.
     */
    private void applyHexColor(String raw) {
        String normalized = normalizeHexColor(raw);
        if (normalized == null) {
            return;
        }
        int rgb = Integer.parseInt(normalized.substring(1), 16);
        setColorR(((rgb >> 16) & 0xFF) / 255.0);
        setColorG(((rgb >> 8) & 0xFF) / 255.0);
        setColorB((rgb & 0xFF) / 255.0);
    }

    /**
     * Each setter passes global values to the ChimneySmokeSettings setter unclamped. Profile
     * values are clamped into the field and then flagged through saveSelectedIfNeeded.
     */
    private void setHeight(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setHeight(v); } else { p.height = clamp(v, 0.75, 32.0); saveSelectedIfNeeded(); }
    }
    private void setBaseRadius(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        // The cap follows the edited mode: TEXTURE_MAX_BASE_RADIUS for the flipbook renderer and
        // 8.0 otherwise. The same mode check sets the top radius cap below.
        double max = editingPlumeRenderer() ? ChimneySmokeSettings.TEXTURE_MAX_BASE_RADIUS : 8.0;
        if (p == null) { ChimneySmokeSettings.setBaseRadius(v); } else { p.baseRadius = clamp(v, 0.05, max); saveSelectedIfNeeded(); }
    }
    private void setTopRadius(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        double max = editingPlumeRenderer() ? ChimneySmokeSettings.TEXTURE_MAX_TOP_RADIUS : 16.0;
        if (p == null) { ChimneySmokeSettings.setTopRadius(v); } else { p.topRadius = clamp(v, 0.10, max); saveSelectedIfNeeded(); }
    }
    private void setHeightExtra(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setHeightExtra(v); } else { p.heightExtra = clamp(v, 0.0, 200.0); saveSelectedIfNeeded(); }
    }
    private void setBaseRadiusExtra(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setBaseRadiusExtra(v); } else { p.baseRadiusExtra = clamp(v, 0.0, 200.0); saveSelectedIfNeeded(); }
    }
    private void setTopRadiusExtra(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setTopRadiusExtra(v); } else { p.topRadiusExtra = clamp(v, 0.0, 200.0); saveSelectedIfNeeded(); }
    }
    private void setOffsetX(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setOffsetX(v); } else { p.offsetX = clamp(v, -2.0, 2.0); saveSelectedIfNeeded(); }
    }
    private void setOffsetY(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setOffsetY(v); } else { p.offsetY = clamp(v, -2.0, 2.0); saveSelectedIfNeeded(); }
    }
    private void setOffsetZ(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setOffsetZ(v); } else { p.offsetZ = clamp(v, -2.0, 2.0); saveSelectedIfNeeded(); }
    }
    private void setSoftness(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setSoftness(v); } else { p.softness = clamp(v, 0.0, 1.0); saveSelectedIfNeeded(); }
    }
    private void setDensity(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        // Unlike most setters, density is clamped for the global settings as well. The cap is 24
        // in plume mode and 8 otherwise, which is above the 6.0 maximum of that mode's slider.
        double max = editingPlumeRenderer() ? 24.0 : 8.0;
        if (p == null) { ChimneySmokeSettings.setDensity(clamp(v, 0.0, max)); } else { p.density = clamp(v, 0.0, max); saveSelectedIfNeeded(); }
    }
    private void setPlumeContrast(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setPlumeContrast(v); } else { p.plumeContrast = clamp(v, 0.0, 4.0); saveSelectedIfNeeded(); }
    }
    private void setDetailContrast(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setDetailContrast(v); } else { p.detailContrast = clamp(v, 0.0, ChimneySmokeSettings.DETAIL_CONTRAST_MAX); saveSelectedIfNeeded(); }
    }
    private void setPocketContrast(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setPocketContrast(v); } else { p.pocketContrast = clamp(v, 0.0, 4.0); saveSelectedIfNeeded(); }
    }
    private void setTopThinness(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setTopThinness(v); } else { p.topThinness = clamp(v, 0.0, 4.0); saveSelectedIfNeeded(); }
    }
    private void setDetachAmount(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setDetachAmount(v); } else { p.detachAmount = clamp(v, 0.0, 4.0); saveSelectedIfNeeded(); }
    }
    private void setCloudiness(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setCloudiness(v); } else { p.cloudiness = clamp(v, 0.0, 4.0); saveSelectedIfNeeded(); }
    }
    private void setRiseSpeed(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setRiseSpeed(v); } else { p.riseSpeed = clamp(v, 0.0, 6.0); saveSelectedIfNeeded(); }
    }
    private void setFlowSpeed(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setFlowSpeed(v); } else { p.flowSpeed = clamp(v, 0.0, 12.0); saveSelectedIfNeeded(); }
    }
    private void setWindX(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setWindX(v); } else { p.windX = clamp(v, -16.0, 16.0); saveSelectedIfNeeded(); }
    }
    private void setWindZ(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setWindZ(v); } else { p.windZ = clamp(v, -16.0, 16.0); saveSelectedIfNeeded(); }
    }
    private void setSwirl(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setSwirl(v); } else { p.swirl = clamp(v, 0.0, 4.0); saveSelectedIfNeeded(); }
    }
    private void setNoiseScale(double v) {
        // The floor depends on the mode. Profile values are also capped at 5.0, while global
        // values only get the floor.
        double min = editingPlumeRenderer() ? ChimneySmokeSettings.TEXTURE_MIN_NOISE_BREAK : 0.10;
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setNoiseScale(Math.max(v, min)); } else { p.noiseScale = clamp(v, min, 5.0); saveSelectedIfNeeded(); }
    }

    private void setTextureSourceFill(double v) {
        // Map one friendly 0..4 slider onto the base softness range ~0.76..1.00.
        double fill01 = clamp(v / 4.0, 0.0, 1.0);
        // A slider value of 2 gives fill01 = 0.5 and softness TEXTURE_MIN_SOURCE_FILL + 0.12.
        // setSoftness then sends it to the profile or to the global settings.
        double softnessValue = ChimneySmokeSettings.TEXTURE_MIN_SOURCE_FILL + fill01 * 0.24f;
        setSoftness(softnessValue);
    }

    private void setTextureContinuity(double v) {
        // The on-screen "Continuity" control reuses the existing pocket contrast value.
        setPocketContrast(v);
    }

    /**
     * After a channel is stored, the hex field is resynced unforced, so slider drags update it
     * unless the user is editing it.
     */
    private void setColorR(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setColorR(v); } else { p.colorR = clamp(v, 0.0, 1.0); saveSelectedIfNeeded(); }
        // Must come after the channel is stored, because currentHexColor reads the value back
        // through the getters.
        syncHexColorField();
    }
    private void setColorG(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setColorG(v); } else { p.colorG = clamp(v, 0.0, 1.0); saveSelectedIfNeeded(); }
        syncHexColorField();
    }
    private void setColorB(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setColorB(v); } else { p.colorB = clamp(v, 0.0, 1.0); saveSelectedIfNeeded(); }
        syncHexColorField();
    }
    private void setBrightness(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setBrightness(v); } else { p.brightness = clamp(v, 0.0, 4.0); saveSelectedIfNeeded(); }
    }
    private void setNightBrightnessPercent(double v) {
        ChimneySmokeEmitters.SmokeProfile p = selectedProfile();
        if (p == null) { ChimneySmokeSettings.setNightBrightnessPercent(v); } else { p.nightBrightnessPercent = clamp(v, 0.0, 100.0); saveSelectedIfNeeded(); }
    }

    /**
     * Narrows the result to float, so callers receive float precision rather than the full double.
     */
    private float clamp(double value, double min, double max) {
        return (float) Math.max(min, Math.min(max, value));
    }

    /**
     * Converts the click into virtual coordinates before the widgets see it, because they were
     * placed in the 960x520 space. At scale 0.5 with origin (10, 20), screen point (250, 120)
     * becomes (480, 200).
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        Layout l = layout();
        // Focus is captured before the click is dispatched, so the check below can tell whether
        // this click took focus away from the hex field.
        boolean hexWasFocused = hexColorField != null && hexColorField.method_25370();
        boolean handled = super.method_25402(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
        // Clicking any slider or control should not leave the hex field looking like it is being edited.
        // If the click keeps it focused, keep the typed text; otherwise restore the current committed hex.
        if (hexWasFocused && hexColorField != null && !hexColorField.method_25370()) {
            revertHexColorField();
        }
        return handled;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        Layout l = layout();
        return super.method_25406(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
    }

    /**
     * Both drag positions and drag deltas are mapped. The deltas are only divided by scale,
     * because the origin offset cancels out in a difference.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        Layout l = layout();
        return super.method_25403(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button, deltaX / l.scale, deltaY / l.scale);
    }

    /**
     * Enter and Escape are intercepted only while the hex field is focused. Enter commits the
     * text, and Escape restores the current colour and unfocuses the field. Returning true keeps
     * either key from reaching the superclass handler.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (hexColorField != null && hexColorField.method_25370()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitHexColorField();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                revertHexColorField();
                hexColorField.method_25365(false);
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Draws under a push, a translate to the origin and a scale, so headers and widgets are
     * painted in virtual coordinates. The mouse position is converted to the same space and
     * rounded to int. The final pop restores the matrix stack.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        Layout l = layout();
        int uiMouseX = (int) Math.round(l.toVirtualX(mouseX));
        int uiMouseY = (int) Math.round(l.toVirtualY(mouseY));
        context.method_51448().method_22903();
        context.method_51448().method_22904(l.originX, l.originY, 0.0);
        context.method_51448().method_22905((float) l.scale, (float) l.scale, 1.0f);
        // Cards and labels are drawn before super, so the sliders paint on top of them.
        drawEdgeHeaders(context);
        super.method_25394(context, uiMouseX, uiMouseY, delta);
        context.method_51448().method_22909();
    }

    /**
     * Repeats rebuild's position arithmetic. If rebuild's offsets change, these must change too,
     * or the cards will not line up with the sliders.
     */
    private void drawEdgeHeaders(class_332 context) {
        Layout l = layout();
        int leftX = l.leftX;
        int rightX = l.rightX;
        int groupTop = 50;
        // Headers sit 22 units above each group's first slider, inside the 32-unit GROUP_GAP.
        int leftHeaderY = groupTop - 22;
        int rightHeaderY = groupTop - 22;
        int shapeExtraY = groupTop + groupHeight(shapeControls().size()) + GROUP_GAP;
        int leftSecondY = shapeExtraY + groupHeight(shapeExtraControls().size()) + GROUP_GAP;
        int rightSecondY = groupTop + groupHeight(motionControls().size()) + GROUP_GAP;

        int shapeExtraHeaderY = shapeExtraY - 22;
        int leftSecondHeaderY = leftSecondY - 22;
        int rightSecondHeaderY = rightSecondY - 22;

        // Soft group cards make the controls read as connected panels instead of a loose table.
        drawGroupCard(context, leftX, leftHeaderY, groupHeight(shapeControls().size()));
        drawGroupCard(context, leftX, shapeExtraHeaderY, groupHeight(shapeExtraControls().size()));
        drawGroupCard(context, leftX, leftSecondHeaderY, groupHeight(smokeControls().size()));
        drawGroupCard(context, rightX, rightHeaderY, groupHeight(motionControls().size()));
        // The colour card is 26 units taller so it covers the hex row placed 8 below the colour
        // sliders.
        drawGroupCard(context, rightX, rightSecondHeaderY, groupHeight(colorControls().size()) + 26);

        drawGroupLabel(context, "Shape", leftX, leftHeaderY);
        drawGroupLabel(context, "Shape (optional)", leftX, shapeExtraHeaderY);
        drawGroupLabel(context, editingPlumeRenderer() ? "Texture volume" : "Smoke", leftX, leftSecondHeaderY);
        drawGroupLabel(context, editingPlumeRenderer() ? "Texture motion" : "Motion", rightX, rightHeaderY);
        drawGroupLabel(context, "Color", rightX, rightSecondHeaderY);

        int hexY = rightSecondY + groupHeight(colorControls().size()) + 12;
        context.method_27535(this.field_22793, class_2561.method_43470("Hex"), rightX + 6, hexY, 0xFFEDEFF7);
    }

    /**
     * The card runs from 3 above the header to header + 18 + 6 + contentHeight. A header at 28
     * with 87 units of sliders ends at 139, 2 below the last slider's bottom at 50+87 = 137.
     */
    private void drawGroupCard(class_332 context, int x, int headerY, int contentHeight) {
        int y1 = headerY - 3;
        int y2 = headerY + EDGE_H + 6 + contentHeight;

        // Card background and border.
        context.method_25294(x - 8, y1, x + EDGE_W + 8, y2, 0x62070A10);
        context.method_49601(x - 8, y1, EDGE_W + 16, y2 - y1, 0x66515B70);
    }

    /**
     * The header bar is 19 units tall, from y-3 to y+16, and exactly as wide as the card beneath
     * it.
     */
    private void drawGroupLabel(class_332 context, String label, int x, int y) {
        context.method_25294(x - 8, y - 3, x + EDGE_W + 8, y + 16, 0xB03E4A66);
        context.method_27535(this.field_22793, class_2561.method_43470(label), x + 6, y + 3, 0xFFF6F6FF);
    }

    /**
     * Column positions and the button row are fixed virtual values, and only the origin and scale
     * depend on the window. 774+170 = 944 leaves the same 16-unit margin on the right as the left
     * column has.
     */
    private Layout layout() {
        double scale = uniformUiScale();
        // Content is centred horizontally. originX goes negative when 960 * scale is wider than
        // the screen, while originY never goes below 4.
        double originX = (this.field_22789 - VIRTUAL_W * scale) / 2.0;
        double originY = Math.max(4.0, (this.field_22790 - VIRTUAL_H * scale) / 2.0);
        int leftX = 16;
        int rightX = 774;
        int centerX = 480;
        int buttonY = 486;
        return new Layout(originX, originY, scale, leftX, rightX, centerX, buttonY);
    }

    /**
     * Fits the canvas with a 12-pixel allowance in each direction, never enlarges beyond 1.0, and
     * never goes below 0.45, which overrides the 0.25 floors. A 700x400 window gives min(688/960,
     * 388/520) ≈ min(0.717, 0.746) = 0.717.
     */
    private double uniformUiScale() {
        double scale = 1.0;
        scale = Math.min(scale, Math.max(0.25, (this.field_22789 - 12) / (double) VIRTUAL_W));
        scale = Math.min(scale, Math.max(0.25, (this.field_22790 - 12) / (double) VIRTUAL_H));
        return Math.max(0.45, Math.min(1.0, scale));
    }

    /**
     * A virtual point maps to screen as origin + virtual*scale. The two methods below invert that,
     * with scale floored at 0.0001 so the division never uses zero.
     */
    private record Layout(double originX, double originY, double scale, int leftX, int rightX, int centerX, int buttonY) {
        double toVirtualX(double screenX) {
            return (screenX - originX) / Math.max(0.0001, scale);
        }

        double toVirtualY(double screenY) {
            return (screenY - originY) / Math.max(0.0001, scale);
        }
    }

    /**
     * One slider's description: its range, display decimals and suffix, plus a getter and setter
     * bound to this screen's methods.
     */
    private record ControlSpec(String label, double min, double max, int decimals, String suffix, DoubleSupplier getter, DoubleConsumer setter) {
        static ControlSpec control(String label, double min, double max, int decimals, DoubleSupplier getter, DoubleConsumer setter) {
            return new ControlSpec(label, min, max, decimals, "", getter, setter);
        }

        static ControlSpec percent(String label, double min, double max, int decimals, DoubleSupplier getter, DoubleConsumer setter) {
            return new ControlSpec(label, min, max, decimals, "%", getter, setter);
        }

        /**
         * A 0..1 range with no decimals is shown as a switch that reads ON from 0.5 up. Otherwise
         * a decimals value of 0 or less rounds to an integer, so 37.6 with the "%" suffix shows
         * "38%". String.format uses the default locale, so the decimal separator follows that
         * locale.
         */
        String valueText(double value) {
            if (decimals <= 0 && min == 0.0 && max == 1.0) {
                return value >= 0.5 ? "ON" : "OFF";
            }
            String text = decimals <= 0 ? Integer.toString((int) Math.round(value)) : String.format("%." + decimals + "f", value);
            return suffix.isEmpty() ? text : text + suffix;
        }

        String message(double value) {
            return label + ": " + valueText(value);
        }
    }

    /**
     * Holds a 0..1 position in field_22753 and maps it linearly onto the spec range. The spec
     * getter is read only in the constructor.
     */
    private static final class EdgeSlider extends class_357 {
        private final ControlSpec spec;

        EdgeSlider(int x, int y, int width, int height, ControlSpec spec) {
            // The starting position is the current value normalized into the range. Wind X at 4.0
            // in -16..16 starts at 20/32 = 0.625.
            super(x, y, width, height, class_2561.method_43470(""), normalize(spec.getter().getAsDouble(), spec.min(), spec.max()));
            this.spec = spec;
            // The message text depends on spec, so it is set only after the field has been
            // assigned.
            this.method_25346();
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // Background and fill colours switch on field_22763, while the border and knob colours
            // switch on method_49606.
            int bg = this.field_22763 ? 0xE0101218 : 0x99101218;
            int border = this.method_49606() ? 0xFFDEE6FF : 0x99465266;
            int trackBg = 0xCC2C3444;
            int fill = this.field_22763 ? 0xFFD6DCE8 : 0xFF9EA8BA;
            class_327 renderer = class_310.method_1551().field_1772;

            // A small background and border keep the text readable.
            context.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, bg);
            context.method_49601(this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, border);

            double actual = actualValue();
            context.method_27535(renderer, class_2561.method_43470(spec.label()), this.method_46426() + 6, this.method_46427() + 3, 0xFFEDEFF7);
            String valueText = spec.valueText(actual);
            int valueW = renderer.method_1727(valueText);
            context.method_27535(renderer, class_2561.method_43470(valueText), this.method_46426() + this.field_22758 - 6 - valueW, this.method_46427() + 3, 0xFFFFD6A0);

            int trackX = this.method_46426() + 6;
            int trackW = this.field_22758 - 12;
            int trackY = this.method_46427() + this.field_22759 - 5;
            context.method_25294(trackX, trackY, trackX + trackW, trackY + 2, trackBg);
            // The fill width follows the normalized position. 0.625 of the 158-unit track gives
            // 98.75, which rounds to 99.
            int fillW = (int) Math.round(trackW * this.field_22753);
            context.method_25294(trackX, trackY, trackX + fillW, trackY + 2, fill);

            int knobW = 4;
            int knobH = 9;
            // The knob travels over trackW - 4, so at position 1.0 its right edge is flush with
            // the end of the track.
            int knobX = trackX + (int) Math.round((trackW - knobW) * this.field_22753);
            int knobY = trackY - 4;
            context.method_25294(knobX - 1, knobY - 1, knobX + knobW + 1, knobY + knobH + 1, 0xAA000000);
            context.method_25294(knobX, knobY, knobX + knobW, knobY + knobH, this.method_49606() ? 0xFFF5F7FF : 0xFFD4DAE8);
        }

        @Override
        protected void method_25346() {
            this.method_25355(class_2561.method_43470(spec.message(actualValue())));
        }

        /**
         * Specs shown as integers snap the value they push. Night brightness at position 0.426
         * gives 42.6 and sends 43, while the slider keeps its unrounded position.
         */
        @Override
        protected void method_25344() {
            double actual = actualValue();
            if (spec.decimals() <= 0) {
                actual = Math.round(actual);
            }
            spec.setter().accept(actual);
            this.method_25346();
        }

        /**
         * Linear map from position to range. Position 0.5 on the Rise range 0..6 gives 3.0.
         */
        private double actualValue() {
            return spec.min() + (spec.max() - spec.min()) * this.field_22753;
        }

        /**
         * Returns 0 for an empty or inverted range, and clamps values outside the range. A stored
         * value above the slider maximum, such as a global density of 8 against a 0..6 slider,
         * therefore starts at the right end.
         */
        private static double normalize(double value, double min, double max) {
            if (max <= min) {
                return 0.0;
            }
            return Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
        }
    }
}
