// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.impl.launch.Launcher;

/** The loaded mods and the game's folders. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The property bravelin.gameDir, ./run by default. */
    public Path getGameDir() {
        return Path.of(System.getProperty("bravelin.gameDir", "run")).toAbsolutePath().normalize();
    }

    /** gameDir/config, created if missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stand-in Iris (net.irisshaders) counts as loaded with -Dbravelin.shaderPack=true. */
    public boolean isModLoaded(String id) {
        return id.equals("iris") && Boolean.getBoolean("bravelin.shaderPack") || Launcher.MODS.stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
    }
}
