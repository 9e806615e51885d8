package com.example.mathiasfabric;

import com.example.mathiasfabric.client.BuilderLiveEditState;
import com.example.mathiasfabric.client.ChimneySmokeBuilder;
import com.example.mathiasfabric.client.ChimneySmokeLiveEditorScreen;
import com.example.mathiasfabric.client.ChimneySmokeScreen;
import com.example.mathiasfabric.client.ServerBuilderClientNetworking;
import com.example.mathiasfabric.client.SmokeEmitterEditOverlay;
import com.example.mathiasfabric.post.ChimneyPostProcessor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MathiasFabricClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("mathiasfabric");

    /**
     * The current world's dimension id, e.g. "minecraft:the_nether". With no world this is
     * "minecraft:overworld", the same default a saved emitter without a dimension gets.
     */
    public static String currentDimensionKey() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return "minecraft:overworld";
        return client.field_1687.method_27983().method_29177().toString();
    }

    /**
     * Joins the parts that nothing else starts: the builder networking, the menu key, right clicks
     * in builder mode, the HUD, and the smoke and marker passes after the world is drawn.
     */
    @Override
    public void onInitializeClient() {
        ServerBuilderClientNetworking.register();
        class_304 menuKey = KeyBindingHelper.registerKeyBinding(new class_304("key.mathiasfabric.menu", GLFW.GLFW_KEY_K, "key.categories.mathiasfabric"));

        // While a builder mode is on, right clicks go to the builder instead of the game: the use
        // key's presses are taken here, before the game reads them this tick. In EDIT mode with
        // the free camera on, a right click returns to the live editor's sliders.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (!ChimneySmokeBuilder.enabled() || client.field_1755 != null || client.field_1687 == null || client.field_1724 == null) return;
            while (client.field_1690.field_1904.method_1436()) {
                if (ChimneySmokeBuilder.mode() == ChimneySmokeBuilder.Mode.EDIT && BuilderLiveEditState.smokeFreeCamera()) {
                    client.method_1507(new ChimneySmokeLiveEditorScreen());
                    return;
                }
                ChimneySmokeBuilder.handleRightClick();
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ServerBuilderClientNetworking.clientTick();
            while (menuKey.method_1436()) {
                client.method_1507(new ChimneySmokeScreen(client.field_1755));
            }
        });

        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> ChimneySmokeBuilder.renderHud(drawContext));
        // The markers are drawn after the smoke, so they lie over it.
        WorldRenderEvents.LAST.register(context -> {
            ChimneyPostProcessor.render(context);
            SmokeEmitterEditOverlay.render(context);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ChimneyPostProcessor.resetTransientWorldState());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ChimneyPostProcessor.resetTransientWorldState());
    }
}
