/*
 * Keeps the client in step with a server that owns the smoke emitters, and sends the player's
 * place, update, delete, permission and teleport requests back to it. The receivers set up by
 * register read each incoming packet in full, then hand the parsed values to client.execute, which
 * applies them to the static state below and to ChimneySmokeEmitters. That state holds the server
 * mode and permission flags, the builder list, the effect summaries and a cache of uuid-to-name
 * pairs. clientTick keeps asking for a full sync and an admin sync until answers arrive, and
 * repeats the admin sync at a slower rate after that. Each request method sends only when the
 * server accepts that channel, and otherwise does nothing.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.net.BuilderPacketIds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ServerBuilderClientNetworking {
    /**
     * One builder or editor as the UI shows it; a pending entry is known only by its name, so its
     * uuid may be empty.
     */
    public record BuilderEntry(String uuid, String name, boolean pending, boolean permissionBacked, boolean adminBacked) {
        /**
         * Short form for editor lists, whose wire entries carry no permission or admin flags; both
         * default to false.
         */
        public BuilderEntry(String uuid, String name, boolean pending) {
            this(uuid, name, pending, false, false);
        }

        /**
         * Key that tells entries apart: a permission-backed entry gives "permission:" plus the
         * uuid, a pending one gives "pending:" plus the name (for a pending name abc,
         * "pending:abc"), and any other entry gives the bare uuid.
         */
        public String token() {
            if (permissionBacked) return "permission:" + uuid;
            return pending ? "pending:" + name : uuid;
        }

        public String displayName() {
            // A pending name abc shows as "abc (pending)"; a non-pending entry with a blank name
            // falls back to the uuid lookup in nameForUuid.
            String base = pending ? name + " (pending)" : name == null || name.isBlank() ? nameForUuid(uuid) : name;
            // The admin suffix is checked first, so an entry that is both admin-backed and
            // permission-backed shows only " (sintel.admin)".
            if (adminBacked) return base + " (sintel.admin)";
            if (permissionBacked) return base + " (sintel.builder)";
            return base;
        }
    }

    /**
     * Read-only row for the effects list, built from admin sync packets or from a local upsert;
     * type is always "smoke" in the rows this class creates.
     */
    public record EffectSummary(
        String type,
        long id,
        String dimension,
        double x,
        double y,
        double z,
        String name,
        String ownerUuid,
        String ownerName,
        boolean publicEditable,
        List<BuilderEntry> editors
    ) {
    }

    /**
     * Set by the HELLO packet, by a full sync or by clientTick once the server channel shows up,
     * and cleared only on disconnect.
     */
    private static boolean serverMode = false;
    private static boolean canBuild = false;
    private static boolean admin = false;
    /**
     * Stays false until an admin sync arrives; while false, clientTick asks again every 10 ticks
     * instead of every 100, and builderAccessMessage reports waiting.
     */
    private static boolean permissionSyncReceived = false;
    private static boolean fullSyncReceived = false;
    /**
     * True from preparePermissionRefreshForUi until the next admin sync is applied, so a screen
     * can tell a fresh answer from an old one.
     */
    private static boolean uiPermissionRefreshPending = false;
    private static boolean internalBuilderManagementEnabled = true;
    private static boolean fabricPermissionsApiEnabled = true;
    /**
     * Tick counters for the two repeated requests in clientTick; each is reset to 0 when its
     * request is sent and whenever the server is unavailable.
     */
    private static int adminRefreshTicks = 0;
    private static int fullSyncRefreshTicks = 0;
    // Filled on the network thread by the receivers and read on the client thread.
    private static final Map<String, String> UUID_NAMES = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole on the client thread by each admin sync; callers only ever see copies
     * from the getters.
     */
    private static final List<BuilderEntry> ALLOWED_BUILDERS = new ArrayList<>();
    private static final List<EffectSummary> EFFECT_SUMMARIES = new ArrayList<>();

    private ServerBuilderClientNetworking() {
    }

    /**
     * Sets up one receiver per server packet and the disconnect reset. In each receiver the buffer
     * is read inside the handler, and only the parsed values go into client.execute, so the buffer
     * is not used after the handler returns.
     */
    public static void register() {
        // Start of a session: every flag and counter goes back to its default before the first
        // full sync and admin sync are requested.
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.HELLO_S2C, (client, handler, buf, responseSender) -> {
            String message = buf.method_10800(128);
            client.execute(() -> {
                serverMode = true;
                canBuild = false;
                admin = false;
                permissionSyncReceived = false;
                fullSyncReceived = false;
                uiPermissionRefreshPending = false;
                internalBuilderManagementEnabled = true;
                fabricPermissionsApiEnabled = true;
                adminRefreshTicks = 0;
                fullSyncRefreshTicks = 0;
                ChimneySmokeEmitters.setServerControlled(true);
                // The message is shown only when field_1724 is non-null and the text is not blank.
                if (client.field_1724 != null && !message.isBlank()) {
                    client.field_1724.method_7353(class_2561.method_43470(message), false);
                }
                requestSync();
                requestAdminSync();
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.STATUS_S2C, (client, handler, buf, responseSender) -> {
            String message = buf.method_10800(32767);
            client.execute(() -> {
                if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(message), false);
            });
        });

        // Packet layout: an int count, then that many effects in the format readEffect expects;
        // effects whose type is not smoke are read and then dropped.
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.SYNC_ALL_S2C, (client, handler, buf, responseSender) -> {
            int count = buf.readInt();
            List<ChimneySmokeEmitters.Emitter> smokes = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                readEffect(buf, smokes);
            }
            client.execute(() -> {
                serverMode = true;
                fullSyncReceived = true;
                fullSyncRefreshTicks = 0;
                ChimneySmokeEmitters.setServerControlled(true);
                // The whole client-side emitter set is replaced, so emitters missing from this
                // packet are gone afterwards.
                ChimneySmokeEmitters.replaceFromServer(smokes);
            });
        });

        // Packet layout: builder entries, then effect summaries with their editors, then optional
        // trailing flags; every field is read in order, even for entries that are skipped, so the
        // later reads stay aligned.
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.ADMIN_SYNC_S2C, (client, handler, buf, responseSender) -> {
            int builderCount = buf.readInt();
            List<BuilderEntry> builders = new ArrayList<>();
            for (int i = 0; i < builderCount; i++) {
                String uuid = buf.method_10800(64);
                String name = buf.method_10800(64);
                boolean pending = buf.readBoolean();
                boolean permissionBacked = buf.readableBytes() >= 2 && buf.readBoolean();
                boolean adminBacked = buf.readableBytes() >= 1 && buf.readBoolean();
                builders.add(new BuilderEntry(uuid, name, pending, permissionBacked, adminBacked));
                // Only confirmed entries that have both a uuid and a name go into the name cache;
                // pending entries have no uuid to key them by.
                if (!pending && !uuid.isBlank() && !name.isBlank()) UUID_NAMES.put(uuid, name);
            }

            int effectCount = buf.readInt();
            List<EffectSummary> effects = new ArrayList<>();
            for (int i = 0; i < effectCount; i++) {
                String type = buf.method_10800(16);
                long id = buf.readLong();
                String dimension = buf.method_10800(96);
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                String name = buf.method_10800(64);
                String ownerUuid = buf.method_10800(64);
                String ownerName = buf.method_10800(64);
                boolean publicEditable = buf.readBoolean();
                int editorCount = buf.readInt();
                List<BuilderEntry> editors = new ArrayList<>();
                for (int e = 0; e < editorCount; e++) {
                    String editorUuid = buf.method_10800(64);
                    String editorName = buf.method_10800(64);
                    boolean pending = buf.readBoolean();
                    editors.add(new BuilderEntry(editorUuid, editorName, pending));
                    if (!pending && !editorUuid.isBlank() && !editorName.isBlank()) UUID_NAMES.put(editorUuid, editorName);
                }
                // Summaries of other types are read but not kept, and their owner names are not
                // cached either.
                if (isSmokeType(type)) {
                    effects.add(new EffectSummary("smoke", id, dimension, x, y, z, name, ownerUuid, ownerName, publicEditable, editors));
                    if (!ownerUuid.isBlank() && !ownerName.isBlank()) UUID_NAMES.put(ownerUuid, ownerName);
                }
            }

            // Trailing flags are optional; defaults apply when they are absent.
            boolean playerCanBuild = true;
            boolean playerIsAdmin = false;
            boolean internalBuildersEnabled = true;
            boolean fabricPermsEnabled = true;
            // The two player flags are read as a pair only when at least 2 bytes remain; otherwise
            // canBuild stays true and admin stays false.
            if (buf.readableBytes() >= 2) {
                playerCanBuild = buf.readBoolean();
                playerIsAdmin = buf.readBoolean();
            }
            if (buf.readableBytes() >= 1) internalBuildersEnabled = buf.readBoolean();
            if (buf.readableBytes() >= 1) fabricPermsEnabled = buf.readBoolean();
            // Copies that never change, because the lambda below can capture only effectively
            // final locals.
            boolean finalPlayerCanBuild = playerCanBuild;
            boolean finalPlayerIsAdmin = playerIsAdmin;
            boolean finalInternalBuildersEnabled = internalBuildersEnabled;
            boolean finalFabricPermsEnabled = fabricPermsEnabled;

            // Lists and flags are swapped in together on the client thread, which also ends any UI
            // refresh that was pending.
            client.execute(() -> {
                ALLOWED_BUILDERS.clear();
                ALLOWED_BUILDERS.addAll(builders);
                EFFECT_SUMMARIES.clear();
                EFFECT_SUMMARIES.addAll(effects);
                canBuild = finalPlayerCanBuild;
                admin = finalPlayerIsAdmin;
                internalBuilderManagementEnabled = finalInternalBuildersEnabled;
                fabricPermissionsApiEnabled = finalFabricPermsEnabled;
                permissionSyncReceived = true;
                uiPermissionRefreshPending = false;
                // Losing build rights turns off ChimneySmokeBuilder, so a build mode cannot stay
                // active without them.
                if (!canBuild && ChimneySmokeBuilder.mode() != ChimneySmokeBuilder.Mode.OFF) {
                    ChimneySmokeBuilder.setMode(ChimneySmokeBuilder.Mode.OFF);
                }
                // An open ChimneySmokeScreen is told to redraw its permission-dependent controls.
                if (client.field_1755 instanceof ChimneySmokeScreen screen) screen.onServerPermissionsChanged();
            });
        });

        // One effect is added or replaced. A non-smoke effect leaves smokes empty, so nothing
        // changes locally, but an admin sync is still requested so the summaries catch up with the
        // server.
        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.UPSERT_S2C, (client, handler, buf, responseSender) -> {
            List<ChimneySmokeEmitters.Emitter> smokes = new ArrayList<>();
            readEffect(buf, smokes);
            client.execute(() -> {
                if (!smokes.isEmpty()) {
                    ChimneySmokeEmitters.Emitter emitter = smokes.get(0);
                    ChimneySmokeEmitters.upsertFromServer(emitter);
                    // The summary built here holds the client's best guess until the admin sync
                    // just below replaces it with the server's version.
                    upsertEffectSummary(emitter);
                }
                requestAdminSync();
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(BuilderPacketIds.REMOVE_S2C, (client, handler, buf, responseSender) -> {
            String type = buf.method_10800(16);
            long id = buf.readLong();
            client.execute(() -> {
                if (isSmokeType(type)) {
                    ChimneySmokeEmitters.removeFromServer(id);
                    // Only the smoke summary with the same id is removed, which matches how
                    // upsertEffectSummary keys its rows.
                    EFFECT_SUMMARIES.removeIf(effect -> effect.id() == id && isSmokeType(effect.type()));
                }
                requestAdminSync();
            });
        });

        // Everything goes back to its default and the server-provided data is dropped, so the next
        // server starts clean and ChimneySmokeEmitters leaves server control.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            serverMode = false;
            canBuild = false;
            admin = false;
            permissionSyncReceived = false;
            fullSyncReceived = false;
            uiPermissionRefreshPending = false;
            internalBuilderManagementEnabled = true;
            fabricPermissionsApiEnabled = true;
            adminRefreshTicks = 0;
            fullSyncRefreshTicks = 0;
            ChimneySmokeEmitters.setServerControlled(false);
            ALLOWED_BUILDERS.clear();
            EFFECT_SUMMARIES.clear();
            UUID_NAMES.clear();
        });
    }

    /**
     * Run once per client tick. Full-sync requests repeat every 10 ticks until one arrives.
     * Admin-sync requests repeat every 10 ticks until permissions arrive and every 100 ticks after
     * that, for example ticks 10, 20 and so on at first, then every 100th tick.
     */
    public static void clientTick() {
        if (!serverAvailable()) {
            adminRefreshTicks = 0;
            fullSyncRefreshTicks = 0;
            return;
        }
        // Enters server mode even when no HELLO packet came, as long as the server accepts the
        // place channel; permissions start as denied until a sync says otherwise.
        if (!serverMode) {
            serverMode = true;
            canBuild = false;
            admin = false;
            permissionSyncReceived = false;
            fullSyncReceived = false;
            uiPermissionRefreshPending = false;
            internalBuilderManagementEnabled = true;
            fabricPermissionsApiEnabled = true;
            ChimneySmokeEmitters.setServerControlled(true);
        }
        if (!fullSyncReceived) {
            fullSyncRefreshTicks++;
            if (fullSyncRefreshTicks >= 10) {
                fullSyncRefreshTicks = 0;
                requestSync();
            }
        }
        adminRefreshTicks++;
        if ((!permissionSyncReceived && adminRefreshTicks >= 10) || adminRefreshTicks >= 100) {
            adminRefreshTicks = 0;
            requestAdminSync();
        }
    }

    /**
     * Also needs field_1687 to be non-null, so a leftover true flag does not count.
     */
    public static boolean serverMode() {
        return serverMode && class_310.method_1551().field_1687 != null;
    }

    /**
     * canSend for PLACE_C2S is true only when the server side has registered that channel, which
     * is how this class decides the server runs the matching mod.
     */
    public static boolean serverAvailable() {
        return class_310.method_1551().field_1687 != null
            && ClientPlayNetworking.canSend(BuilderPacketIds.PLACE_C2S);
    }

    public static boolean permissionSyncReceived() {
        return permissionSyncReceived;
    }

    public static boolean uiPermissionRefreshPending() {
        return uiPermissionRefreshPending;
    }

    /**
     * Both getters return false whenever the server channel is gone, whatever the cached flag
     * says.
     */
    public static boolean canBuild() {
        return serverAvailable() && canBuild;
    }

    public static boolean isAdmin() {
        return serverAvailable() && admin;
    }

    public static boolean internalBuilderManagementEnabled() {
        return internalBuilderManagementEnabled;
    }

    public static boolean fabricPermissionsApiEnabled() {
        return fabricPermissionsApiEnabled;
    }

    public static String inactiveMessage() {
        return "Sintel is inactive: this server does not have Sintel installed.";
    }

    /**
     * Three cases, checked in order: no server support, permissions not yet received, or received
     * but not granted.
     */
    public static String builderAccessMessage() {
        if (!serverAvailable()) return inactiveMessage();
        if (!permissionSyncReceived) return "Sintel is waiting for server permissions.";
        return "You are not a Sintel builder/admin on this server. Rendering settings are still available.";
    }

    public static void showInactiveMessage() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(inactiveMessage()), false);
    }

    public static void showBuilderAccessMessage() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(builderAccessMessage()), false);
    }

    /**
     * Turns a uuid or editor token into a label: null or blank gives "unknown", and "pending:abc"
     * gives "abc (pending)".
     */
    public static String nameForUuid(String uuid) {
        if (uuid == null || uuid.isBlank()) return "unknown";
        if (uuid.startsWith("pending:")) {
            String name = uuid.substring("pending:".length());
            return name.isBlank() ? "pending" : name + " (pending)";
        }
        String name = UUID_NAMES.get(uuid);
        // An uncached uuid is cut to its first 8 characters plus "...", so "0123456789ab" becomes
        // "01234567..."; a shorter one such as "abc" becomes "abc...".
        return name == null || name.isBlank() ? uuid.substring(0, Math.min(8, uuid.length())) + "..." : name;
    }

    /**
     * List.copyOf gives an unmodifiable snapshot, so callers cannot change the shared list.
     */
    public static List<BuilderEntry> allowedBuilders() {
        return List.copyOf(ALLOWED_BUILDERS);
    }

    public static List<EffectSummary> effectSummaries() {
        return List.copyOf(EFFECT_SUMMARIES);
    }

    /**
     * Turns an emitter's editor tokens back into BuilderEntry rows for the summary list.
     */
    private static void upsertEffectSummary(ChimneySmokeEmitters.Emitter emitter) {
        if (emitter == null) return;
        // The old row for this id is removed first, so an emitter never gets two rows.
        EFFECT_SUMMARIES.removeIf(effect -> effect.id() == emitter.id() && isSmokeType(effect.type()));
        List<BuilderEntry> editors = new ArrayList<>();
        for (String editor : emitter.editors()) {
            if (editor == null || editor.isBlank()) continue;
            // A "pending:abc" token becomes a pending entry named abc with an empty uuid; null or
            // blank tokens are skipped.
            if (editor.startsWith("pending:")) {
                String name = editor.substring("pending:".length());
                editors.add(new BuilderEntry("", name, true));
            } else {
                editors.add(new BuilderEntry(editor, nameForUuid(editor), false));
            }
        }
        EFFECT_SUMMARIES.add(new EffectSummary("smoke", emitter.id(), emitter.dimension(), emitter.x(), emitter.y(), emitter.z(), emitter.customName(), emitter.ownerUuid(), nameForUuid(emitter.ownerUuid()), emitter.publicEditable(), editors));
    }

    /**
     * Clears the cached permissions so the UI shows them as unknown until the requested admin sync
     * answers; the request is sent even when the server is unavailable, and requestAdminSync then
     * sends nothing.
     */
    public static void preparePermissionRefreshForUi() {
        if (serverAvailable()) {
            uiPermissionRefreshPending = true;
            permissionSyncReceived = false;
            canBuild = false;
            admin = false;
            adminRefreshTicks = 0;
        }
        requestAdminSync();
    }

    public static void requestSync() {
        if (ClientPlayNetworking.canSend(BuilderPacketIds.REQUEST_SYNC_C2S)) {
            ClientPlayNetworking.send(BuilderPacketIds.REQUEST_SYNC_C2S, PacketByteBufs.empty());
        }
    }

    public static void requestAdminSync() {
        if (ClientPlayNetworking.canSend(BuilderPacketIds.REQUEST_ADMIN_SYNC_C2S)) {
            ClientPlayNetworking.send(BuilderPacketIds.REQUEST_ADMIN_SYNC_C2S, PacketByteBufs.empty());
        }
    }

    /**
     * The JSON from profileJson is sent as text, and requestPlace swaps a null string for "{}".
     */
    public static void requestPlaceSmoke(class_243 pos, ChimneySmokeSettings.RendererMode rendererMode, ChimneySmokeEmitters.SmokeProfile rayProfile, ChimneySmokeEmitters.SmokeProfile flipProfile) {
        requestPlace(pos, ChimneySmokeEmitters.profileJson(rendererMode, rayProfile, flipProfile).toString());
    }

    /**
     * Uses the current ChimneySmokeSettings.rendererMode and the same profile for both the ray and
     * flip settings.
     */
    public static void requestPlaceSmoke(class_243 pos, ChimneySmokeEmitters.SmokeProfile profile) {
        requestPlace(pos, ChimneySmokeEmitters.profileJson(ChimneySmokeSettings.rendererMode, profile, profile).toString());
    }

    public static void requestUpdateSmoke(ChimneySmokeEmitters.Emitter emitter) {
        if (emitter != null) requestUpdate(emitter.id(), emitter.pos(), emitter.toProfileJson().toString());
    }

    public static void requestDeleteSmoke(long id) {
        requestDelete(id);
    }

    /**
     * The permission requests below always send "smoke" as the type.
     */
    public static void requestAddEditor(String type, long id, String playerName) {
        requestPermission("smoke", id, "add_editor", playerName == null ? "" : playerName, false);
    }

    public static void requestRemoveEditor(String type, long id, String playerName) {
        requestPermission("smoke", id, "remove_editor", playerName == null ? "" : playerName, false);
    }

    public static void requestRemoveAllEditors(String type, long id) {
        requestPermission("smoke", id, "remove_all_editors", "", false);
    }

    public static void requestSetPublic(String type, long id, boolean publicEditable) {
        requestPermission("smoke", id, "set_public", "", publicEditable);
    }

    public static void requestRename(String type, long id, String name) {
        requestPermission("smoke", id, "rename", name == null ? "" : name, false);
    }

    /**
     * Builder-list changes are not tied to any effect, so the id -1 is sent; a null player name
     * becomes "".
     */
    public static void requestAddBuilder(String playerName) {
        requestPermission("smoke", -1L, "add_builder", playerName == null ? "" : playerName, false);
    }

    public static void requestRemoveBuilder(String playerName) {
        requestPermission("smoke", -1L, "remove_builder", playerName == null ? "" : playerName, false);
    }

    /**
     * Layout: type string, then effect id; the server decides where to send the player.
     */
    public static void requestTeleport(String type, long id) {
        if (!ClientPlayNetworking.canSend(BuilderPacketIds.TELEPORT_C2S)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788("smoke", 16);
        buf.writeLong(id);
        ClientPlayNetworking.send(BuilderPacketIds.TELEPORT_C2S, buf);
    }

    /**
     * Layout: type string, id, action, player name, public flag; every request writes all five
     * fields so the server can read one fixed format.
     */
    private static void requestPermission(String type, long id, String action, String playerName, boolean publicEditable) {
        if (!ClientPlayNetworking.canSend(BuilderPacketIds.PERMISSION_C2S)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788("smoke", 16);
        buf.writeLong(id);
        buf.method_10788(action == null ? "" : action, 32);
        buf.method_10788(playerName == null ? "" : playerName, 64);
        buf.writeBoolean(publicEditable);
        ClientPlayNetworking.send(BuilderPacketIds.PERMISSION_C2S, buf);
    }

    private static void requestPlace(class_243 pos, String profileJson) {
        if (!ClientPlayNetworking.canSend(BuilderPacketIds.PLACE_C2S)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788("smoke", 16);
        buf.writeDouble(pos.field_1352);
        buf.writeDouble(pos.field_1351);
        buf.writeDouble(pos.field_1350);
        // A null profile is sent as "{}", so the server always gets a JSON object.
        buf.method_10788(profileJson == null ? "{}" : profileJson, 32767);
        ClientPlayNetworking.send(BuilderPacketIds.PLACE_C2S, buf);
    }

    private static void requestUpdate(long id, class_243 pos, String profileJson) {
        if (!ClientPlayNetworking.canSend(BuilderPacketIds.UPDATE_C2S)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788("smoke", 16);
        buf.writeLong(id);
        buf.writeDouble(pos.field_1352);
        buf.writeDouble(pos.field_1351);
        buf.writeDouble(pos.field_1350);
        buf.method_10788(profileJson == null ? "{}" : profileJson, 32767);
        ClientPlayNetworking.send(BuilderPacketIds.UPDATE_C2S, buf);
    }

    private static void requestDelete(long id) {
        if (!ClientPlayNetworking.canSend(BuilderPacketIds.DELETE_C2S)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788("smoke", 16);
        buf.writeLong(id);
        ClientPlayNetworking.send(BuilderPacketIds.DELETE_C2S, buf);
    }

    /**
     * Reads one effect in the layout shared by SYNC_ALL and UPSERT, always reading every field,
     * even for a non-smoke type, so the next effect in a batch starts at the right place. Only
     * smoke effects are added to the list.
     */
    private static void readEffect(class_2540 buf, List<ChimneySmokeEmitters.Emitter> smokes) {
        String type = buf.method_10800(16);
        long id = buf.readLong();
        String dimension = buf.method_10800(96);
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float seed = buf.readFloat();
        String ownerUuid = buf.method_10800(64);
        String ownerName = buf.method_10800(64);
        String customName = buf.method_10800(64);
        // The owner name is cached even when the effect is later dropped for its type.
        if (!ownerUuid.isBlank() && !ownerName.isBlank()) UUID_NAMES.put(ownerUuid, ownerName);
        boolean publicEditable = buf.readBoolean();
        int editorCount = buf.readInt();
        Set<String> editors = new HashSet<>();
        // Editors are kept as a set of tokens: a pending editor becomes "pending:" plus the name,
        // and any other editor becomes its uuid, so duplicates fold into one.
        for (int i = 0; i < editorCount; i++) {
            String editorUuid = buf.method_10800(64);
            String editorName = buf.method_10800(64);
            boolean pending = buf.readBoolean();
            // A pending editor with a blank name is skipped, because the token would carry no
            // name.
            if (pending) {
                if (!editorName.isBlank()) editors.add("pending:" + editorName);
            } else {
                editors.add(editorUuid);
                if (!editorUuid.isBlank() && !editorName.isBlank()) UUID_NAMES.put(editorUuid, editorName);
            }
        }
        String profileJson = buf.method_10800(32767);
        // The profile text is read before this check, so the buffer advances even for effects that
        // are skipped.
        if (isSmokeType(type)) {
            JsonObject profileObj = parseProfile(profileJson);
            ChimneySmokeSettings.RendererMode rendererMode = ChimneySmokeEmitters.rendererModeFromJson(profileObj);
            ChimneySmokeEmitters.SmokeProfile rayProfile = ChimneySmokeEmitters.rayProfileFromJson(profileObj);
            ChimneySmokeEmitters.SmokeProfile flipProfile = ChimneySmokeEmitters.flipProfileFromJson(profileObj);
            smokes.add(new ChimneySmokeEmitters.Emitter(id, dimension, x, y, z, seed, rendererMode, rayProfile, flipProfile, false, ownerUuid, customName, publicEditable, editors));
        }
    }

    private static boolean isSmokeType(String type) {
        return "smoke".equals(type);
    }

    /**
     * Always returns a JsonObject: null or blank text is parsed as "{}", and valid JSON that is
     * not an object, such as "[]" or "5", or text that fails to parse, gives an empty object. This
     * way the FromJson helpers never see null.
     */
    private static JsonObject parseProfile(String profileJson) {
        try {
            JsonElement el = JsonParser.parseString(profileJson == null || profileJson.isBlank() ? "{}" : profileJson);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }
}
