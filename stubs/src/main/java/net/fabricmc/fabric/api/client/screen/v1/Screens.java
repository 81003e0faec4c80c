// Stand-in for Fabric API's Screens (net.fabricmc.fabric.api.client.screen.v1), written from the mod's callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Access to a screen's widgets. */
public final class Screens {
    private Screens() {
    }

    /** The screen's live widget list; adding to it adds a widget to the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgets();
    }
}
