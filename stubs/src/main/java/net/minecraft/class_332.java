package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.joml.Matrix4f;

/**
 * Stand-in for the game's DrawContext: draws with Java2D into an image of the window's size,
 * which the host lays over the GL frame. GUI coordinates are scaled by the GUI scale factor, then
 * by the matrix stack's translate and scale.
 */
public class class_332 {
    public final BufferedImage image;
    private final Graphics2D graphics;
    private final double guiScale;
    private final class_4587 matrices = new class_4587();

    public class_332(int width, int height, double guiScale) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        this.guiScale = guiScale;
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Empties the image for the next frame.
     */
    public void clear() {
        graphics.setTransform(new AffineTransform());
        graphics.setComposite(AlphaComposite.Clear);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    public class_4587 method_51448() {
        return matrices;
    }

    private void applyTransform() {
        Matrix4f m = matrices.method_23760().method_23761();
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        graphics.setTransform(transform);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        applyTransform();
        graphics.setColor(new Color(color, true));
        graphics.fill(new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void method_49601(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return drawText(textRenderer, text.getString(), x, y, color);
    }

    public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        return drawText(textRenderer, text.string(), x, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        drawText(textRenderer, text.getString(), centerX - textRenderer.method_1727(text.getString()) / 2, y, color);
    }

    /**
     * A colour with no alpha byte is drawn opaque, as the game draws it; the shadow is the colour
     * at a quarter brightness, one unit down and right.
     */
    private int drawText(class_327 textRenderer, String text, int x, int y, int color) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        int shadow = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
        applyTransform();
        graphics.setFont(textRenderer.font);
        int baseline = y + textRenderer.metrics.getAscent();
        graphics.setColor(new Color(shadow, true));
        graphics.drawString(text, x + 1, baseline + 1);
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, baseline);
        return x + textRenderer.method_1727(text) + 1;
    }
}
