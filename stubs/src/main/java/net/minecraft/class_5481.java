package net.minecraft;

/**
 * Stand-in for the game's OrderedText: one wrapped line of text.
 */
public record class_5481(String string) {
}
