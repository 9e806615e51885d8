package net.minecraft;

/**
 * Stand-in for the game's SliderWidget: a 0..1 value set from the mouse x while clicked or
 * dragged, which then applies it and updates its message.
 */
public abstract class class_357 extends class_339 {
    public double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_48579(context, mouseX, mouseY, delta);
        int knobX = method_46426() + (int) (field_22753 * (field_22758 - 8));
        // Draws the knob as a plain 8-pixel filled box, white when hovered and grey otherwise,
        // where the game draws textured slider sprites.
        context.method_25294(knobX, method_46427(), knobX + 8, method_46427() + field_22759, method_49606() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        double old = field_22753;
        field_22753 = Math.max(0.0D, Math.min(1.0D, (mouseX - (method_46426() + 4)) / (field_22758 - 8)));
        if (old != field_22753) method_25344();
        method_25346();
    }

    protected abstract void method_25346();

    protected abstract void method_25344();
}
