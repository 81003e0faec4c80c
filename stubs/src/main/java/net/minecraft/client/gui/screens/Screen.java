// Stand-in for the game's Screen (net.minecraft.client.gui.screens), written from the mod's callers.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A screen is a list of widgets, rebuilt by init() each time it is shown. Nothing is drawn; the
 * console reaches the widgets by their text through press and set.
 */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Gui.setScreen: clears the widgets and builds them again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    public Component getTitle() {
        return title;
    }

    /** Esc: closes the screen back to the game. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }

    /** Presses the first widget whose text is this, ignoring case; false when there is none. */
    public boolean press(String text) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.getMessage().getString().equalsIgnoreCase(text.trim())) {
                widget.onPress();
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a value widget from "caption value", e.g. "Water distance 64"; the caption is matched
     * ignoring case. False when no caption matches or the value is not allowed.
     */
    public boolean set(String captionAndValue) {
        String line = captionAndValue.trim().toLowerCase(Locale.ROOT);
        for (AbstractWidget widget : widgets) {
            Component caption = widget.caption();
            String prefix = caption == null ? null : caption.getString().toLowerCase(Locale.ROOT) + " ";
            if (prefix != null && line.startsWith(prefix)) {
                return widget.setValue(captionAndValue.trim().substring(prefix.length()));
            }
        }
        return false;
    }

    /** One line per widget, for the console. */
    public String describe() {
        StringBuilder text = new StringBuilder(title.getString());
        widgets.forEach(w -> text.append("\n  [").append(w.getMessage().getString()).append(']'));
        return text.toString();
    }
}
