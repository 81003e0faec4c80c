// Stand-in for the game's FluidTags (net.minecraft.tags), written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water");
    public static final TagKey<Fluid> LAVA = create("lava");
    public static final TagKey<Fluid> ENTITY_FLOATABLE = create("entity_floatable");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        // Unlike the game's TagKey.create, this stub does not intern keys.
        return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name));
    }
}
