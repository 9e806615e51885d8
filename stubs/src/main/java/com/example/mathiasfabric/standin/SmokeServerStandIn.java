package com.example.mathiasfabric.standin;

import com.example.mathiasfabric.MathiasFabricClient;
import com.example.mathiasfabric.net.BuilderPacketIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;

/**
 * Stand-in for the game server with the mod's server side installed, for the one player the host
 * connects. It keeps the smoke effects and the builder list in memory, checks each request against
 * the player's rights, and answers with the packets the client reads from a real server. It runs
 * on the host's thread: a packet the client sends is handled at once, and each answer goes
 * straight to the client's receiver for its channel.
 */
public final class SmokeServerStandIn {
    /**
     * The player's standing, set when the host starts. ADMIN holds the admin permission, BUILDER
     * is put on the builder list when it connects, PLAYER is neither.
     */
    public enum Standing { ADMIN, BUILDER, PLAYER }

    /**
     * A builder or an editor. A pending person is known only by name, with an empty uuid, until
     * that player joins.
     */
    private record Person(String uuid, String name, boolean pending) {
    }

    private static final class Effect {
        private final long id;
        private final String dimension;
        private final String ownerUuid;
        private final String ownerName;
        private double x;
        private double y;
        private double z;
        private String profileJson;
        private String name = "";
        private boolean publicEditable;
        private final List<Person> editors = new ArrayList<>();

        private Effect(long id, String dimension, String ownerUuid, String ownerName) {
            this.id = id;
            this.dimension = dimension;
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
        }
    }

    private final Standing standing;
    /**
     * Kept in placement order, which is the order every sync lists them in.
     */
    private final Map<Long, Effect> effects = new LinkedHashMap<>();
    private final List<Person> builders = new ArrayList<>();
    private long nextId = 1L;
    private class_746 player;

    public SmokeServerStandIn(Standing standing) {
        this.standing = standing;
    }

    /**
     * Entries waiting for this player's name get its uuid, and a BUILDER is put on the builder
     * list. The client then sees the channel open, the join event, and HELLO.
     */
    public void connect() {
        class_310 client = class_310.method_1551();
        player = client.field_1724;
        Person self = self();
        join(builders, self);
        effects.values().forEach(effect -> join(effect.editors, self));
        if (standing == Standing.BUILDER && !builders.contains(self)) builders.add(self);

        ClientPlayNetworking.connection = this::receive;
        ClientPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(new class_634(), new PacketSender() {
        }, client));
        class_2540 hello = PacketByteBufs.create();
        hello.method_10788("Smoke builder server ready.", 128);
        ClientPlayNetworking.receive(BuilderPacketIds.HELLO_S2C, hello);
    }

    public void disconnect() {
        ClientPlayNetworking.connection = null;
        class_310 client = class_310.method_1551();
        ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(new class_634(), client));
    }

    private void receive(class_2960 channel, class_2540 buf) {
        if (channel.equals(BuilderPacketIds.REQUEST_SYNC_C2S)) {
            sendSyncAll();
        } else if (channel.equals(BuilderPacketIds.REQUEST_ADMIN_SYNC_C2S)) {
            sendAdminSync();
        } else if (channel.equals(BuilderPacketIds.PLACE_C2S)) {
            place(buf.method_10800(16), readPos(buf), buf.method_10800(32767));
        } else if (channel.equals(BuilderPacketIds.UPDATE_C2S)) {
            update(buf.method_10800(16), buf.readLong(), readPos(buf), buf.method_10800(32767));
        } else if (channel.equals(BuilderPacketIds.DELETE_C2S)) {
            delete(buf.method_10800(16), buf.readLong());
        } else if (channel.equals(BuilderPacketIds.TELEPORT_C2S)) {
            teleport(buf.method_10800(16), buf.readLong());
        } else if (channel.equals(BuilderPacketIds.PERMISSION_C2S)) {
            permission(buf.method_10800(16), buf.readLong(), buf.method_10800(32), buf.method_10800(64), buf.readBoolean());
        }
    }

    private void place(String type, class_243 pos, String profileJson) {
        if (!"smoke".equals(type)) {
            status("This server has no " + type + " effects.");
            return;
        }
        if (!canBuild()) {
            status("You are not allowed to place smoke emitters on this server.");
            return;
        }
        Effect effect = new Effect(nextId++, MathiasFabricClient.currentDimensionKey(), self().uuid(), player.name);
        effect.x = pos.field_1352;
        effect.y = pos.field_1351;
        effect.z = pos.field_1350;
        effect.profileJson = profileJson;
        // The client lets a builder edit only emitters that list it as an editor, so the placing
        // player is listed.
        effect.editors.add(self());
        effects.put(effect.id, effect);
        sendEffect(effect);
        status("Placed smoke emitter " + effect.id + ".");
    }

    private void update(String type, long id, class_243 pos, String profileJson) {
        Effect effect = editable(type, id);
        if (effect == null) return;
        effect.x = pos.field_1352;
        effect.y = pos.field_1351;
        effect.z = pos.field_1350;
        effect.profileJson = profileJson;
        sendEffect(effect);
        status("Updated smoke emitter " + id + ".");
    }

    private void delete(String type, long id) {
        Effect effect = editable(type, id);
        if (effect == null) return;
        effects.remove(id);
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788("smoke", 16);
        buf.writeLong(id);
        ClientPlayNetworking.receive(BuilderPacketIds.REMOVE_S2C, buf);
        status("Deleted smoke emitter " + id + ".");
    }

    /**
     * Only the position changes; the player stays in its world.
     */
    private void teleport(String type, long id) {
        Effect effect = editable(type, id);
        if (effect == null) return;
        player.pos = new class_243(effect.x, effect.y, effect.z);
        status("Teleported to smoke emitter " + id + ".");
    }

    private void permission(String type, long id, String action, String name, boolean value) {
        switch (action) {
            case "rename" -> rename(type, id, name);
            case "add_editor", "remove_editor", "remove_all_editors", "set_public" -> changeEditors(type, id, action, name, value);
            case "add_builder", "remove_builder" -> changeBuilders(action, name);
            default -> status("Unknown action: " + action + ".");
        }
    }

    /**
     * A blank name clears the custom name, so the client shows its default one.
     */
    private void rename(String type, long id, String name) {
        Effect effect = editable(type, id);
        if (effect == null) return;
        effect.name = name.trim();
        sendEffect(effect);
        status(effect.name.isEmpty() ? "Cleared the name of smoke emitter " + id + "." : "Renamed smoke emitter " + id + " to " + effect.name + ".");
    }

    private void changeEditors(String type, long id, String action, String name, boolean value) {
        Effect effect = find(type, id);
        if (effect == null) return;
        if (!admin()) {
            status("Only admins may change who edits smoke emitter " + id + ".");
            return;
        }
        String message;
        if (action.equals("remove_all_editors")) {
            effect.editors.clear();
            message = "Removed all editors of smoke emitter " + id + ".";
        } else if (action.equals("set_public")) {
            effect.publicEditable = value;
            message = "Smoke emitter " + id + (value ? " is now public." : " is no longer public.");
        } else {
            Person person = person(name);
            if (person == null) {
                status("No player given.");
                return;
            }
            boolean add = action.equals("add_editor");
            if (add == effect.editors.contains(person)) {
                status(label(person) + (add ? " already edits" : " does not edit") + " smoke emitter " + id + ".");
                return;
            }
            if (add) effect.editors.add(person);
            else effect.editors.remove(person);
            message = (add ? "Added " : "Removed ") + label(person) + (add ? " as an editor of" : " as an editor from") + " smoke emitter " + id + ".";
        }
        sendEffect(effect);
        status(message);
    }

    /**
     * This server manages its own builder list (the flag in the admin sync), so admins may change
     * it. The admin permission itself is not on the list and cannot be removed here.
     */
    private void changeBuilders(String action, String name) {
        if (!admin()) {
            status("Only admins may change the builder list.");
            return;
        }
        Person person = person(name);
        if (person == null) {
            status("No player given.");
            return;
        }
        boolean add = action.equals("add_builder");
        if (add == builders.contains(person)) {
            status(label(person) + (add ? " is already a builder." : " is not on the builder list."));
            return;
        }
        if (add) builders.add(person);
        else builders.remove(person);
        sendAdminSync();
        status((add ? "Added " : "Removed ") + label(person) + (add ? " to" : " from") + " the builder list.");
    }

    /**
     * The effect, or null after telling the player there is none.
     */
    private Effect find(String type, long id) {
        Effect effect = "smoke".equals(type) ? effects.get(id) : null;
        if (effect == null) status("There is no smoke emitter " + id + ".");
        return effect;
    }

    /**
     * The effect if the player may change it, or null after the refusal has been sent.
     */
    private Effect editable(String type, long id) {
        Effect effect = find(type, id);
        if (effect == null || mayEdit(effect)) return effect;
        status("You are not allowed to change smoke emitter " + id + ".");
        return null;
    }

    /**
     * Admins change any effect. A builder changes the ones it owns or edits, and public ones.
     */
    private boolean mayEdit(Effect effect) {
        if (admin()) return true;
        Person self = self();
        return canBuild() && (effect.ownerUuid.equals(self.uuid()) || effect.publicEditable || effect.editors.contains(self));
    }

    private boolean admin() {
        return standing == Standing.ADMIN;
    }

    private boolean canBuild() {
        return admin() || builders.contains(self());
    }

    private Person self() {
        return new Person(player.method_5667().toString(), player.name, false);
    }

    /**
     * The person a request names: a player name, a uuid, or one of the client's tokens
     * ("pending:<name>", "permission:<uuid>"). The connected player and everyone on a list are
     * known; any other name becomes a pending entry. Null for a blank name.
     */
    private Person person(String text) {
        String value = text.trim();
        if (value.startsWith("pending:")) value = value.substring("pending:".length());
        else if (value.startsWith("permission:")) value = value.substring("permission:".length());
        if (value.isBlank()) return null;
        List<Person> known = new ArrayList<>();
        known.add(self());
        known.addAll(builders);
        effects.values().forEach(effect -> known.addAll(effect.editors));
        for (Person person : known) {
            if (person.uuid().equals(value) || person.name().equalsIgnoreCase(value)) return person;
        }
        try {
            UUID.fromString(value);
            return new Person(value, "", false);
        } catch (IllegalArgumentException notUuid) {
            return new Person("", value, true);
        }
    }

    /**
     * Entries for the joining player, by uuid or as pending under its name, become one entry with
     * both.
     */
    private static void join(List<Person> people, Person self) {
        if (people.removeIf(person -> person.uuid().equals(self.uuid()) || person.pending() && person.name().equalsIgnoreCase(self.name()))) {
            people.add(self);
        }
    }

    private static String label(Person person) {
        return person.name().isEmpty() ? person.uuid() : person.name();
    }

    private static class_243 readPos(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private void status(String message) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10788(message, 32767);
        ClientPlayNetworking.receive(BuilderPacketIds.STATUS_S2C, buf);
    }

    private void sendSyncAll() {
        class_2540 buf = PacketByteBufs.create();
        buf.writeInt(effects.size());
        effects.values().forEach(effect -> writeEffect(buf, effect));
        ClientPlayNetworking.receive(BuilderPacketIds.SYNC_ALL_S2C, buf);
    }

    private void sendEffect(Effect effect) {
        class_2540 buf = PacketByteBufs.create();
        writeEffect(buf, effect);
        ClientPlayNetworking.receive(BuilderPacketIds.UPSERT_S2C, buf);
    }

    /**
     * An admin is listed first, backed by its permission, ahead of the builder list. Both
     * management flags are on: the builder list is this server's own, and the admin standing is a
     * permission.
     */
    private void sendAdminSync() {
        class_2540 buf = PacketByteBufs.create();
        buf.writeInt(builders.size() + (admin() ? 1 : 0));
        if (admin()) writeBuilder(buf, self(), true);
        builders.forEach(builder -> writeBuilder(buf, builder, false));
        buf.writeInt(effects.size());
        for (Effect effect : effects.values()) {
            writePlace(buf, effect);
            buf.method_10788(effect.name, 64);
            buf.method_10788(effect.ownerUuid, 64);
            buf.method_10788(effect.ownerName, 64);
            buf.writeBoolean(effect.publicEditable);
            writeEditors(buf, effect);
        }
        buf.writeBoolean(canBuild());
        buf.writeBoolean(admin());
        buf.writeBoolean(true);
        buf.writeBoolean(true);
        ClientPlayNetworking.receive(BuilderPacketIds.ADMIN_SYNC_S2C, buf);
    }

    private static void writeBuilder(class_2540 buf, Person builder, boolean admin) {
        buf.method_10788(builder.uuid(), 64);
        buf.method_10788(builder.name(), 64);
        buf.writeBoolean(builder.pending());
        buf.writeBoolean(admin);
        buf.writeBoolean(admin);
    }

    /**
     * The seed comes from the position, so a moved effect gets a new one.
     */
    private static void writeEffect(class_2540 buf, Effect effect) {
        writePlace(buf, effect);
        buf.writeFloat((Objects.hash(effect.x, effect.y, effect.z) & 0xFFFFFF) / 16777215.0F);
        buf.method_10788(effect.ownerUuid, 64);
        buf.method_10788(effect.ownerName, 64);
        buf.method_10788(effect.name, 64);
        buf.writeBoolean(effect.publicEditable);
        writeEditors(buf, effect);
        buf.method_10788(effect.profileJson, 32767);
    }

    /**
     * Type, id, dimension and position: how both effect records begin.
     */
    private static void writePlace(class_2540 buf, Effect effect) {
        buf.method_10788("smoke", 16);
        buf.writeLong(effect.id);
        buf.method_10788(effect.dimension, 96);
        buf.writeDouble(effect.x);
        buf.writeDouble(effect.y);
        buf.writeDouble(effect.z);
    }

    private static void writeEditors(class_2540 buf, Effect effect) {
        buf.writeInt(effect.editors.size());
        for (Person editor : effect.editors) {
            buf.method_10788(editor.uuid(), 64);
            buf.method_10788(editor.name(), 64);
            buf.writeBoolean(editor.pending());
        }
    }
}
