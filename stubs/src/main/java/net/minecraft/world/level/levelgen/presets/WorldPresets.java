// Stand-in for the game's WorldPresets (net.minecraft.world.level.levelgen.presets), written from the mod's callers.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The world presets; the stand-in generates only superflat worlds. */
public final class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT = register("flat");

    private WorldPresets() {
    }

    private static ResourceKey<WorldPreset> register(String name) {
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace(name));
        RegistryAccess.register(key, new WorldPreset(key.identifier()));
        return key;
    }
}
