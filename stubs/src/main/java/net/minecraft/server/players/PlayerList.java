// Stand-in for the game's PlayerList (net.minecraft.server.players), written from the mod's callers: who is
// online; joining and leaving fire Fabric's connection events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Puts the player in its level and opens its connection. */
    public void placeNewPlayer(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = player.connection != null ? player.connection : new ServerGamePacketListenerImpl(player);
        players.add(player);
        player.level().addFreshEntity(player);
        player.level().updateChunks();
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection, server);
    }

    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.level().removeEntity(player);
    }
}
