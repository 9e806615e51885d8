/*
 * Shows the server's builders and synced smoke emitters to admins, and sends requests to add and
 * remove builders and to teleport to an emitter. The screen works in BuilderPermissionScreen's
 * 600x370 virtual units: each mouse handler converts window coordinates through Frame before
 * passing them on, and method_25394 draws inside the matrix that Frame.begin pushes. Opening asks
 * for an admin sync, and the lists are read from ServerBuilderClientNetworking every frame.
 * Selections are held by token and id rather than by row, so they survive list changes. Widgets
 * are rebuilt after every action and whenever the admin or management flags change.
 */
package com.example.mathiasfabric.client;

import com.example.mathiasfabric.client.BuilderPermissionScreen.Frame;
import com.example.mathiasfabric.client.BuilderPermissionScreen.Rows;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import static com.example.mathiasfabric.client.BuilderPermissionScreen.ACCENT;
import static com.example.mathiasfabric.client.BuilderPermissionScreen.SOFT_BLUE;
import static com.example.mathiasfabric.client.BuilderPermissionScreen.TEXT;
import static com.example.mathiasfabric.client.BuilderPermissionScreen.card;
import static com.example.mathiasfabric.client.BuilderPermissionScreen.drawWrapped;

/**
 * Server Control view opened from the builder view: shows the mod's admins the builders and
 * every synced smoke emitter as the last admin sync brought them. Admins add and remove builders
 * and teleport to emitters here. Layout, scale and colours are those of the Configuration view.
 */
public final class BuilderAdminScreen extends class_437 {
    /**
     * The screen put back by method_25419, so Back returns to the builder view.
     */
    private final class_437 parent;
    /**
     * The builder picked for removal, as its token, and the emitter picked for teleporting, by
     * id. Both are matched against the live lists, so an entry the server dropped is no longer
     * picked.
     */
    private String chosenBuilder = null;
    /**
     * Long.MIN_VALUE stands for no choice: chosenEffect() finds nothing unless an emitter carries
     * that id.
     */
    private long chosenEffectId = Long.MIN_VALUE;
    /**
     * Typed builder name kept across rebuilds; rebuild copies it out of the field before the
     * widgets are dropped.
     */
    private String builderText = "";
    private class_342 builderField;
    /**
     * Admin rights and builder management as the widgets were built for them; method_25394
     * rebuilds when an admin sync changes either.
     */
    private Object builtFor;

    /**
     * Builder column: x 26, starting at y 58, 214 wide, with 14 rows of 12 units, so the list ends
     * at y 226, just above the field label at 234.
     */
    private final Rows builderRows = new Rows(26, 58, 214, 12, 14);
    /**
     * Emitter column: rows are 34 units high to hold three text lines at +2, +12 and +22. Seven
     * rows end at y 296, above the teleport button at 310.
     */
    private final Rows effectRows = new Rows(264, 58, 310, 34, 7);

    public BuilderAdminScreen(class_437 parent) {
        super(class_2561.method_43470("Server Control"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The lists show what the last admin sync brought; a fresh one is asked for on opening.
        ServerBuilderClientNetworking.requestAdminSync();
        rebuild();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Called after every button action and row click, so the enabled state of each button follows
     * the current selection and the server flags.
     */
    private void rebuild() {
        if (builderField != null) builderText = builderField.method_1882();
        method_37067();
        method_25395(null);
        builderField = null;
        // Recorded before any widget is added; method_25394 compares it with a fresh
        // controlsState() to decide whether to rebuild.
        builtFor = controlsState();

        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(464, 346, 118, 20).method_46431());
        // A player who is not an admin gets only Back; the reason takes the lists' place.
        if (!ServerBuilderClientNetworking.isAdmin()) {
            return;
        }
        // When management is off, the field and the add and remove buttons are still shown but
        // inactive.
        boolean management = ServerBuilderClientNetworking.internalBuilderManagementEnabled();

        builderField = new class_342(this.field_22793, 26, 246, 214, 20, class_2561.method_43470("Player name or UUID"));
        builderField.method_1880(64);
        builderField.method_1852(builderText);
        builderField.field_22763 = management;
        method_37063(builderField);

        class_4185 add = method_37063(class_4185.method_46430(class_2561.method_43470("Add builder"), button -> {
            // Blank input sends nothing. The field is cleared only after a request has gone out.
            String player = builderField.method_1882().trim();
            if (!player.isEmpty()) {
                ServerBuilderClientNetworking.requestAddBuilder(player);
                builderField.method_1852("");
            }
            rebuild();
        }).method_46434(26, 270, 103, 20).method_46431());
        add.field_22763 = management;

        class_4185 remove = method_37063(class_4185.method_46430(class_2561.method_43470("Remove builder"), button -> {
            // The request goes out only if the chosen token is still in the synced list. The
            // selection is dropped either way.
            if (chosenBuilderEntry() != null) ServerBuilderClientNetworking.requestRemoveBuilder(chosenBuilder);
            chosenBuilder = null;
            rebuild();
        }).method_46434(137, 270, 103, 20).method_46431());
        // Remove needs both management and a builder that is still listed.
        remove.field_22763 = management && chosenBuilderEntry() != null;

        class_4185 teleport = method_37063(class_4185.method_46430(class_2561.method_43470("Teleport to selected"), button -> {
            // Teleport does not depend on builder management, only on a chosen emitter that is
            // still synced.
            if (chosenEffect() != null) ServerBuilderClientNetworking.requestTeleport("smoke", chosenEffectId);
            rebuild();
        }).method_46434(264, 310, 150, 20).method_46431());
        teleport.field_22763 = chosenEffect() != null;
    }

    /**
     * List.equals compares the two flags element by element, so a change in either one triggers a
     * rebuild; for example, [true, false] becoming [true, true] when the server enables
     * management.
     */
    private static Object controlsState() {
        return List.of(ServerBuilderClientNetworking.isAdmin(), ServerBuilderClientNetworking.internalBuilderManagementEnabled());
    }

    /**
     * Null when nothing is chosen or the token has left the list, because equals(null) is false
     * for every entry.
     */
    private ServerBuilderClientNetworking.BuilderEntry chosenBuilderEntry() {
        return ServerBuilderClientNetworking.allowedBuilders().stream()
                .filter(entry -> entry.token().equals(chosenBuilder)).findFirst().orElse(null);
    }

    private ServerBuilderClientNetworking.EffectSummary chosenEffect() {
        return ServerBuilderClientNetworking.effectSummaries().stream()
                .filter(effect -> effect.id() == chosenEffectId).findFirst().orElse(null);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        Frame f = Frame.of(this.field_22789, this.field_22790);
        double x = f.toVirtualX(mouseX);
        double y = f.toVirtualY(mouseY);
        // Non-admins get no list scrolling. The emitter list is tried only when the pointer is
        // outside the builder rows.
        if (ServerBuilderClientNetworking.isAdmin()
                && (builderRows.scroll(x, y, amount, ServerBuilderClientNetworking.allowedBuilders().size())
                || effectRows.scroll(x, y, amount, ServerBuilderClientNetworking.effectSummaries().size()))) {
            return true;
        }
        return super.method_25401(x, y, amount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        Frame f = Frame.of(this.field_22789, this.field_22790);
        double x = f.toVirtualX(mouseX);
        double y = f.toVirtualY(mouseY);
        // Widgets are positioned in virtual units, so they get the first chance with the converted
        // coordinates, before the rows are hit-tested.
        if (super.method_25402(x, y, button)) return true;
        // Rows are matched against the same live lists they are drawn from, as in Configuration.
        if (button == 0 && ServerBuilderClientNetworking.isAdmin()) {
            List<ServerBuilderClientNetworking.BuilderEntry> builders = ServerBuilderClientNetworking.allowedBuilders();
            // rowAt already includes the scroll offset, so the index goes straight into the live
            // list.
            int row = builderRows.rowAt(x, y, builders.size());
            if (row >= 0) {
                chosenBuilder = builders.get(row).token();
                rebuild();
                return true;
            }
            List<ServerBuilderClientNetworking.EffectSummary> effects = ServerBuilderClientNetworking.effectSummaries();
            row = effectRows.rowAt(x, y, effects.size());
            if (row >= 0) {
                chosenEffectId = effects.get(row).id();
                rebuild();
                return true;
            }
        }
        // A click that hits neither a widget nor a row clears focus, so the builder field stops
        // receiving keys.
        this.method_25395(null);
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        Frame f = Frame.of(this.field_22789, this.field_22790);
        return super.method_25406(f.toVirtualX(mouseX), f.toVirtualY(mouseY), button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Frame f = Frame.of(this.field_22789, this.field_22790);
        // Drag distances are also converted; at scale 0.5, a 10 pixel drag becomes 20 virtual
        // units.
        return super.method_25403(f.toVirtualX(mouseX), f.toVirtualY(mouseY), button, dragX / f.scale(), dragY / f.scale());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Covers sync answers that arrive while the screen is open, such as admin rights being
        // granted or revoked.
        if (!Objects.equals(builtFor, controlsState())) {
            rebuild();
        }
        Frame f = Frame.of(this.field_22789, this.field_22790);
        // Everything up to the pop at the end is drawn scaled and offset. The mouse position is
        // converted and rounded so widget hover matches what is drawn.
        f.begin(context, this.field_22793, this.field_22785);
        if (ServerBuilderClientNetworking.isAdmin()) {
            renderBuilders(context);
            renderEffects(context);
        } else {
            // Without admin rights, one card spanning both columns holds the reason.
            card(context, 18, 36, 564, 304);
            context.method_27535(this.field_22793, class_2561.method_43470("Server control not available"), 26, 44, ACCENT);
            drawWrapped(context, this.field_22793, reason(), 26, 62, 540, SOFT_BLUE);
        }
        super.method_25394(context, (int) Math.round(f.toVirtualX(mouseX)), (int) Math.round(f.toVirtualY(mouseY)), delta);
        context.method_51448().method_22909();
    }

    /**
     * Without the server mod or before the server has answered, the builder access message says
     * why; otherwise the player simply is not an admin.
     */
    private static String reason() {
        if (!ServerBuilderClientNetworking.serverAvailable() || !ServerBuilderClientNetworking.permissionSyncReceived()) {
            return ServerBuilderClientNetworking.builderAccessMessage();
        }
        return "Builders and emitters are shown only to the mod's admins on this server, and you are not one.";
    }

    private void renderBuilders(class_332 context) {
        List<ServerBuilderClientNetworking.BuilderEntry> builders = ServerBuilderClientNetworking.allowedBuilders();
        card(context, 18, 36, 230, 304);
        context.method_27535(this.field_22793, class_2561.method_43470("Builders (" + builders.size() + ")"), 26, 44, ACCENT);
        // The chosen builder is found by token. It is -1 when that token is gone, so no row is
        // highlighted.
        int chosen = IntStream.range(0, builders.size()).filter(i -> builders.get(i).token().equals(chosenBuilder)).findFirst().orElse(-1);
        builderRows.draw(context, builders.size(), chosen, (i, rowY) -> context.method_27535(this.field_22793,
                class_2561.method_43470(BuilderPermissionScreen.trim(this.field_22793, builders.get(i).displayName(), 206)), 30, rowY + 2,
                builders.get(i).pending() ? 0xFFFFD08A : 0xFFFFFFFF));
        context.method_27535(this.field_22793, class_2561.method_43470("Player name or UUID"), 26, 234, TEXT);
        // The notes stack downward. The management note pushes the permissions note down by one
        // 10-unit line.
        int noteY = 298;
        if (!ServerBuilderClientNetworking.internalBuilderManagementEnabled()) {
            drawWrapped(context, this.field_22793, "Builder management is off on this server.", 26, noteY, 214, 0xFFFFD08A);
            noteY += 10;
        }
        if (ServerBuilderClientNetworking.fabricPermissionsApiEnabled()) {
            drawWrapped(context, this.field_22793, "Entries marked with a permission come from the server's permissions and are changed there.", 26, noteY, 214, SOFT_BLUE);
        }
    }

    private void renderEffects(class_332 context) {
        List<ServerBuilderClientNetworking.EffectSummary> effects = ServerBuilderClientNetworking.effectSummaries();
        card(context, 256, 36, 326, 304);
        context.method_27535(this.field_22793, class_2561.method_43470("Smoke emitters (" + effects.size() + ")"), 264, 44, ACCENT);
        int chosen = IntStream.range(0, effects.size()).filter(i -> effects.get(i).id() == chosenEffectId).findFirst().orElse(-1);
        effectRows.draw(context, effects.size(), chosen, (i, rowY) -> {
            ServerBuilderClientNetworking.EffectSummary e = effects.get(i);
            // A blank emitter name falls back to "Emitter". A blank owner name is looked up from
            // the owner's uuid.
            String name = e.name() == null || e.name().isBlank() ? "Emitter" : e.name();
            String owner = e.ownerName() == null || e.ownerName().isBlank() ? ServerBuilderClientNetworking.nameForUuid(e.ownerUuid()) : e.ownerName();
            // Editors are joined in their synced order, or shown as "none" when there are none.
            String editors = e.editors().isEmpty() ? "none"
                    : e.editors().stream().map(ServerBuilderClientNetworking.BuilderEntry::displayName).collect(Collectors.joining(", "));
            line(context, name + "  |  " + e.dimension() + " at " + BuilderPermissionScreen.blockPos(e.x(), e.y(), e.z()), rowY + 2, 0xFFFFFFFF);
            line(context, "Owner: " + owner + "   Public: " + (e.publicEditable() ? "yes" : "no"), rowY + 12, TEXT);
            line(context, "Editors: " + editors, rowY + 22, SOFT_BLUE);
        });
        // The empty-list message takes the first row's position.
        if (effects.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470("No smoke emitters synced."), 264, 58, TEXT);
        }
    }

    /**
     * Trimmed to 302 units starting at x 268, which stays inside the emitter card that spans x 256
     * to 582.
     */
    private void line(class_332 context, String text, int y, int color) {
        context.method_27535(this.field_22793, class_2561.method_43470(BuilderPermissionScreen.trim(this.field_22793, text, 302)), 268, y, color);
    }

    @Override
    public void method_25419() {
        // The Back button closes through here too, so both paths return to the parent instead of
        // leaving no screen open.
        class_310.method_1551().method_1507(parent);
    }
}
