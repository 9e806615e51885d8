package net.minecraft;

import org.joml.Matrix4f;

/**
 * Stand-in for the game's VertexConsumer.
 */
public interface class_4588 {
    /**
     * Only position, colour and ending a vertex are declared, far fewer than the game's interface.
     */
    class_4588 method_22918(Matrix4f matrix, float x, float y, float z);

    class_4588 method_22915(float red, float green, float blue, float alpha);

    void method_1344();
}
