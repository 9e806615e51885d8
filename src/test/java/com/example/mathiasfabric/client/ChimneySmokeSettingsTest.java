/*
 * Checks that the smoke settings and the local emitter list survive a write and a read back
 * through their config files. Before each test the test client is started and the private static
 * PATH of each class is read by reflection, so the tests write exactly the files the loaders read.
 * The setters are expected to save as they go, and load() then re-reads from disk. After each test
 * both files are deleted and the state is reloaded and switched back to local emitters, so no test
 * sees another's saved values.
 */
package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.mathiasfabric.TestClient;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The settings and local emitter files in the config folder: what the menu's controls set comes
 * back on the next load, an older flat file is still read, and a malformed file loses no more than
 * its faulty part.
 */
class ChimneySmokeSettingsTest {
    /**
     * Taken from ChimneySmokeSettings.PATH and ChimneySmokeEmitters.PATH in start(), never
     * hard-coded.
     */
    private Path settingsFile;
    private Path emitterFile;

    @BeforeEach
    void start() throws ReflectiveOperationException {
        TestClient.start();
        settingsFile = pathOf(ChimneySmokeSettings.class);
        emitterFile = pathOf(ChimneySmokeEmitters.class);
    }

    @AfterEach
    void restoreDefaults() throws Exception {
        // Deleting first and then calling load() leaves the settings at whatever load() gives when
        // no file exists, rather than at the last test's saved values.
        Files.deleteIfExists(settingsFile);
        ChimneySmokeSettings.load();
        Files.deleteIfExists(emitterFile);
        ChimneySmokeEmitters.setServerControlled(false);
    }

    @Test
    void menuValuesComeBackAfterARestart() {
        // Each setter must save on its own, since nothing else is called before the reload; a
        // setter that only changed the field would see its value replaced when load() reads the
        // file.
        ChimneySmokeSettings.setEnabled(false);
        ChimneySmokeSettings.setMaxEmitters(12);
        // The setters take doubles while the fields are floats, so the checks below compare 128.0F
        // and 40.0F; both are exact in float, so no tolerance is needed.
        ChimneySmokeSettings.setMaxDistance(128.0D);
        ChimneySmokeSettings.setAdaptiveQuarterDistance(40.0D);
        ChimneySmokeSettings.setVolumetricLighting(false);

        ChimneySmokeSettings.load();

        assertFalse(ChimneySmokeSettings.enabled);
        assertEquals(12, ChimneySmokeSettings.maxEmitters);
        assertEquals(128.0F, ChimneySmokeSettings.maxDistance);
        assertEquals(40.0F, ChimneySmokeSettings.adaptiveQuarterDistance);
        assertFalse(ChimneySmokeSettings.volumetricLighting);
    }

    @Test
    void legacyFlatFileGivesTheTextureRendererAndNightBrightness() throws Exception {
        // Old keys: "flipbook" is expected to read as RendererMode.TEXTURE, and darkBrightness as
        // a fraction scaled to a percent, 0.25 × 100 = 25.
        Files.writeString(settingsFile, "{\"rendererMode\":\"flipbook\",\"darkBrightness\":0.25,\"windX\":3.0,\"height\":9.0}");

        ChimneySmokeSettings.load();

        assertEquals(ChimneySmokeSettings.RendererMode.TEXTURE, ChimneySmokeSettings.rendererMode);
        assertEquals(25.0F, ChimneySmokeSettings.nightBrightnessPercent);
        assertEquals(3.0F, ChimneySmokeSettings.windX);
        assertEquals(9.0F, ChimneySmokeSettings.height);
    }

    @Test
    void malformedSettingsFileDoesNotEscapeTheLoad() throws Exception {
        // Cut off mid-value, as an interrupted save leaves it, and a value of the wrong type.
        for (String text : new String[] {"{\"enabled\":false,\"density\":", "{\"density\":\"thick\"}"}) {
            Files.writeString(settingsFile, text);
            // The text is passed as the failure message, so a failing case names which of the two
            // files escaped.
            assertDoesNotThrow(ChimneySmokeSettings::load, text);
        }
    }

    @Test
    void malformedEmitterEntryLosesNoEntryAfterIt() throws Exception {
        // Local emitters are read and saved outside a world.
        class_310.method_1551().field_1687 = null;
        ChimneySmokeEmitters.setServerControlled(false);
        // Entry 2 has a string where x takes a number; the other two entries are well formed.
        Files.writeString(emitterFile, "{\"emitters\":[{\"id\":1,\"name\":\"Kiln\"},"
                + "{\"id\":2,\"x\":\"north\",\"name\":\"Bad\"},{\"id\":3,\"name\":\"Forge\"}]}");

        // rename must find entry 1 in the file just written and save the list back, which is how
        // the file is rewritten without the bad entry.
        ChimneySmokeEmitters.rename(1L, "Oven");
        // Switching to local mode again before the check is meant to make the list come from the
        // saved file; the expected list holds only if rename kept entry 3 when it saved.
        ChimneySmokeEmitters.setServerControlled(false);

        // Order follows the file: "Oven" is entry 1 renamed, "Forge" is entry 3, and the malformed
        // entry 2 is absent.
        assertEquals(List.of("Oven", "Forge"), ChimneySmokeEmitters.all().stream().map(ChimneySmokeEmitters.Emitter::customName).toList());
    }

    /**
     * Reads a private static field named PATH; get(null) works because the field is static. A
     * class without such a field makes getDeclaredField throw NoSuchFieldException, which fails
     * setup.
     */
    private static Path pathOf(Class<?> owner) throws ReflectiveOperationException {
        Field path = owner.getDeclaredField("PATH");
        path.setAccessible(true);
        return (Path) path.get(null);
    }
}
