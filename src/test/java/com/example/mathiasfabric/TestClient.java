package com.example.mathiasfabric;

import com.example.mathiasfabric.client.ChimneySmokeBuilder;
import com.example.mathiasfabric.standin.SmokeServerStandIn;

import java.io.IOException;
import java.nio.file.Files;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Starts the mod once per test run, the way the host does, and gives each test a fresh world and
 * player, connected to the server stand-in or to none.
 */
public final class TestClient {
    private static boolean started;
    private static SmokeServerStandIn server;

    private TestClient() {
    }

    /**
     * A fresh overworld and player standing at the origin, no screen open, builder mode off and no
     * server.
     */
    public static class_310 start() {
        class_310 client = class_310.method_1551();
        if (!started) {
            try {
                System.setProperty("mathiasfabric.configDir", Files.createTempDirectory("mathiasfabric-config").toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            new MathiasFabricClient().onInitializeClient();
            started = true;
        }
        if (server != null) server.disconnect();
        server = null;
        client.field_1755 = null;
        ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.OFF);
        client.field_1687 = new class_638(new class_2960("minecraft", "overworld"), true);
        client.field_1724 = new class_746("Builder", new class_243(0.0D, 64.0D, 0.0D));
        client.field_1765 = null;
        tick();
        return client;
    }

    /**
     * Connects the player to the server stand-in with this standing and runs ticks until the
     * server's answers have arrived.
     */
    public static SmokeServerStandIn connect(SmokeServerStandIn.Standing standing) {
        start();
        server = new SmokeServerStandIn(standing);
        server.connect();
        tick();
        tick();
        return server;
    }

    /**
     * One client tick as the host runs it: start listeners, queued tasks, end listeners.
     */
    public static void tick() {
        class_310 client = class_310.method_1551();
        ClientTickEvents.START_CLIENT_TICK.listeners().forEach(listener -> listener.onStartTick(client));
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        client.runTasks();
    }
}
