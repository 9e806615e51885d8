package com.example.mathiasfabric.post;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the smoke pass's offscreen targets between frames, one per key, each made on first use
 * and remade when its requested size changes.
 */
public final class PostProcessingPipeline {
    private final Map<String, ManagedRenderTarget> targets = new HashMap<>();
    private int frameWidth;
    private int frameHeight;

    /**
     * A new frame size drops every target; the next smokeTarget call rebuilds each at its new
     * size.
     */
    public void beginFrame(int fullW, int fullH) {
        if (fullW == frameWidth && fullH == frameHeight) {
            return;
        }
        frameWidth = fullW;
        frameHeight = fullH;
        for (ManagedRenderTarget target : targets.values()) {
            target.delete();
        }
        targets.clear();
    }

    public ManagedRenderTarget smokeTarget(String key, int w, int h) {
        ManagedRenderTarget target = targets.get(key);
        if (target != null && target.width() == w && target.height() == h) {
            return target;
        }
        if (target != null) {
            target.delete();
            targets.remove(key);
        }
        target = new ManagedRenderTarget(w, h);
        targets.put(key, target);
        return target;
    }
}
