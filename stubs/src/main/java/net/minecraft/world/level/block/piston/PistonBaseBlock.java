// Stand-in for the game's PistonBaseBlock (net.minecraft.world.level.block.piston): a piston or sticky
// piston. Powered by a redstone block or a switched-on lever beside it, it pushes the blocks in front one
// block on and puts its head there; unpowered, it takes the head back and a sticky one pulls the block in
// front of the head. Moved blocks spend 2 ticks as moving-piston blocks.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PistonBaseBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");

    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, BlockBehaviour.Properties properties) {
        super(properties);
        this.isSticky = sticky;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EXTENDED);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, BlockPos from) {
        Direction facing = state.getValue(FACING);
        // Counts only a redstone block or a switched-on lever right beside the piston; the game's
        // piston reads any redstone signal, and also power at the block above it.
        boolean powered = hasNeighborSignal(level, pos, facing);
        if (powered && !state.getValue(EXTENDED)) {
            // Moves at once; the game's piston sends a block event and moves the blocks when that
            // event runs.
            PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, true);
            if (resolver.resolve()) {
                level.setBlock(pos, state.setValue(EXTENDED, true), UPDATE_CLIENTS);
                moveBlocks(level, resolver);
                // The head appears at once as a finished head; in the game it arrives as a
                // moving-piston block, and its state also carries the piston type.
                level.setBlock(pos.relative(facing), Blocks.PISTON_HEAD.defaultBlockState()
                        .setValue(PistonHeadBlock.FACING, facing), UPDATE_ALL);
            }
        } else if (!powered && state.getValue(EXTENDED)) {
            level.setBlock(pos, state.setValue(EXTENDED, false), UPDATE_CLIENTS);
            // The head just vanishes here; the game turns it into a retracting moving-piston
            // block.
            level.setBlock(pos.relative(facing), Blocks.AIR.defaultBlockState(), UPDATE_ALL);
            PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, false);
            if (isSticky && resolver.resolve()) {
                moveBlocks(level, resolver);
            }
        }
    }

    private static boolean hasNeighborSignal(Level level, BlockPos pos, Direction facing) {
        for (Direction side : Direction.values()) {
            BlockState next = level.getBlockState(pos.relative(side));
            if (side != facing && (next.is(Blocks.REDSTONE_BLOCK)
                    || next.getBlock() instanceof LeverBlock && next.getValue(LeverBlock.POWERED))) {
                return true;
            }
        }
        return false;
    }

    /** Empties the moved blocks' places, then puts each one, moving, one block on. */
    private static void moveBlocks(Level level, PistonStructureResolver resolver) {
        Direction direction = resolver.getPushDirection();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : resolver.getToPush()) {
            states.add(level.getBlockState(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_CLIENTS);
        }
        for (int i = 0; i < states.size(); i++) {
            BlockPos to = resolver.getToPush().get(i).relative(direction);
            level.setBlock(to, Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, direction), UPDATE_CLIENTS);
            PistonMovingBlockEntity.place(level, new PistonMovingBlockEntity(to, states.get(i), direction));
        }
    }
}
