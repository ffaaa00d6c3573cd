// Stand-in for Fabric Loader's FabricLoader: the run folder and the loaded mods, both set by the start.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of("run");
    private EnvType environment = EnvType.SERVER;
    private boolean development;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Called by the start: the run folder; the config folder is its {@code config} subfolder. */
    public static void setGameDir(Path dir) {
        INSTANCE.gameDir = dir;
    }

    /** Called by the start for every loaded mod (the mod itself, minecraft, fabric-api, optional mods). */
    public static ModContainer addMod(String id, String version) {
        ModContainer mod = new ModContainer(id, version);
        INSTANCE.mods.put(id, mod);
        return mod;
    }

    public static void setEnvironment(EnvType type, boolean development) {
        INSTANCE.environment = type;
        INSTANCE.development = development;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            java.nio.file.Files.createDirectories(dir);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }
}
