// Stand-in for the game's KeyMapping (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** A named key whose presses queue up until the game consumes them. */
public class KeyMapping {
    /** Every registered mapping by name. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** Presses the registered mapping of that name once; false when there is none. */
    public static boolean press(String name) {
        KeyMapping mapping = ALL.get(name);
        if (mapping == null) {
            return false;
        }
        mapping.clickCount++;
        return true;
    }

    /** Takes one queued press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public int key() {
        return key;
    }

    public Category category() {
        return category;
    }

    /** A group of mappings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
