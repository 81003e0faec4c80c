// Stand-in for the game's AbstractWidget (net.minecraft.client.gui.components), written from the mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A labelled element of a screen. Nothing is drawn; the console presses and sets widgets. */
public class AbstractWidget {
    private Component message;
    public int x;
    public int y;
    public int width = 150;
    public int height = 20;

    public AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** What a "set" names the widget by: its option's caption, or null when it has no value. */
    public Component caption() {
        return null;
    }

    /** What a click does; a plain label does nothing. */
    public void onPress() {
    }

    /** Sets the widget's value from text; false when it has none or the text fits no value. */
    public boolean setValue(String text) {
        return false;
    }
}
