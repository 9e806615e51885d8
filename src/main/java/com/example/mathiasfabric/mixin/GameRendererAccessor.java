package com.example.mathiasfabric.mixin;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reaches the game renderer's private field-of-view getter, so the post pass builds its rays with
 * the same vertical field of view as the frame.
 */
@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Invoker("method_3196")
    double mathiasfabric$getFov(class_4184 camera, float tickDelta, boolean changingFov);
}
