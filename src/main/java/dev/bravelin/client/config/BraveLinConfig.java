package dev.bravelin.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.bravelin.BraveLin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's client options, kept as JSON in {@code config/bravelin.json}. One shared instance is
 * loaded at client init; the settings screen edits it in place and saves it when closed.
 *
 * <p>Defaults: water and lava simulated within 96 blocks, lava light and steam effects on, the
 * performance overlay off.
 */
public final class BraveLinConfig {
    /** The slider's top step; this distance or more means no limit. */
    private static final int UNLIMITED = 256;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static BraveLinConfig instance = new BraveLinConfig();

    /** Blocks from the camera within which realistic water is simulated and drawn. */
    public int waterDistance = 96;
    /** Blocks from the camera within which realistic lava is simulated and drawn. */
    public int lavaDistance = 96;
    /** Whether realistic lava lights the blocks around it. */
    public boolean lavaLight = true;
    /** Whether water meeting lava fizzes. */
    public boolean steamEffects = true;
    /** Whether the particle and GPU-time overlay shows and GPU timing runs. */
    public boolean showPerformance = false;

    private BraveLinConfig() {
    }

    /** The shared instance, edited in place by the settings screen. */
    public static BraveLinConfig get() {
        return instance;
    }

    /**
     * Reads the file, keeping the defaults for a missing file, a missing field or an unreadable
     * file (the last is logged). Needs nothing of the game, so it can run before the game starts.
     */
    public static void load() {
        Path file = file();
        if (!Files.exists(file)) {
            return;
        }
        try {
            BraveLinConfig loaded = GSON.fromJson(Files.readString(file), BraveLinConfig.class);
            // An empty file parses to null.
            if (loaded != null) {
                instance = loaded;
            }
        } catch (IOException | JsonParseException e) {
            BraveLin.LOGGER.warn("Cannot read {}, using the defaults", file, e);
        }
    }

    /** Writes the shared instance to the file; a failure is logged and the game goes on. */
    public static void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(instance));
        } catch (IOException e) {
            BraveLin.LOGGER.warn("Cannot write {}", file, e);
        }
    }

    /** True when the distance means no limit (the slider's top step, 256). */
    public static boolean unlimited(int distance) {
        return distance >= UNLIMITED;
    }

    /** The distance as a reach in blocks, infinite when unlimited. */
    public static float reach(int distance) {
        return unlimited(distance) ? Float.POSITIVE_INFINITY : distance;
    }

    /** The larger of the water and lava reaches, {@link Integer#MAX_VALUE} when either is unlimited. */
    public static int renderReach() {
        int distance = Math.max(instance.waterDistance, instance.lavaDistance);
        return unlimited(distance) ? Integer.MAX_VALUE : distance;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bravelin.json");
    }
}
