package dev.bravelin;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Starts the mod once per test JVM, as the loader would, and opens flat worlds with one player. */
public final class TestServer {
    private static boolean started;

    private TestServer() {
    }

    public static synchronized void startMod() {
        if (!started) {
            Bootstrap.bootStrap();
            new BraveLin().onInitialize();
            started = true;
        }
    }

    /** A server on {@code world} with a player standing on the flat floor at the origin. */
    public static ServerPlayer join(Path world) {
        startMod();
        MinecraftServer server = new MinecraftServer(world);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "dev");
        player.setPos(0.5, level.getFlatSurfaceY(), 0.5);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
