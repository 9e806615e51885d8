package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Stand-in for Fabric API's client play networking. Receivers are kept by channel id; a sent
 * packet goes to the server the host connected (connection), and a packet from that server is
 * handed to its receiver by receive.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();
    private static final class_634 HANDLER = new class_634();
    private static final PacketSender SENDER = new PacketSender() {
    };
    /**
     * The connected server's inbox, or null with no server that has the mod.
     */
    public static BiConsumer<class_2960, class_2540> connection;

    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static boolean canSend(class_2960 channel) {
        return connection != null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        if (connection == null) throw new IllegalStateException("Cannot send " + channel + ": not connected");
        connection.accept(channel, buf);
    }

    /**
     * Hands a packet from the server to the receiver registered for its channel; one with none
     * is dropped, as the game drops unknown channels.
     */
    public static void receive(class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        if (handler != null) handler.receive(class_310.method_1551(), HANDLER, buf, SENDER);
    }

    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
