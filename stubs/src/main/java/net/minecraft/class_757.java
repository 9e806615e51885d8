package net.minecraft;

import com.example.mathiasfabric.mixin.GameRendererAccessor;

/**
 * Stand-in for the game's GameRenderer: the field of view and the two core programs that the
 * overlay asks for. In the game, Mixin applies GameRendererAccessor to this class; here it
 * implements it directly.
 */
public class class_757 implements GameRendererAccessor {
    public double fov = 70.0D;
    private static class_5944 positionColorProgram;

    private double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return fov;
    }

    @Override
    public double mathiasfabric$getFov(class_4184 camera, float tickDelta, boolean changingFov) {
        return method_3196(camera, tickDelta, changingFov);
    }

    /**
     * One plain position-colour program serves both getters.
     */
    public static class_5944 method_34540() {
        if (positionColorProgram == null) positionColorProgram = new class_5944();
        return positionColorProgram;
    }

    public static class_5944 method_34535() {
        return method_34540();
    }
}
