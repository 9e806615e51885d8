package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/**
 * Stand-in for Fabric API's WorldRenderContext: the frame's camera, the view matrix stack (camera
 * rotation only, as the game hands it), the projection and the partial tick.
 */
public record WorldRenderContext(class_4184 camera, class_4587 matrixStack, Matrix4f projectionMatrix, float tickDelta) {
}
