package net.minecraft;

/**
 * Stand-in for the game's VertexFormat: here every format is position then colour.
 */
public class class_293 {
    public enum class_5596 {
        field_27377,
        field_27382
    }
}
