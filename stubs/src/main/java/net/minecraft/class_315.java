package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's GameOptions: whether the HUD is hidden, and the use key (the right
 * mouse button, given a code of its own here).
 */
public class class_315 {
    public static final int RIGHT_MOUSE_CODE = -100 - GLFW.GLFW_MOUSE_BUTTON_RIGHT;
    public boolean field_1842 = false;
    public final class_304 field_1904 = new class_304("key.use", RIGHT_MOUSE_CODE, "key.categories.gameplay");
}
