/*
 * Checks three client-side rules: which emitter marker the edit overlay picks when two lie along
 * the view ray, that the menu's help text scrolls to its last line, and that the adaptive-distance
 * slider's label shows the value it stored. Menu buttons are pressed through click(), which finds
 * a widget by its exact label and presses one pixel inside its top-left corner. Markers are built
 * by emitter() and placed into the store as server data.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.TestClient;
import com.example.mathiasfabric.standin.SmokeServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_310;
import net.minecraft.class_5481;

import org.junit.jupiter.api.Test;

/**
 * Rules of the marker pick and the menu's help and ray-settings views.
 */
class FirstCommitRulesTest {
    @Test
    void theNearerMarkerIsPickedWhetherHitThroughItsSphereOrItsBox() {
        // The admin standing is the one under which both markers are expected to be pickable for
        // editing.
        TestClient.connect(SmokeServerStandIn.Standing.ADMIN);
        // The eye is at (0, 65.62, 0) looking along +z. The far marker's sphere is hit 10 m away;
        // the near one is missed by its sphere but its taller pick box is entered at 3.47 m.
        ChimneySmokeEmitters.upsertFromServer(emitter(101L, 0.3D, 65.2D, 10.0D));
        ChimneySmokeEmitters.upsertFromServer(emitter(102L, 0.0D, 64.6D, 4.0D));
        // The near marker's centre is at z = 4, so a box entered at 3.47 m has its near face 0.53
        // m in front of that centre; 3.47 < 10 is what makes 102 win.
        assertEquals(102L, SmokeEmitterEditOverlay.pickEditableEmitter().id());
    }

    @Test
    void helpScrollsUntilItsLastLineIsInView() {
        class_310 client = TestClient.start();
        // Kept so the shared client gets its own window back before the asserts, which may fail
        // and leave the method early.
        class_1041 window = client.window;
        // A narrow window, where the help text wraps into many lines.
        client.window = new class_1041(0L, 640, 480, 2.0D);
        ChimneySmokeScreen screen = new ChimneySmokeScreen(null);
        client.method_1507(screen);
        click(screen, "Help / Info");
        // A scroll far past the end; the view is expected to clamp at its last line rather than
        // scroll the text out of sight.
        screen.method_25401(0.0D, 0.0D, -1000.0D);
        List<String> lines = new ArrayList<>();
        List<Integer> tops = new ArrayList<>();
        // Same size and scale as the window; the override records each drawn line's text and top
        // y, then calls super, so drawing itself is unchanged.
        screen.method_25394(new class_332(640, 480, 2.0D) {
            @Override
            public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
                lines.add(text.string());
                tops.add(y);
                return super.method_35720(textRenderer, text, x, y, color);
            }
        }, 0, 0, 0.0F);
        client.window = window;
        // "exactly." ends the help's last line; the message shows the actual last line if it is
        // not.
        assertTrue(lines.get(lines.size() - 1).endsWith("exactly."), lines.get(lines.size() - 1));
        // The panel's text band ends 50 above the bottom of the 240-high screen.
        assertTrue(tops.get(tops.size() - 1) + 10 <= 240 - 50, "last line at " + tops.get(tops.size() - 1));
    }

    @Test
    void adaptiveDistanceLabelNamesTheStoredQuarterMetres() {
        class_310 client = TestClient.start();
        ChimneySmokeScreen screen = new ChimneySmokeScreen(null);
        client.method_1507(screen);
        click(screen, "Ray Settings");
        // Found by the label's fixed prefix, since the number after it changes with the value.
        class_357 slider = (class_357) screen.method_25396().stream()
                .filter(widget -> widget.method_25369().getString().startsWith("1/16 <= ")).findFirst().orElseThrow();
        // 0.07 of the track is 10.5 m.
        slider.method_25402(slider.method_46426() + 4 + 0.07D * (slider.field_22758 - 8), slider.method_46427() + 1, 0);
        // The click must store the value exactly, not just move the handle.
        assertEquals(10.5D, ChimneySmokeSettings.adaptiveSixteenthDistance);
        // The label shows the stored value with two decimals followed by m.
        assertEquals("1/16 <= 10.50m", slider.method_25369().getString());
    }

    private static void click(ChimneySmokeScreen screen, String label) {
        // orElseThrow fails the test when no widget has exactly this label.
        class_339 button = screen.method_25396().stream().filter(widget -> widget.method_25369().getString().equals(label)).findFirst().orElseThrow();
        button.method_25402(button.method_46426() + 1, button.method_46427() + 1, 0);
    }

    private static ChimneySmokeEmitters.Emitter emitter(long id, double x, double y, double z) {
        // A RAYMARCH emitter in the overworld with the default profile for each mode, an empty
        // name and owner, and no editors.
        return new ChimneySmokeEmitters.Emitter(id, "minecraft:overworld", x, y, z, 0.0F, ChimneySmokeSettings.RendererMode.RAYMARCH,
                ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.RAYMARCH),
                ChimneySmokeSettings.defaultProfileFor(ChimneySmokeSettings.RendererMode.TEXTURE), false, "", "", true, Set.of());
    }
}
