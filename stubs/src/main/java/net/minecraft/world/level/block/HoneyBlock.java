// Stand-in for the game's HoneyBlock (net.minecraft.world.level.block): slows and holds down entities
// through its speed and jump factors.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HoneyBlock extends Block {
    public HoneyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
