// Stand-in for Fabric API's ScreenEvents (net.fabricmc.fabric.api.client.screen.v1), written from the mod's callers.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** AFTER_INIT runs each time a screen has built its widgets. */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
            for (AfterInit listener : listeners) {
                listener.afterInit(client, screen, width, height);
            }
        });

    private ScreenEvents() {
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
