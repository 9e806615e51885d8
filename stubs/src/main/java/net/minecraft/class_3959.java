package net.minecraft;

/**
 * Stand-in for the game's RaycastContext: the segment to cast; shape and fluid choices are kept
 * but the flat world has only solid ground.
 */
public class class_3959 {
    public enum class_3960 {
        field_17558
    }

    public enum class_242 {
        field_1348
    }

    public final class_243 start;
    public final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, Object entity) {
        this.start = start;
        this.end = end;
    }
}
