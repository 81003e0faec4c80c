// Stand-in for the game's Component (net.minecraft.network.chat), written from the mod's callers.
// Text that is either literal or a translation key with arguments, resolved through Language.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.locale.Language;

public record Component(String text, boolean translatable, Object[] args) {
    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component translatable(String key) {
        return new Component(key, true, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args.clone());
    }

    /** The text as a player reads it. */
    public String getString() {
        if (!translatable) {
            return text;
        }
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        String pattern = Language.get(text);
        try {
            return String.format(pattern, shown);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }

    /** Styles only colour the text; the stand-in shows text uncoloured, so the component stays as it is. */
    public Component withStyle(net.minecraft.ChatFormatting format) {
        return this;
    }
}
