// Stand-in for the game's IntegratedServer (net.minecraft.client.server), written from the mod's callers.
package net.minecraft.client.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server a single-player client runs in its own process, on the "Server thread": 20 ticks a second,
 * each followed by what the client must learn (chunks in view, the time); the client moves its own player. Besides
 * the saved data, the world folder keeps level.dat: time, game rules, weather, and the player's place and
 * inventory. Blocks are not written to disk: a reopened world starts flat again.
 */
public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("IntegratedServer");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final long TICK_NANOS = 50_000_000L;
    /** The offline-mode id of the single player, so held fluid finds its owner again. */
    private static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));

    private final Minecraft minecraft;
    private final Path levelDat;
    private JsonObject savedPlayer = new JsonObject();
    private volatile boolean running = true;
    private @Nullable Thread thread;

    public IntegratedServer(Minecraft minecraft, Path worldDir) {
        super(worldDir);
        this.minecraft = minecraft;
        this.levelDat = worldDir.resolve("level.dat");
        if (Files.exists(levelDat)) {
            JsonObject data = GSON.fromJson(read(levelDat), JsonObject.class);
            overworld().setGameTime(data.get("gameTime").getAsLong());
            overworld().setDayTime(data.get("dayTime").getAsLong());
            data.getAsJsonObject("gameRules").entrySet().forEach(e -> getGameRules().set(e.getKey(), e.getValue().getAsString()));
            weather = data.get("weather").getAsString();
            savedPlayer = data.getAsJsonObject("player");
            LOGGER.info("Opened world {}", worldDir.getFileName());
        } else {
            LOGGER.info("Created flat world {}", worldDir.getFileName());
        }
    }

    public void start() {
        thread = new Thread(this::run, "Server thread");
        thread.start();
    }

    private void run() {
        long nextTick = System.nanoTime();
        try {
            while (running) {
                for (ServerLevel level : getAllLevels()) {
                    if (getGameRules().getBoolean(GameRules.DO_DAYLIGHT_CYCLE)) {
                        level.setDayTime(level.getDayTime() + 1);
                    }
                }
                tickServer();
                sendUpdates();
                nextTick += TICK_NANOS;
                long wait = nextTick - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else if (wait < -20 * TICK_NANOS) {
                    nextTick = System.nanoTime(); // far behind: do not race to catch up
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException | Error e) {
            // A crashed server takes the game down with it, as the game's crash screen would.
            minecraft.execute(() -> {
                throw new IllegalStateException("The integrated server crashed", e);
            });
        } finally {
            for (ServerPlayer player : List.copyOf(getPlayerList().getPlayers())) {
                savedPlayer = savePlayer(player);
                getPlayerList().remove(player);
            }
            saveAll();
            LOGGER.info("Saved and stopped");
        }
    }

    /** After each tick: chunks in view, and every second the time. */
    private void sendUpdates() {
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            player.level().sendChunks(player);
            if (getTickCount() % 20 == 0) {
                long gameTime = player.level().getGameTime(), dayTime = player.level().getDayTime();
                player.connection.sendToClient(client -> client.handleSetTime(gameTime, dayTime));
            }
        }
    }

    /**
     * Lets the client's player in: makes the server player in creative, joins the two ends of the
     * connection (everything the client gets runs on the client thread), sends the login first, then
     * places the player, which fires Fabric's JOIN.
     */
    public void join(ClientPacketListener client) {
        execute(() -> {
            ServerLevel level = overworld();
            ServerPlayer player = new ServerPlayer(this, level, PLAYER_ID, "Player");
            player.getAbilities().instabuild = true;
            player.getAbilities().mayfly = true;
            player.getAbilities().invulnerable = true;
            loadPlayer(player, level);
            ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player);
            connection.toClient = bytes -> toClient(client, c -> c.handleCustomPayload(bytes));
            connection.messages = (message, overlay) -> toClient(client, c -> c.handleSystemChat(message, overlay));
            connection.packets = packet -> toClient(client, packet::accept);
            int id = player.getId();
            double x = player.getX(), y = player.getY(), z = player.getZ();
            float yRot = player.getYRot(), xRot = player.getXRot();
            minecraft.execute(() -> client.handleLogin(connection, id, x, y, z, yRot, xRot));
            getPlayerList().placeNewPlayer(player);
            level.sendChunks(player);
            player.inventoryChanged();
        });
    }

    /** Runs the packet on the client thread, unless the client has left this world meanwhile. */
    private void toClient(ClientPacketListener client, Consumer<ClientPacketListener> packet) {
        minecraft.execute(() -> {
            if (minecraft.getConnection() == client) {
                packet.accept(client);
            }
        });
    }

    /** Stops ticking, lets the player go (Fabric's DISCONNECT), saves, and returns once the thread ended. */
    public void halt() {
        execute(() -> running = false);
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void saveAll() {
        super.saveAll();
        JsonObject data = new JsonObject();
        data.addProperty("gameTime", overworld().getGameTime());
        data.addProperty("dayTime", overworld().getDayTime());
        JsonObject rules = new JsonObject();
        getGameRules().all().forEach(rules::addProperty);
        data.add("gameRules", rules);
        data.addProperty("weather", weather);
        data.add("player", savedPlayer);
        try {
            Files.createDirectories(levelDat.getParent());
            Files.writeString(levelDat, GSON.toJson(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void loadPlayer(ServerPlayer player, ServerLevel level) {
        if (!savedPlayer.has("pos")) {
            player.setPos(0.5, level.getFlatSurfaceY(), 0.5);
            return;
        }
        JsonArray pos = savedPlayer.getAsJsonArray("pos");
        player.setPos(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
        player.setYRot(savedPlayer.get("yRot").getAsFloat());
        player.setXRot(savedPlayer.get("xRot").getAsFloat());
        JsonArray items = savedPlayer.getAsJsonArray("items");
        for (int slot = 0; slot < Math.min(items.size(), Inventory.SIZE); slot++) {
            String[] item = items.get(slot).getAsString().split(" ");
            if (item.length == 2) {
                player.getInventory().setItem(slot, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item[0])), Integer.parseInt(item[1])));
            }
        }
    }

    private static JsonObject savePlayer(ServerPlayer player) {
        JsonObject out = new JsonObject();
        JsonArray pos = new JsonArray();
        pos.add(player.getX());
        pos.add(player.getY());
        pos.add(player.getZ());
        out.add("pos", pos);
        out.addProperty("yRot", player.getYRot());
        out.addProperty("xRot", player.getXRot());
        JsonArray items = new JsonArray();
        for (ItemStack stack : player.getInventory().items) {
            items.add(stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + stack.getCount());
        }
        out.add("items", items);
        return out;
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
