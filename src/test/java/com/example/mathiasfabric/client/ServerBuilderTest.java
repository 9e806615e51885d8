package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mathiasfabric.TestClient;
import com.example.mathiasfabric.standin.SmokeServerStandIn.Standing;

import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_3965;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The builder jobs end to end: the client's requests go to the server stand-in, and only what it
 * sends back reaches the client's emitters, rights and chat.
 */
class ServerBuilderTest {
    @Test
    void builderPlacesAndDeletesWithRightClicks() {
        class_310 client = class_310.method_1551();
        TestClient.connect(Standing.BUILDER);
        ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.PLACE);
        // Placement targets the block under the crosshair; the emitter is expected on top of it.
        aimAtBlock(2, 63, 0);
        rightClick();

        List<ChimneySmokeEmitters.Emitter> emitters = ChimneySmokeEmitters.all();
        assertEquals(1, emitters.size());
        ChimneySmokeEmitters.Emitter placed = emitters.get(0);
        String uuid = client.field_1724.method_5667().toString();
        // Block (2, 63, 0) gives the centre of its top face: 2 + 0.5, 63 + 1, 0 + 0.5.
        assertAt(2.5D, 64.0D, 0.5D, placed.pos());
        assertEquals("minecraft:overworld", placed.dimension());
        assertEquals(uuid, placed.ownerUuid());
        // The placer becomes owner and the only editor, both by UUID string.
        assertEquals(Set.of(uuid), placed.editors());
        // The chat line carries the id the server assigned, so it is read from the placed emitter.
        assertEquals("Placed smoke emitter " + placed.id() + ".", lastMessage());

        ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.DELETE);
        // Same aim as the placement, so the delete hits the emitter just placed.
        rightClick();
        assertTrue(ChimneySmokeEmitters.all().isEmpty());
        assertEquals("Deleted smoke emitter " + placed.id() + ".", lastMessage());
    }

    @Test
    void playerWithNoStandingIsRefusedByTheServer() {
        TestClient.connect(Standing.PLAYER);
        // Rights arrive in a sync on connect; without it canBuild() would not reflect the server's
        // answer.
        assertTrue(ServerBuilderClientNetworking.permissionSyncReceived());
        assertFalse(ServerBuilderClientNetworking.canBuild());
        // The client refuses the mode itself, so the request is sent as a modified client would.
        ServerBuilderClientNetworking.requestPlaceSmoke(new class_243(1.0D, 64.0D, 1.0D), ChimneySmokeBuilder.placementProfile());
        // The tick delivers the request and brings back the refusal as a chat message.
        TestClient.tick();
        assertEquals("You are not allowed to place smoke emitters on this server.", lastMessage());
        // A fresh sync shows the server stored nothing; an empty list before it would only show
        // the client added nothing.
        ServerBuilderClientNetworking.requestSync();
        TestClient.tick();
        assertTrue(ChimneySmokeEmitters.all().isEmpty());
    }

    @Test
    void adminSyncGivesAdminsAndBuildersTheirRights() {
        TestClient.connect(Standing.ADMIN);
        assertTrue(ServerBuilderClientNetworking.isAdmin());
        assertTrue(ServerBuilderClientNetworking.canBuild());
        // The first allowed builder is expected to be the admin's own UUID, marked as coming from
        // admin standing.
        ServerBuilderClientNetworking.BuilderEntry admin = ServerBuilderClientNetworking.allowedBuilders().get(0);
        assertEquals(class_310.method_1551().field_1724.method_5667().toString(), admin.uuid());
        assertTrue(admin.adminBacked());

        // Reconnecting replaces the rights from the first connection: builder keeps building but
        // loses admin.
        TestClient.connect(Standing.BUILDER);
        assertFalse(ServerBuilderClientNetworking.isAdmin());
        assertTrue(ServerBuilderClientNetworking.canBuild());
    }

    @Test
    void liveEditorChangesOneEmitterThroughTheServer() {
        class_310 client = class_310.method_1551();
        TestClient.connect(Standing.BUILDER);
        // Two emitters on different blocks; only the first is aimed at below, so the second shows
        // the edit touches one.
        long edited = place(2.5D, 64.0D, 0.5D).id();
        long other = place(8.5D, 64.0D, 0.5D).id();
        // Read before the edit, for the check that the other emitter kept its red.
        float otherRed = ChimneySmokeEmitters.byId(other).profile().colorR;
        ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.EDIT);
        aimAtBlock(2, 63, 0);
        rightClick();
        class_437 editor = client.field_1755;
        // The right click in EDIT mode is expected to open the live editor as the current screen.
        assertTrue(editor instanceof ChimneySmokeLiveEditorScreen);

        // The first text field of the editor is the hex colour field.
        class_342 hex = BuilderScreensTest.fields(editor).get(0);
        // Focus is needed for the key and character events to reach the field.
        editor.method_25395(hex);
        // Clears the field one backspace at a time; it would loop forever if backspace stopped
        // deleting.
        while (!hex.method_1882().isEmpty()) {
            editor.method_25404(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        }
        for (char c : "#FF8000".toCharArray()) {
            // Typed character by character, as the window's character events deliver them.
            editor.method_25400(c, 0);
        }
        // Enter submits the colour; the tick then carries it to the server.
        editor.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        TestClient.tick();

        // A fresh sync shows what the server kept.
        ServerBuilderClientNetworking.requestSync();
        TestClient.tick();
        ChimneySmokeEmitters.SmokeProfile profile = ChimneySmokeEmitters.byId(edited).profile();
        // #FF8000 gives red 255/255 = 1.0, green 0x80 = 128, so 128/255, and blue 0.
        assertEquals(List.of(1.0F, 128.0F / 255.0F, 0.0F), List.of(profile.colorR, profile.colorG, profile.colorB));
        assertEquals(otherRed, ChimneySmokeEmitters.byId(other).profile().colorR);
    }

    private static void aimAtBlock(int x, int y, int z) {
        // Every placement, delete and edit in these tests reads its target from this hit.
        class_310.method_1551().field_1765 = new class_3965(class_239.class_240.field_1332, new class_2338(x, y, z));
    }

    private static void rightClick() {
        // press() records one press of the use key; the tick lets the mod's tick handler consume
        // it.
        class_310.method_1551().field_1690.field_1904.press();
        TestClient.tick();
    }

    private static ChimneySmokeEmitters.Emitter place(double x, double y, double z) {
        ServerBuilderClientNetworking.requestPlaceSmoke(new class_243(x, y, z), ChimneySmokeBuilder.placementProfile());
        TestClient.tick();
        // Takes the last emitter in the list, so it relies on new emitters being appended at the
        // end.
        return ChimneySmokeEmitters.all().get(ChimneySmokeEmitters.all().size() - 1);
    }

    private static void assertAt(double x, double y, double z, class_243 pos) {
        // Exact double comparison, fine for the half-block values used here.
        assertEquals(List.of(x, y, z), List.of(pos.field_1352, pos.field_1351, pos.field_1350));
    }

    private static String lastMessage() {
        List<String> messages = class_310.method_1551().field_1724.messages;
        // Throws IndexOutOfBoundsException when no chat message has arrived.
        return messages.get(messages.size() - 1);
    }
}
