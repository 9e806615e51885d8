/*
 * Builds each channel id of the builder protocol once, as a static constant under the
 * mathiasfabric namespace made by the private id helper, so the client and the server resolve the
 * same identifiers.
 */
package com.example.mathiasfabric.net;

import net.minecraft.class_2960;

/**
 * Channel ids of the builder protocol, shared by the client and the server side.
 */
public final class BuilderPacketIds {
    /**
     * Each constant only calls id, so the order of these initialisers does not matter.
     */
    public static final class_2960 HELLO_S2C = id("hello");
    public static final class_2960 STATUS_S2C = id("status");
    public static final class_2960 SYNC_ALL_S2C = id("sync_all");
    public static final class_2960 ADMIN_SYNC_S2C = id("admin_sync");
    public static final class_2960 UPSERT_S2C = id("upsert");
    public static final class_2960 REMOVE_S2C = id("remove");
    public static final class_2960 REQUEST_SYNC_C2S = id("request_sync");
    public static final class_2960 REQUEST_ADMIN_SYNC_C2S = id("request_admin_sync");
    public static final class_2960 PLACE_C2S = id("place");
    public static final class_2960 UPDATE_C2S = id("update");
    public static final class_2960 DELETE_C2S = id("delete");
    public static final class_2960 PERMISSION_C2S = id("permission");
    public static final class_2960 TELEPORT_C2S = id("teleport");

    /**
     * Never instantiated; only the constants are meant to be read.
     */
    private BuilderPacketIds() {
    }

    private static class_2960 id(String path) {
        // The namespace is fixed and only the path varies, so REQUEST_SYNC_C2S becomes
        // mathiasfabric:request_sync.
        return new class_2960("mathiasfabric", path);
    }
}
