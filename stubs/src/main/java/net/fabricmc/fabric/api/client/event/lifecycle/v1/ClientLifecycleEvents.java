// Stand-in for Fabric API's ClientLifecycleEvents (net.fabricmc.fabric.api.client.event.lifecycle.v1), written from the mod's callers.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Fired once the client has its window and GL context, on the render thread. */
public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(listeners -> client -> {
            for (ClientStarted listener : listeners) {
                listener.onClientStarted(client);
            }
        });

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }
}
