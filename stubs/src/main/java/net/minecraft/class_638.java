package net.minecraft;

/**
 * Stand-in for the game's ClientWorld: a flat world whose solid ground ends at y = 64, with no
 * rain and no block light. The host sets the sky angle from the time of day.
 */
public class class_638 {
    public static final int GROUND_TOP = 64;
    private final class_5321 registryKey;
    private final class_2874 dimension;
    /**
     * 0 is noon, 0.25 sunset, 0.5 midnight.
     */
    public float skyAngle = 0.0F;

    public class_638(class_2960 dimensionId, boolean hasSkyLight) {
        this.registryKey = new class_5321(dimensionId);
        this.dimension = new class_2874(hasSkyLight);
    }

    public class_5321 method_27983() {
        return registryKey;
    }

    public class_2874 method_8597() {
        return dimension;
    }

    public float method_30274(float tickDelta) {
        return skyAngle;
    }

    public float method_8430(float tickDelta) {
        return 0.0F;
    }

    public float method_8478(float tickDelta) {
        return 0.0F;
    }

    public int method_8314(class_1944 type, class_2338 pos) {
        return 0;
    }

    /**
     * The segment hits the ground where it first goes below its top face; a start inside the
     * ground hits at once.
     */
    public class_3965 method_17742(class_3959 context) {
        class_243 from = context.start;
        class_243 to = context.end;
        if (from.field_1351 < GROUND_TOP) {
            return hit(from);
        }
        if (to.field_1351 >= GROUND_TOP) {
            return new class_3965(class_239.class_240.field_1333, new class_2338((int) Math.floor(to.field_1352), (int) Math.floor(to.field_1351), (int) Math.floor(to.field_1350)));
        }
        double t = (from.field_1351 - GROUND_TOP) / (from.field_1351 - to.field_1351);
        return hit(from.method_1019(to.method_1020(from).method_1021(t)));
    }

    private static class_3965 hit(class_243 at) {
        return new class_3965(class_239.class_240.field_1332, new class_2338((int) Math.floor(at.field_1352), GROUND_TOP - 1, (int) Math.floor(at.field_1350)));
    }
}
