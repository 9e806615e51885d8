package com.example.mathiasfabric.post;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Offscreen smoke target: attachment 0 holds premultiplied smoke colour (RGBA16F, linear so the
 * composite can upsample it), attachment 1 the scene distance the smoke was marched against
 * (R32F, nearest, so distances are never blended).
 */
public final class ManagedRenderTarget {
    private final int width;
    private final int height;
    private final int framebuffer;
    private final int colorTexture;
    private final int sceneDepthTexture;

    ManagedRenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        colorTexture = floatTexture(GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_LINEAR, width, height);
        // R32F rather than R16F: the clear value of 1e20 is far above half-float range.
        sceneDepthTexture = floatTexture(GL30.GL_R32F, GL30.GL_RED, GL11.GL_NEAREST, width, height);

        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL11.GL_TEXTURE_2D, sceneDepthTexture, 0);
        // Draw buffers are framebuffer state, so both attachments stay enabled for every later
        // bind; the ray path relies on this, the flipbook path switches them itself.
        GL20.glDrawBuffers(new int[]{GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1});
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            delete();
            throw new IllegalStateException("Smoke target " + width + "x" + height + " is incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * An empty, edge-clamped 2D texture without mipmaps; the 2D binding is left as it was.
     */
    static int floatTexture(int internalFormat, int format, int filter, int width, int height) {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GL11.GL_FLOAT, (java.nio.FloatBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return tex;
    }

    public void bind() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL11.glViewport(0, 0, width, height);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int texture() {
        return colorTexture;
    }

    public int sceneDepthTexture() {
        return sceneDepthTexture;
    }

    void delete() {
        GL30.glDeleteFramebuffers(framebuffer);
        GL11.glDeleteTextures(colorTexture);
        GL11.glDeleteTextures(sceneDepthTexture);
    }
}
