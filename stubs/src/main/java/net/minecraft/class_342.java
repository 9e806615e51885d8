package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's TextFieldWidget: takes focus on click and, while focused, edits its
 * text with typed characters and backspace.
 */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) text = text.substring(0, maxLength);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25365(true);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Characters are always appended at the end, with no cursor or selection, unlike the
        // game's text field, which inserts at the cursor.
        if (!method_25370() || chr < ' ' || text.length() >= maxLength) return false;
        text = text + chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled, unlike the game, which also handles arrows, delete, home, end
        // and clipboard keys.
        if (!method_25370() || keyCode != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        context.method_49601(x, y, field_22758, field_22759, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_27535(textRenderer, class_2561.method_43470(text + (method_25370() ? "_" : "")), x + 4, y + (field_22759 - 8) / 2, 0xE0E0E0);
    }
}
