package net.minecraft;

/**
 * Stand-in for the game's DimensionType record; only whether it has sky light.
 */
public record class_2874(boolean comp_642) {
}
