package net.minecraft;

import org.joml.Quaternionf;

/**
 * Stand-in for the game's Camera: where it is and its rotation, both set by the host from the
 * player's eyes. The rotation turns +z to the look direction, as the game's does.
 */
public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();

    public void update(class_746 player) {
        pos = player.method_5836(1.0F);
        rotation.rotationYXZ((float) Math.toRadians(-player.yaw), (float) Math.toRadians(player.pitch), 0.0F);
    }

    public class_243 method_19326() {
        return pos;
    }

    public Quaternionf method_23767() {
        return rotation;
    }
}
