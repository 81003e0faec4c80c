// Stand-in for the game's OptionsList (net.minecraft.client.gui.components), written from the mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

/** The rows of an options screen, added to the screen's widgets in order. */
public class OptionsList {
    private final Consumer<AbstractWidget> screenWidgets;

    public OptionsList(Consumer<AbstractWidget> screenWidgets) {
        this.screenWidgets = screenWidgets;
    }

    public void addHeader(Component text) {
        screenWidgets.accept(new AbstractWidget(text));
    }

    /** Options shown two to a row. */
    public void addSmall(OptionInstance<?>... options) {
        for (OptionInstance<?> option : options) {
            screenWidgets.accept(option.createButton());
        }
    }

    /** A widget across the whole row. */
    public void addBig(AbstractWidget widget) {
        widget.width = 310;
        screenWidgets.accept(widget);
    }
}
