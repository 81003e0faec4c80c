// Stand-in for the game's LevelStorageSource (net.minecraft.world.level.storage), written from the mod's callers.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** The saves folder: one folder per world. */
public class LevelStorageSource {
    private final Path savesDirectory;

    public LevelStorageSource(Path savesDirectory) {
        this.savesDirectory = savesDirectory;
    }

    public boolean levelExists(String id) {
        return Files.isDirectory(savesDirectory.resolve(id));
    }
}
