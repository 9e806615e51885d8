package net.minecraft;

/**
 * Stand-in for the game's Window: the framebuffer size and the GUI scale factor. The host keeps
 * the GLFW handle.
 */
public class class_1041 {
    public final long handle;
    private final int width;
    private final int height;
    private final double scaleFactor;

    public class_1041(long handle, int width, int height, double scaleFactor) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    public double method_4495() {
        return scaleFactor;
    }

    public int method_4486() {
        return (int) Math.ceil(width / scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(height / scaleFactor);
    }
}
