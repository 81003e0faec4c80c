// Stand-in for the game's Gui (net.minecraft.client.gui), written from the mod's callers.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The open screen, the HUD switch, and chat and overlay lines printed as text to stdout. */
public class Gui {
    /** The GUI size screens are laid out for. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Removes the open screen, then builds the new one and lets mods add to it. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) {
            old.removed();
        }
        if (next != null && screen == next) {
            next.init(minecraft, WIDTH, HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, WIDTH, HEIGHT);
            System.out.println("[screen] " + next.describe());
        } else if (next == null) {
            System.out.println("[screen] none");
        }
    }

    public void chat(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    public void setOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }

    /** Whether the HUD is drawn; screenshots taken with it hidden show only the world. */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
