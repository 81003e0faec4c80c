// Stand-in for the game's WorldPreset (net.minecraft.world.level.levelgen.presets), written from the mod's callers.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** A kind of world offered at creation. */
public record WorldPreset(Identifier id) {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(id);
    }
}
