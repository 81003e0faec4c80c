// Stand-in for the game's RegistryAccess (net.minecraft.core), written from the mod's callers.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.resources.ResourceKey;

/** The data-driven registries a new world is made from (here: the world presets). */
public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();
    private static final Map<ResourceKey<?>, Object> VALUES = new HashMap<>();

    private RegistryAccess() {
    }

    public static <T> void register(ResourceKey<T> key, T value) {
        VALUES.put(key, value);
    }

    public <T> Lookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
        return new Lookup<>();
    }

    /** The entries of one registry. */
    public static final class Lookup<T> {
        @SuppressWarnings("unchecked")
        public Holder<T> getOrThrow(ResourceKey<T> key) {
            Object value = VALUES.get(key);
            if (value == null) {
                throw new NoSuchElementException("Missing registry entry " + key);
            }
            return new Holder<>((T) value);
        }
    }
}
