package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.mathiasfabric.TestClient;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The settings file in the config folder: what the menu's controls set comes back on the next
 * load, and an older flat file is still read.
 */
class ChimneySmokeSettingsTest {
    private Path settingsFile;

    @BeforeEach
    void start() throws ReflectiveOperationException {
        TestClient.start();
        Field path = ChimneySmokeSettings.class.getDeclaredField("PATH");
        path.setAccessible(true);
        settingsFile = (Path) path.get(null);
    }

    @AfterEach
    void restoreDefaults() throws Exception {
        Files.deleteIfExists(settingsFile);
        ChimneySmokeSettings.load();
    }

    @Test
    void menuValuesComeBackAfterARestart() {
        ChimneySmokeSettings.setEnabled(false);
        ChimneySmokeSettings.setMaxEmitters(12);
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
        Files.writeString(settingsFile, "{\"rendererMode\":\"flipbook\",\"darkBrightness\":0.25,\"windX\":3.0,\"height\":9.0}");

        ChimneySmokeSettings.load();

        assertEquals(ChimneySmokeSettings.RendererMode.TEXTURE, ChimneySmokeSettings.rendererMode);
        assertEquals(25.0F, ChimneySmokeSettings.nightBrightnessPercent);
        assertEquals(3.0F, ChimneySmokeSettings.windX);
        assertEquals(9.0F, ChimneySmokeSettings.height);
    }
}
