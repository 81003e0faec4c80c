// Stand-in for the game's TitleScreen (net.minecraft.client.gui.screens), written from the mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The screen shown with no world open. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Options..."),
            b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop()).build());
    }

    /** Esc does not leave the title screen. */
    @Override
    public void onClose() {
    }
}
