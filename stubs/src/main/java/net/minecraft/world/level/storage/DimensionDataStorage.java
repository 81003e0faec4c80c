// Stand-in for the game's DimensionDataStorage (net.minecraft.world.level.storage), written from the mod's
// callers: one dimension's saved data, each as <folder>/<namespace>/<path>.json written by its codec.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Each entry is stored as JSON written by its codec, and the type's dataFixType is never used,
 * unlike the game, which stores saved data as NBT .dat files and updates old ones through the data
 * fixer.
 */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<Identifier, SavedData> loaded = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The data of this type: already loaded, read from its file, or new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) loaded.computeIfAbsent(type.id(), id -> {
            types.put(id, type);
            Path file = file(id);
            if (!Files.exists(file)) {
                return type.constructor().get();
            }
            try {
                return type.codec().decode(JsonParser.parseString(Files.readString(file)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes every dirty entry to its file. */
    @SuppressWarnings("unchecked")
    public void save() {
        loaded.forEach((id, data) -> {
            if (!data.isDirty()) {
                return;
            }
            var type = (SavedDataType<SavedData>) types.get(id);
            try {
                Files.createDirectories(file(id).getParent());
                Files.writeString(file(id), new GsonBuilder().create().toJson(type.codec().encode(data)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }

    private Path file(Identifier id) {
        return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }
}
