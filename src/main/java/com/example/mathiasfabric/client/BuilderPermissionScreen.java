package com.example.mathiasfabric.client;

import com.example.mathiasfabric.MathiasFabricClient;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Configuration view opened from the builder view: renames the current dimension's emitters the
 * player may edit and, for an admin on a server, manages an emitter's editors and public editing.
 * It uses ChimneySmokeScreen's 600x370 virtual layout, scale and colours.
 */
public final class BuilderPermissionScreen extends class_437 {
    static final int PANEL_BG = 0xE6060609;
    static final int CARD_BG = 0x99020408;
    static final int CARD_BORDER = 0x665F5F5F;
    static final int ACCENT = 0xFFFFD6A0;
    static final int SOFT_BLUE = 0xFFB9CAFF;
    static final int TEXT = 0xFFC8C8C8;
    static final int VIRTUAL_W = 600;
    static final int VIRTUAL_H = 370;

    private final class_437 parent;
    /**
     * The chosen emitter is held by id, because every UPSERT replaces the Emitter object.
     */
    private long chosenId;
    /**
     * The editor entry picked for removal, in the emitter's own form: a uuid or "pending:<name>".
     */
    private String chosenEditor = null;
    /**
     * Field texts survive rebuilds. nameTextFor records whose custom name nameText was filled
     * from, so choosing another emitter refills it while a rebuild for the same one keeps what
     * the player typed.
     */
    private String nameText = "";
    private long nameTextFor = Long.MIN_VALUE;
    private String editorText = "";
    private class_342 nameField;
    private class_342 editorField;
    /**
     * What the widget set was built for. Server answers can change it while the screen is open,
     * and method_25394 rebuilds when it no longer matches.
     */
    private Object builtFor;

    private final Rows emitterRows = new Rows(26, 58, 214, 12, 22);
    private final Rows editorRows = new Rows(264, 156, 310, 12, 7);

    public BuilderPermissionScreen(class_437 parent) {
        super(class_2561.method_43470("Configuration"));
        this.parent = parent;
        this.chosenId = ChimneySmokeBuilder.selectedEmitterId();
    }

    @Override
    protected void method_25426() {
        rebuild();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void rebuild() {
        // As in ChimneySmokeScreen every widget is dropped and made again; the typed texts are
        // read back first so an action elsewhere does not wipe them.
        if (nameField != null) nameText = nameField.method_1882();
        if (editorField != null) editorText = editorField.method_1882();
        method_37067();
        method_25395(null);
        nameField = null;
        editorField = null;
        ChimneySmokeEmitters.Emitter chosen = chosen();
        builtFor = controlsState(chosen);

        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(464, 346, 118, 20).method_46431());
        if (chosen == null) {
            return;
        }
        if (nameTextFor != chosen.id()) {
            nameText = chosen.customName();
            nameTextFor = chosen.id();
        }
        nameField = textField(264, 72, 220, 48, "Name", nameText);
        method_37063(class_4185.method_46430(class_2561.method_43470("Rename"), button -> {
            ServerBuilderClientNetworking.requestRename("smoke", chosen.id(), nameField.method_1882().trim());
            rebuild();
        }).method_46434(490, 72, 84, 20).method_46431());

        if (!adminControls()) {
            return;
        }
        // The public flag and the editors are read from the emitter when a button is pressed, so
        // the request always starts from the latest server state.
        method_37063(class_4185.method_46430(class_2561.method_43470("Toggle public"), button -> {
            ChimneySmokeEmitters.Emitter current = chosen();
            if (current != null) ServerBuilderClientNetworking.requestSetPublic("smoke", current.id(), !current.publicEditable());
            rebuild();
        }).method_46434(490, 112, 84, 20).method_46431());

        editorField = textField(264, 262, 220, 64, "Player name or UUID", editorText);
        method_37063(class_4185.method_46430(class_2561.method_43470("Add editor"), button -> {
            String player = editorField.method_1882().trim();
            if (!player.isEmpty()) {
                ServerBuilderClientNetworking.requestAddEditor("smoke", chosen.id(), player);
                editorField.method_1852("");
            }
            rebuild();
        }).method_46434(490, 262, 84, 20).method_46431());

        class_4185 removeOne = method_37063(class_4185.method_46430(class_2561.method_43470("Remove editor"), button -> {
            ChimneySmokeEmitters.Emitter current = chosen();
            if (current != null && chosenEditor != null && current.editors().contains(chosenEditor)) {
                ServerBuilderClientNetworking.requestRemoveEditor("smoke", current.id(), chosenEditor);
            }
            chosenEditor = null;
            rebuild();
        }).method_46434(264, 288, 152, 20).method_46431());
        removeOne.field_22763 = chosenEditor != null && chosen.editors().contains(chosenEditor);
        method_37063(class_4185.method_46430(class_2561.method_43470("Remove all editors"), button -> {
            ServerBuilderClientNetworking.requestRemoveAllEditors("smoke", chosen.id());
            chosenEditor = null;
            rebuild();
        }).method_46434(422, 288, 152, 20).method_46431());
    }

    private class_342 textField(int x, int y, int w, int maxLength, String label, String text) {
        class_342 field = new class_342(this.field_22793, x, y, w, 20, class_2561.method_43470(label));
        field.method_1880(maxLength);
        field.method_1852(text == null ? "" : text);
        return method_37063(field);
    }

    private boolean adminControls() {
        return ServerBuilderClientNetworking.serverMode() && ServerBuilderClientNetworking.isAdmin();
    }

    private Object controlsState(ChimneySmokeEmitters.Emitter chosen) {
        return List.of(chosen == null ? -1L : chosen.id(), adminControls());
    }

    /**
     * The current dimension's stored emitters that the player may edit, in list order.
     */
    private List<ChimneySmokeEmitters.Emitter> editable() {
        String dimension = MathiasFabricClient.currentDimensionKey();
        return ChimneySmokeEmitters.all().stream()
                .filter(e -> !e.transientPreview() && dimension.equals(e.dimension()) && SmokeEmitterEditOverlay.canEditEmitter(e))
                .toList();
    }

    /**
     * The chosen emitter as the server last described it. When it is gone or no longer editable
     * the first editable one takes its place, or null when there is none.
     */
    private ChimneySmokeEmitters.Emitter chosen() {
        List<ChimneySmokeEmitters.Emitter> emitters = editable();
        for (ChimneySmokeEmitters.Emitter emitter : emitters) {
            if (emitter.id() == chosenId) return emitter;
        }
        if (emitters.isEmpty()) return null;
        chosenId = emitters.get(0).id();
        return emitters.get(0);
    }

    /**
     * Editors sorted by the name shown, so rows keep their places between frames.
     */
    private static List<String> editorsOf(ChimneySmokeEmitters.Emitter emitter) {
        return emitter.editors().stream()
                .filter(editor -> editor != null && !editor.isBlank())
                .sorted(Comparator.comparing(ServerBuilderClientNetworking::nameForUuid, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        Frame f = Frame.of(this.field_22789, this.field_22790);
        double x = f.toVirtualX(mouseX);
        double y = f.toVirtualY(mouseY);
        ChimneySmokeEmitters.Emitter chosen = chosen();
        return emitterRows.scroll(x, y, amount, editable().size())
                || (chosen != null && adminControls() && editorRows.scroll(x, y, amount, editorsOf(chosen).size()))
                || super.method_25401(x, y, amount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        Frame f = Frame.of(this.field_22789, this.field_22790);
        double x = f.toVirtualX(mouseX);
        double y = f.toVirtualY(mouseY);
        if (super.method_25402(x, y, button)) return true;
        // The rows are not widgets: they are drawn from the live lists every frame, and a click
        // is matched against those same lists.
        List<ChimneySmokeEmitters.Emitter> emitters = editable();
        int row = button == 0 ? emitterRows.rowAt(x, y, emitters.size()) : -1;
        if (row >= 0) {
            chosenId = emitters.get(row).id();
            chosenEditor = null;
            editorRows.scroll = 0;
            rebuild();
            return true;
        }
        ChimneySmokeEmitters.Emitter chosen = chosen();
        if (button == 0 && chosen != null && adminControls()) {
            List<String> editors = editorsOf(chosen);
            row = editorRows.rowAt(x, y, editors.size());
            if (row >= 0) {
                chosenEditor = editors.get(row);
                rebuild();
                return true;
            }
        }
        // A click on empty space drops the focus, so no text field keeps taking typed keys.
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
        return super.method_25403(f.toVirtualX(mouseX), f.toVirtualY(mouseY), button, dragX / f.scale(), dragY / f.scale());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        ChimneySmokeEmitters.Emitter chosen = chosen();
        if (!Objects.equals(builtFor, controlsState(chosen))) {
            rebuild();
        }
        Frame f = Frame.of(this.field_22789, this.field_22790);
        f.begin(context, this.field_22793, this.field_22785);

        List<ChimneySmokeEmitters.Emitter> emitters = editable();
        card(context, 18, 36, 230, 304);
        context.method_27535(this.field_22793, class_2561.method_43470("Emitters you can edit"), 26, 44, ACCENT);
        if (emitters.isEmpty()) {
            drawWrapped(context, this.field_22793, "No emitters in this dimension that you can edit.", 26, 58, 214, TEXT);
        }
        emitterRows.draw(context, emitters.size(), chosen == null ? -1 : emitters.indexOf(chosen), (i, rowY) -> context.method_27535(this.field_22793,
                class_2561.method_43470(trim(this.field_22793, ChimneySmokeEmitters.displayName(emitters.get(i)), 206)), 30, rowY + 2, 0xFFFFFFFF));

        card(context, 256, 36, 326, 304);
        context.method_27535(this.field_22793, class_2561.method_43470("Chosen emitter"), 264, 44, ACCENT);
        if (chosen == null) {
            context.method_27535(this.field_22793, class_2561.method_43470("none"), 264, 58, 0xFFB0B0B0);
        } else {
            String where = ChimneySmokeEmitters.displayName(chosen) + "  at " + blockPos(chosen.x(), chosen.y(), chosen.z());
            context.method_27535(this.field_22793, class_2561.method_43470(trim(this.field_22793, where, 310)), 264, 58, 0xFFFFFFFF);
            renderPermissions(context, chosen);
        }

        super.method_25394(context, (int) Math.round(f.toVirtualX(mouseX)), (int) Math.round(f.toVirtualY(mouseY)), delta);
        context.method_51448().method_22909();
    }

    private void renderPermissions(class_332 context, ChimneySmokeEmitters.Emitter chosen) {
        context.method_27535(this.field_22793, class_2561.method_43470("Permissions"), 264, 100, ACCENT);
        if (!adminControls()) {
            String reason = ServerBuilderClientNetworking.serverMode()
                    ? "Not available: only the mod's admins on this server can change owners, editors and public editing. Editors can still rename and edit the emitter itself."
                    : "Not available: editors and public editing exist only on a server that runs the mod.";
            drawWrapped(context, this.field_22793, reason, 264, 116, 310, SOFT_BLUE);
            return;
        }
        context.method_27535(this.field_22793, class_2561.method_43470(trim(this.field_22793, "Owner: " + ServerBuilderClientNetworking.nameForUuid(chosen.ownerUuid()), 220)), 264, 114, TEXT);
        context.method_27535(this.field_22793, class_2561.method_43470("Public editing: " + (chosen.publicEditable() ? "ON" : "OFF")), 264, 126,
                chosen.publicEditable() ? 0xFFA8FFA8 : TEXT);
        List<String> editors = editorsOf(chosen);
        context.method_27535(this.field_22793, class_2561.method_43470("Editors (" + editors.size() + ")" + (editors.isEmpty() ? ": none" : "")), 264, 142, TEXT);
        editorRows.draw(context, editors.size(), chosenEditor == null ? -1 : editors.indexOf(chosenEditor), (i, rowY) -> context.method_27535(this.field_22793,
                class_2561.method_43470(trim(this.field_22793, ServerBuilderClientNetworking.nameForUuid(editors.get(i)), 296)), 268, rowY + 2,
                editors.get(i).startsWith("pending:") ? 0xFFFFD08A : 0xFFFFFFFF));
        context.method_27535(this.field_22793, class_2561.method_43470("Player name or UUID"), 264, 250, TEXT);
        drawWrapped(context, this.field_22793, "Unknown names become pending invites until that exact player joins; UUIDs always target exactly.", 264, 314, 310, SOFT_BLUE);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    static String blockPos(double x, double y, double z) {
        return (int) Math.floor(x) + ", " + (int) Math.floor(y) + ", " + (int) Math.floor(z);
    }

    static void card(class_332 context, int x, int y, int w, int h) {
        context.method_25294(x, y, x + w, y + h, CARD_BG);
        context.method_49601(x, y, w, h, CARD_BORDER);
    }

    /**
     * Wrapped lines advance 10 units, as in ChimneySmokeScreen.
     */
    static void drawWrapped(class_332 context, class_327 textRenderer, String text, int x, int y, int width, int color) {
        for (class_5481 line : textRenderer.method_1728(class_2561.method_43470(text), width)) {
            context.method_35720(textRenderer, line, x, y, color);
            y += 10;
        }
    }

    /**
     * Shortens text with "..." until it fits, the way ChimneySmokeScreen trims its status lines.
     */
    static String trim(class_327 textRenderer, String text, int maxWidth) {
        String s = text == null ? "" : text;
        while (textRenderer.method_1727(s) > maxWidth && s.length() > 3) {
            s = s.substring(0, s.length() - 4) + "...";
        }
        return s;
    }

    /**
     * ChimneySmokeScreen's uniform scale and centring for the same 600x370 virtual panel: fit the
     * window with 8 px to spare, stay within 1320x820 physical pixels, never enlarge past 1 and
     * never shrink below 0.45.
     */
    record Frame(double originX, double originY, double scale) {
        static Frame of(int width, int height) {
            double scale = Math.min(1.0D, Math.min(Math.max(0.25D, (width - 16) / (double) VIRTUAL_W), Math.max(0.25D, (height - 16) / (double) VIRTUAL_H)));
            class_310 client = class_310.method_1551();
            double guiScale = client != null && client.method_22683() != null ? Math.max(1.0D, client.method_22683().method_4495()) : 1.0D;
            scale = Math.min(scale, Math.min(1320 / (VIRTUAL_W * guiScale), 820 / (VIRTUAL_H * guiScale)));
            scale = Math.max(0.45D, Math.min(1.0D, scale));
            return new Frame((width - VIRTUAL_W * scale) / 2.0D, Math.max(4.0D, (height - VIRTUAL_H * scale) / 2.0D), scale);
        }

        double toVirtualX(double screenX) {
            return (screenX - originX) / Math.max(0.0001D, scale);
        }

        double toVirtualY(double screenY) {
            return (screenY - originY) / Math.max(0.0001D, scale);
        }

        /**
         * Pushes the offset and scale that toVirtualX/Y undo, then draws the panel and title. The
         * caller pops the matrix after its widgets have drawn.
         */
        void begin(class_332 context, class_327 textRenderer, class_2561 title) {
            context.method_51448().method_22903();
            context.method_51448().method_22904(originX, originY, 0.0D);
            context.method_51448().method_22905((float) scale, (float) scale, 1.0F);
            context.method_25294(0, 0, VIRTUAL_W, VIRTUAL_H, PANEL_BG);
            context.method_49601(0, 0, VIRTUAL_W, VIRTUAL_H, 0xAA8A8A8A);
            context.method_27534(textRenderer, title, VIRTUAL_W / 2, 12, 0xFFFFFF);
        }
    }

    /**
     * A column of rows in virtual units, scrolled a whole row per wheel step. The rows are drawn
     * from the live lists each frame, so they follow the server's answers without a rebuild.
     */
    static final class Rows {
        final int x;
        final int y;
        final int w;
        final int rowH;
        final int visible;
        int scroll = 0;

        Rows(int x, int y, int w, int rowH, int visible) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.rowH = rowH;
            this.visible = visible;
        }

        private boolean contains(double vx, double vy) {
            return vx >= x && vx < x + w && vy >= y && vy < y + rowH * visible;
        }

        /**
         * The index of the row under the point, or -1.
         */
        int rowAt(double vx, double vy, int count) {
            if (!contains(vx, vy)) return -1;
            int index = scroll + (int) ((vy - y) / rowH);
            return index < count ? index : -1;
        }

        /**
         * A positive amount scrolls back toward the top, as in the help view.
         */
        boolean scroll(double vx, double vy, double amount, int count) {
            if (!contains(vx, vy)) return false;
            scroll = Math.max(0, Math.min(scroll - (int) Math.signum(amount), count - visible));
            return true;
        }

        /**
         * Highlights the selected row and draws a thin bar on the right while rows overflow.
         */
        void draw(class_332 context, int count, int selected, RowPainter painter) {
            scroll = Math.max(0, Math.min(scroll, count - visible));
            for (int i = scroll; i < Math.min(count, scroll + visible); i++) {
                int rowY = y + (i - scroll) * rowH;
                if (i == selected) {
                    context.method_25294(x, rowY, x + w, rowY + rowH, 0x40FFD6A0);
                }
                painter.paint(i, rowY);
            }
            if (count > visible) {
                int barH = rowH * visible;
                int thumbH = Math.max(10, barH * visible / count);
                int thumbY = y + (barH - thumbH) * scroll / (count - visible);
                context.method_25294(x + w - 3, y, x + w, y + barH, 0x66555555);
                context.method_25294(x + w - 3, thumbY, x + w, thumbY + thumbH, 0xCCBDBDBD);
            }
        }
    }

    interface RowPainter {
        void paint(int index, int rowY);
    }
}
