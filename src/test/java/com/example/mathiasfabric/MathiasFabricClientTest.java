/*
 * Drives the client through TestClient ticks and checks three behaviours: the menu key binding
 * opens ChimneySmokeScreen, a press in builder mode is taken by ChimneySmokeBuilder instead of the
 * game, and currentDimensionKey follows the client's world. Each test begins from the fresh state
 * that TestClient.start or connect sets up, so no test depends on the order the tests run in.
 */
package com.example.mathiasfabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.example.mathiasfabric.client.BuilderLiveEditState;
import com.example.mathiasfabric.client.ChimneySmokeBuilder;
import com.example.mathiasfabric.client.ChimneySmokeLiveEditorScreen;
import com.example.mathiasfabric.client.ChimneySmokeScreen;
import com.example.mathiasfabric.standin.SmokeServerStandIn;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

class MathiasFabricClientTest {
    @Test
    void menuKeyOpensTheMenu() {
        class_310 client = TestClient.start();
        // The binding is found by its translation key among all registered bindings, and
        // orElseThrow fails the test if none uses that key.
        KeyBindingHelper.BINDINGS.stream().filter(key -> key.translationKey.equals("key.mathiasfabric.menu")).findFirst().orElseThrow().press();
        // The press is handled during a tick, so the open screen is checked only after one.
        TestClient.tick();
        assertInstanceOf(ChimneySmokeScreen.class, client.field_1755);
    }

    @Test
    void rightClickInBuilderModeGoesToTheBuilderNotTheGame() {
        TestClient.connect(SmokeServerStandIn.Standing.BUILDER);
        class_310 client = class_310.method_1551();
        ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.PLACE);
        client.field_1690.field_1904.press();
        TestClient.tick();
        // A false result is taken to mean the builder consumed the press before the game could see
        // it.
        assertFalse(client.field_1690.field_1904.method_1436(), "the press reached the game");
        assertEquals("Sent smoke placement request to server.", ChimneySmokeBuilder.status());

        ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.EDIT);
        // Free camera is entered before the second press, and with EDIT mode that press is
        // expected to open the live editor instead of sending a placement.
        BuilderLiveEditState.enterSmokeFreeCamera();
        client.field_1690.field_1904.press();
        TestClient.tick();
        assertInstanceOf(ChimneySmokeLiveEditorScreen.class, client.field_1755);
    }

    @Test
    void dimensionKeyFollowsTheWorld() {
        class_310 client = TestClient.start();
        client.field_1687 = new class_638(new class_2960("minecraft", "the_nether"), false);
        assertEquals("minecraft:the_nether", MathiasFabricClient.currentDimensionKey());
        // With no world at all, the key falls back to the overworld.
        client.field_1687 = null;
        assertEquals("minecraft:overworld", MathiasFabricClient.currentDimensionKey());
    }
}
