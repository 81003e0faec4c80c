// Stand-in for the game's OptionsSubScreen (net.minecraft.client.gui.screens.options), written from the mod's callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A page of options under the options screen: subclasses fill the list; Done goes back. */
public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = new OptionsList(this::addRenderableWidget);
        addOptions();
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).build());
    }

    protected abstract void addOptions();

    /** Leaving the page saves the game's options. */
    @Override
    public void removed() {
        options.save();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
