// Stand-in for the game's PistonHeadBlock (net.minecraft.world.level.block.piston): the arm an extended
// piston puts in front of itself.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PistonHeadBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public PistonHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING here; the game's piston head also has TYPE (normal or sticky) and SHORT.
        builder.add(FACING);
    }
}
