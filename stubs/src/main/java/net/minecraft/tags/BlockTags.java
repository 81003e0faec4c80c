// Stand-in for the game's BlockTags (net.minecraft.tags), written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Holds only two of the game's many block tags.
 */
public final class BlockTags {
    public static final TagKey<Block> BLOCKS_LAVA_FIRE_SPREAD = TagKey.create(Registries.BLOCK,
            Identifier.withDefaultNamespace("blocks_lava_fire_spread"));
    public static final TagKey<Block> FIRE = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("fire"));

    private BlockTags() {
    }
}
