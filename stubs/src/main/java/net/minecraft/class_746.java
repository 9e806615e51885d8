package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the game's ClientPlayerEntity: a name, its offline uuid, a position at the feet,
 * a look direction, and the chat lines it was sent (printed on the console too).
 */
public class class_746 {
    public static final double EYE_HEIGHT = 1.62D;
    public final String name;
    private final UUID uuid;
    public class_243 pos;
    /**
     * Degrees, as in the game: yaw 0 looks toward +z, 90 toward -x; pitch 90 looks down.
     */
    public float yaw;
    public float pitch;
    public final List<String> messages = new ArrayList<>();

    public class_746(String name, class_243 pos) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.pos = pos;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }

    public class_243 method_19538() {
        return pos;
    }

    public class_243 method_5836(float tickDelta) {
        return pos.method_1031(0.0D, EYE_HEIGHT, 0.0D);
    }

    public class_243 method_5828(float tickDelta) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad);
        return new class_243(-Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    public UUID method_5667() {
        return uuid;
    }
}
