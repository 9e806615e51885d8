package com.example.mathiasfabric.post;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * A full-size copy of the main framebuffer's depth, made once a frame so every smoke pass can
 * sample scene depth while the main framebuffer is bound for the composite.
 */
public final class DepthCopyTexture {
    private static int texture;
    private static int width;
    private static int height;

    private DepthCopyTexture() {
    }

    /**
     * Returns the copy's texture name, or 0 when the main framebuffer has no depth texture. The
     * read-framebuffer binding and the active unit's 2D texture are put back as they were.
     */
    public static int copy(class_276 main, int w, int h) {
        if (main == null || main.method_30278() == 0 || w <= 0 || h <= 0) {
            return 0;
        }
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);

        if (texture == 0 || width != w || height != h) {
            if (texture != 0) {
                GL11.glDeleteTextures(texture);
            }
            // Nearest: depth must never be averaged across an edge between near and far surfaces.
            texture = ManagedRenderTarget.floatTexture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_NEAREST, w, h);
            width = w;
            height = h;
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);

        // A depth-format texture copies from the read framebuffer's depth buffer, converting
        // between depth formats, so the main one needs no particular depth format.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        return texture;
    }
}
