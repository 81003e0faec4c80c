// Stand-in for the game's Minecraft client (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The client: its thread runs {@link #run}, 20 ticks a second with frames in between, and the tasks
 * other threads hand it with {@link #execute}. The world it shows is a mirror of the integrated
 * server's, kept up to date by the server through {@link ClientPacketListener}.
 *
 * <p>Frames: with {@code -Dbravelin.window=true} the game renderer opens its window before
 * CLIENT_STARTED and draws a frame after the ticks due; without it the client runs headless and
 * sleeps until the next tick or task.
 */
public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable HitResult hitResult;

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ModelManager modelManager = new ModelManager();
    private final boolean window = Boolean.getBoolean("bravelin.window");
    private volatile boolean running = true;
    private Thread thread;
    private int tickCount;
    private @Nullable IntegratedServer server;
    private @Nullable ClientPacketListener connection;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The client loop; returns when the game stops. */
    public void run() {
        thread = Thread.currentThread();
        if (window) {
            gameRenderer.openWindow("BraveLin", 1280, 720);
        }
        gui.setScreen(new TitleScreen());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
        long nextTick = System.nanoTime();
        while (running) {
            runTasks();
            long now = System.nanoTime();
            for (int due = 0; running && now - nextTick >= 0 && due < 10; due++) {
                tick();
                nextTick += TICK_NANOS;
            }
            if (now - nextTick > 20 * TICK_NANOS) {
                nextTick = now; // far behind: skip the missed ticks rather than race through them
            }
            deltaTracker.setPartialTick(Math.clamp(1.0F - (nextTick - now) / (float) TICK_NANOS, 0.0F, 1.0F));
            if (window) {
                long frameStart = System.nanoTime();
                gameRenderer.render(deltaTracker.getGameTimeDeltaPartialTick(true));
                // at most 60 frames a second, so the loop leaves the CPU to the server
                waitForTask(Math.min(nextTick, frameStart + FRAME_NANOS) - System.nanoTime());
            } else {
                waitForTask(nextTick - System.nanoTime());
            }
        }
        leaveWorld();
        gameRenderer.close();
    }

    private void tick() {
        tickCount++;
        if (level != null && player != null) {
            level.tick();
            hitResult = player.pick(player.blockInteractionRange(), 1.0F, false);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    private void waitForTask(long nanos) {
        try {
            Runnable task = tasks.poll(Math.max(0L, nanos), TimeUnit.NANOSECONDS);
            if (task != null) {
                task.run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the client thread: now if already there, else at the next chance. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public boolean isPaused() {
        return false;
    }

    public int tickCount() {
        return tickCount;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    /** The saves folder of the game directory. */
    public LevelStorageSource getLevelSource() {
        return new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return server;
    }

    /** The connection of the world the client is in; null before the login arrived. */
    public @Nullable ClientPacketListener getConnection() {
        return player != null ? connection : null;
    }

    /**
     * Turns the player to look at the point; the hit result follows at once and is printed, as the
     * game's debug screen shows the targeted block.
     */
    public void look(Vec3 target) {
        player.lookAt(target);
        hitResult = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            System.out.println("[look] " + level.getBlockState(pos) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                    + " face " + hit.getDirection().getSerializedName());
        } else {
            System.out.println("[look] nothing within reach");
        }
    }

    /**
     * A right click, in the game's order for each hand: the block looked at (its useItemOn, then
     * useWithoutItem for an empty main hand, then the item's useOn), predicted here and sent to the
     * server; then the held item: Fabric's UseItemCallback on the client, and unless a listener took the
     * click, the item's use here and on the server. The first step that takes the click ends it.
     */
    public void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = ServerPlayerGameMode.useItemOn(player, level, hand, hit);
                connection.sendUseItemOn(hand, hit);
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    return;
                }
            }
            if (!player.getItemInHand(hand).isEmpty()) {
                InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
                if (result == InteractionResult.PASS) {
                    result = player.getItemInHand(hand).getItem().use(level, player, hand);
                    connection.sendUseItem(hand);
                }
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    return;
                }
            }
        }
    }

    /**
     * Creates or opens the flat world saves/NAME and joins it: the integrated server starts on its own
     * thread, and the login it sends back sets {@link #level} and {@link #player}.
     */
    public void openWorld(String name) {
        leaveWorld();
        Path dir = gameDirectory.toPath().resolve("saves").resolve(name);
        server = new IntegratedServer(this, dir);
        server.start();
        connection = new ClientPacketListener(this, server);
        gui.setScreen(null);
        connection.connect();
    }

    /** Called by the connection when the server's login arrives. */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
    }

    /** Leaves the world: the server saves and stops; the client drops its mirror. */
    public void leaveWorld() {
        if (server == null) {
            return;
        }
        if (connection != null) {
            connection.disconnect();
        }
        server.halt();
        server = null;
        connection = null;
        level = null;
        player = null;
        hitResult = null;
        if (running) {
            gui.setScreen(new TitleScreen());
        }
    }

    public void disconnectWithSavingScreen() {
        leaveWorld();
    }

    /**
     * Completes on the client thread once everything the client sent before has been handled by the
     * server and everything the server sent meanwhile has been handled here.
     */
    public CompletableFuture<Void> roundTrip() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        IntegratedServer at = server;
        if (at == null) {
            done.complete(null);
        } else {
            execute(() -> {
                if (server != at) {
                    done.complete(null);
                } else {
                    at.execute(() -> execute(() -> done.complete(null)));
                }
            });
        }
        return done;
    }
}
