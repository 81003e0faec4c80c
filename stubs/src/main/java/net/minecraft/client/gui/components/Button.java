// Stand-in for the game's Button (net.minecraft.client.gui.components), written from the mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget that runs an action when pressed. */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(Component message, OnPress onPress) {
        super(message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void onPress() {
        onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /**
     * The game's Builder also offers tooltip, position, size and narration settings, while this
     * one sets only bounds.
     */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            Button button = new Button(message, onPress);
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return button;
        }
    }
}
