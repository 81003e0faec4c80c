// Stand-in for the game's Fluids (net.minecraft.world.level.material), with their tags.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

/**
 * Only empty, water and lava exist here, with no flowing variants; the game also registers flowing
 * water and flowing lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace("empty"), new Fluid());
    public static final FlowingFluid WATER = Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace("water"), new FlowingFluid());
    public static final FlowingFluid LAVA = Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace("lava"), new FlowingFluid());

    static {
        // Tags are bound in code here, unlike the game, which loads fluid tags from data packs.
        BuiltInRegistries.FLUID.bind(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.bind(FluidTags.ENTITY_FLOATABLE, WATER);
        BuiltInRegistries.FLUID.bind(FluidTags.LAVA, LAVA);
    }

    private Fluids() {
    }
}
