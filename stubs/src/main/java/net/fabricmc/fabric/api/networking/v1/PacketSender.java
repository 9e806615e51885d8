package net.fabricmc.fabric.api.networking.v1;

/**
 * Stand-in for Fabric API's PacketSender, handed to receivers and connection listeners.
 */
public interface PacketSender {
}
