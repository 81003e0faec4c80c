// Stand-in for Fabric Loader's start (net.fabricmc.loader.impl.launch): boots Mixin, loads the mods, runs the game.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/**
 * Reads every fabric.mod.json on the class path, boots Mixin and MixinExtras with the mixin configs they name,
 * then through the transforming loader calls the main entrypoints, the client ones, and the game's main class.
 */
public final class Launcher {
    /** The fabric.mod.json of every mod on the class path. */
    public static final List<JsonObject> MODS = readMods();

    private static ILogger log;

    private Launcher() {
    }

    public static void main(String[] args) {
        try {
            launch(args);
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException e ? e.getCause() : t;
            System.err.println("[launcher/FATAL] Start failed: " + cause);
            cause.printStackTrace();
            System.exit(1);
        }
    }

    private static void launch(String[] args) throws Throwable {
        System.setProperty("mixin.service", LauncherMixinService.class.getName());
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                System.setProperty("bravelin.gameDir", args[i + 1]);
            }
        }
        MixinBootstrap.init();
        LauncherMixinService service = (LauncherMixinService) MixinService.getService();
        log = service.getLogger("launcher");
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Every fabric.mod.json found is loaded with no check of dependencies or duplicate ids,
        // both of which Fabric resolves before it starts.
        for (JsonObject mod : MODS) {
            log.info("Loading mod {}", mod.get("id").getAsString());
            for (JsonElement e : array(mod, "mixins")) {
                // An object entry gives only its config, and its environment key is ignored, so a
                // server-only config is applied here too, unlike Fabric, which skips configs meant
                // for the other side.
                Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        List<IMixinConfig> configs = Mixins.getConfigs().stream().map(Config::getConfig).toList();
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        TransformingClassLoader loader = LauncherMixinService.LOADER;
        loader.setTransformer(service.createTransformer());
        MixinExtrasBootstrap.init();
        Thread.currentThread().setContextClassLoader(loader);
        // Apply every mixin now, so that one that fails stops the start instead of a later game thread. The
        // configs are prepared (and their targets known) when the first class goes through the transformer.
        Class.forName("net.fabricmc.api.ModInitializer", false, loader);
        for (IMixinConfig config : configs) {
            log.info("Mixin config {}: targets {}", config.getName(), config.getTargets());
            for (String target : config.getTargets()) {
                Class.forName(target, false, loader);
            }
        }
        runEntrypoints(loader, "main", "net.fabricmc.api.ModInitializer", "onInitialize");
        runEntrypoints(loader, "client", "net.fabricmc.api.ClientModInitializer", "onInitializeClient");

        String game = System.getProperty("bravelin.game", "net.minecraft.client.main.Main");
        if (!loader.exists(game)) {
            log.warn("Game class {} is not on the class path; nothing to run", game);
            return;
        }
        log.info("Starting {}", game);
        Class.forName(game, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static void runEntrypoints(TransformingClassLoader loader, String kind, String type, String method) throws Throwable {
        Method call = null;
        for (JsonObject mod : MODS) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null) {
                continue;
            }
            for (JsonElement e : array(entrypoints, kind)) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                if (call == null) {
                    call = Class.forName(type, false, loader).getMethod(method);
                }
                log.info("Calling {} entrypoint {}", kind, name);
                // The entrypoint must name a class with a public no-argument constructor; Fabric's
                // default adapter also takes Class::method and Class::field references and honours
                // an adapter key, which this stub does not.
                call.invoke(Class.forName(name, true, loader).getConstructor().newInstance());
            }
        }
    }

    private static Iterable<JsonElement> array(JsonObject object, String key) {
        JsonElement e = object.get(key);
        if (e == null) {
            return List.of();
        }
        return e.isJsonArray() ? e.getAsJsonArray() : List.of(e);
    }

    private static JsonObject readJson(InputStream stream, String name) throws IOException {
        if (stream == null) {
            throw new IllegalStateException(name + " is not on the class path");
        }
        try (Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static List<JsonObject> readMods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
                mods.add(readJson(url.openStream(), url.toString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(mods);
    }
}
