// Stand-in for Fabric API's ServerPlayConnectionEvents (net.fabricmc.fabric.api.networking.v1), written from
// the mod's callers. The stand-in's PlayerList fires them.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    /**
     * Fabric API also has an INIT event, fired before JOIN; this stub declares only JOIN and
     * DISCONNECT.
     */
    public static final Event<Join> JOIN = new Event<>(all -> (h, s, server) -> all.forEach(l -> l.onPlayReady(h, s, server)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (h, server) -> all.forEach(l -> l.onPlayDisconnect(h, server)));

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
