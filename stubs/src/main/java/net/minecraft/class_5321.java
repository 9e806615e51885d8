package net.minecraft;

/**
 * Stand-in for the game's RegistryKey: here only the key of a world's dimension.
 */
public record class_5321(class_2960 value) {
    public class_2960 method_29177() {
        return value;
    }
}
