package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's TextRenderer: a Java2D font of the game's 9-unit line, with widths and
 * word wrap from its metrics.
 */
public class class_327 {
    public final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    public final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);

    public int method_1727(String text) {
        return text == null ? 0 : (int) Math.ceil(metrics.getStringBounds(text, null).getWidth());
    }

    /**
     * Breaks at spaces and newlines; a word wider than the width gets a line of its own.
     */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && method_1727(candidate) > width) {
                    lines.add(new class_5481(line.toString()));
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(new class_5481(line.toString()));
        }
        return lines;
    }
}
