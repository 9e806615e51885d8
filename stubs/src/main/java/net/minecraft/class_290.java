package net.minecraft;

/**
 * Stand-in for the game's VertexFormats.
 */
public final class class_290 {
    public static final class_293 field_1576 = new class_293();
    public static final class_293 field_29337 = new class_293();

    private class_290() {
    }
}
