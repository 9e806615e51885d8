package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader: the config folder is run/config under the working folder, or the
 * folder named by the system property mathiasfabric.configDir (tests use a temporary one).
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        String dir = System.getProperty("mathiasfabric.configDir");
        return dir != null ? Path.of(dir) : Path.of("run", "config");
    }
}
