/*
 * Tests the Configuration and Server Control screens end to end. Each test connects with a
 * Standing, places emitters through requestPlaceSmoke, opens a screen, then types and clicks
 * through the helpers and ticks so the server's replies reach ChimneySmokeEmitters and
 * ServerBuilderClientNetworking. The click helpers map virtual layout points to screen points
 * through BuilderPermissionScreen.Frame, so tests address widgets in the same space the screens
 * lay them out in. Each test ends by rendering the updated screen, which fails the test if drawing
 * throws.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.TestClient;
import com.example.mathiasfabric.standin.SmokeServerStandIn.Standing;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The Configuration and Server Control screens driven as a player drives them: clicks at screen
 * coordinates, typed characters, then ticks for the server stand-in's answers.
 */
class BuilderScreensTest {
    @Nested
    class Configuration {
        @Test
        void builderRenamesAnEmitterAndTheServerSendsTheNameBack() {
            // The emitter is selected before the screen opens, so the screen is built with it
            // already selected.
            TestClient.connect(Standing.BUILDER);
            ChimneySmokeEmitters.Emitter emitter = place(new class_243(2.0D, 64.0D, 0.0D));
            ChimneySmokeBuilder.select(emitter);
            class_437 screen = open(new BuilderPermissionScreen(null));

            // Index 0 is the first text field in the screen's child order, and the test relies on
            // the name field being listed first.
            type(screen, fields(screen).get(0), "Kiln");
            click(screen, button(screen, "Rename"));
            // The rename request goes out on the click, and this tick delivers the answer, after
            // which both the stored emitter and the field hold the new name.
            TestClient.tick();

            assertEquals("Kiln", ChimneySmokeEmitters.byId(emitter.id()).customName());
            assertEquals("Kiln", fields(screen).get(0).method_1882());
            // A builder who is not an admin gets no editor or public controls.
            assertTrue(screen.method_25396().stream().noneMatch(w -> w.method_25369().getString().equals("Add editor")));
            render(screen);
        }

        @Test
        void adminAddsAnUnknownNameAsPendingEditor() {
            // ADMIN standing is needed for the Add editor control, which the builder test above
            // expects to be absent.
            TestClient.connect(Standing.ADMIN);
            ChimneySmokeEmitters.Emitter emitter = place(new class_243(2.0D, 64.0D, 0.0D));
            class_437 screen = open(new BuilderPermissionScreen(null));

            // Steve is not a known player, so the editor is expected under the token
            // pending:Steve, displayed with a (pending) suffix.
            type(screen, fields(screen).get(1), "Steve");
            click(screen, button(screen, "Add editor"));
            TestClient.tick();

            assertTrue(ChimneySmokeEmitters.byId(emitter.id()).editors().contains("pending:Steve"));
            assertEquals("Steve (pending)", ServerBuilderClientNetworking.nameForUuid("pending:Steve"));
            render(screen);
        }
    }

    @Nested
    class ServerControl {
        @Test
        void adminAddsABuilderAndTheNextAdminSyncListsIt() {
            TestClient.connect(Standing.ADMIN);
            class_437 screen = open(new BuilderAdminScreen(null));

            // Alex is likewise unknown, so the builder entry is expected to carry the pending:Alex
            // token.
            type(screen, fields(screen).get(0), "Alex");
            click(screen, button(screen, "Add builder"));
            TestClient.tick();

            assertTrue(ServerBuilderClientNetworking.allowedBuilders().stream()
                    .anyMatch(entry -> entry.displayName().equals("Alex (pending)") && entry.token().equals("pending:Alex")));
            render(screen);
        }

        @Test
        void teleportingToAnEmitterMovesThePlayerThere() {
            class_310 client = class_310.method_1551();
            TestClient.connect(Standing.ADMIN);
            place(new class_243(12.5D, 70.0D, -5.5D));
            class_437 screen = open(new BuilderAdminScreen(null));
            // An extra tick before clicking lets any reply the screen asked for on opening fill
            // its emitter list.
            TestClient.tick();

            // The first emitter row starts at virtual (264, 58).
            clickVirtual(screen, 300, 66);
            click(screen, button(screen, "Teleport to selected"));
            TestClient.tick();

            class_243 pos = client.field_1724.method_19538();
            // Comparing the coordinates as lists reports all three in one failure message.
            assertEquals(List.of(12.5D, 70.0D, -5.5D), List.of(pos.field_1352, pos.field_1351, pos.field_1350));
            render(screen);
        }
    }

    private static ChimneySmokeEmitters.Emitter place(class_243 pos) {
        // Uses the builder's current placement profile, as a player's placement would.
        ServerBuilderClientNetworking.requestPlaceSmoke(pos, ChimneySmokeBuilder.placementProfile());
        TestClient.tick();
        List<ChimneySmokeEmitters.Emitter> emitters = ChimneySmokeEmitters.all();
        // The last entry of all() is taken as the emitter just placed.
        return emitters.get(emitters.size() - 1);
    }

    private static class_437 open(class_437 screen) {
        // Returns the screen it was given, so a test can open it and keep it in one expression.
        class_310.method_1551().method_1507(screen);
        return screen;
    }

    static List<class_342> fields(class_437 screen) {
        // Text fields in the order the screen lists its children; the tests index into this list.
        return screen.method_25396().stream().filter(w -> w instanceof class_342).map(w -> (class_342) w).toList();
    }

    private static class_4185 button(class_437 screen, String label) {
        // Picks the first button whose label text matches exactly, and orElseThrow fails the test
        // when no button has that label.
        return screen.method_25396().stream()
                .filter(w -> w instanceof class_4185 && w.method_25369().getString().equals(label))
                .map(w -> (class_4185) w).findFirst().orElseThrow();
    }

    private static void type(class_437 screen, class_342 field, String text) {
        // Clicking the field first directs the characters sent next to that field.
        click(screen, field);
        for (char c : text.toCharArray()) {
            // Each character is sent on its own, with 0 as the second argument.
            screen.method_25400(c, 0);
        }
    }

    private static void click(class_437 screen, class_339 widget) {
        // Clicks at method_46426 plus half of field_22758 and method_46427 plus half of
        // field_22759, so values 10, 100, 20 and 20 give the virtual point (60, 30).
        clickVirtual(screen, widget.method_46426() + widget.field_22758 / 2.0D, widget.method_46427() + widget.field_22759 / 2.0D);
    }

    /**
     * Widgets sit in the screens' virtual layout; the click is made at the matching screen point.
     */
    private static void clickVirtual(class_437 screen, double x, double y) {
        // Frame.of takes the screen's field_22789 and field_22790, and a virtual point maps to
        // origin plus point times scale; with origin (40, 10) and scale 2, virtual (300, 66) lands
        // at (640, 142).
        BuilderPermissionScreen.Frame f = BuilderPermissionScreen.Frame.of(screen.field_22789, screen.field_22790);
        // Press and release are sent at the same point to make a full click, with 0 as the third
        // argument.
        screen.method_25402(f.originX() + x * f.scale(), f.originY() + y * f.scale(), 0);
        screen.method_25406(f.originX() + x * f.scale(), f.originY() + y * f.scale(), 0);
    }

    private static void render(class_437 screen) {
        // Only checks that drawing completes after the update; nothing about the drawn output is
        // asserted.
        screen.method_25394(new class_332(1280, 720, 2.0D), 0, 0, 0.0F);
    }
}
