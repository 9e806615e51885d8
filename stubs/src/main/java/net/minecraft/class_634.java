package net.minecraft;

/**
 * Stand-in for the game's ClientPlayNetworkHandler, the connection handed to networking callbacks.
 */
public class class_634 {
}
