package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's Keyboard: the clipboard, through GLFW where a window exists.
 */
public class class_309 {
    public String clipboard = "";
    public long window;

    public void method_1455(String text) {
        clipboard = text;
        if (window != 0L) GLFW.glfwSetClipboardString(window, text);
    }
}
