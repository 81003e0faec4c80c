// Stand-in for the game's PistonStructureResolver (net.minecraft.world.level.block.piston): which blocks a
// piston moves. The blocks in the way move along; a sticky block (slime, honey) also brings the blocks
// beside it that stick to it. Asks state.is(Blocks.SLIME_BLOCK / HONEY_BLOCK) for stickiness.
package net.minecraft.world.level.block.piston;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    /** At most this many blocks move at once. */
    public static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final BlockPos startPos;
    private final List<BlockPos> toPush = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** Collects the blocks to move; false when something in the way cannot move or there are too many. */
    public boolean resolve() {
        toPush.clear();
        Deque<BlockPos> queue = new ArrayDeque<>(List.of(startPos));
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            BlockState state = level.getBlockState(pos);
            if (toPush.contains(pos) || state.isAir() || state.canBeReplaced()) {
                continue;
            }
            if (pos.equals(pistonPos) || !isPushable(state) || toPush.size() >= MAX_PUSH_DEPTH) {
                return false;
            }
            toPush.add(pos);
            queue.add(pos.relative(pushDirection));
            if (isSticky(state)) {
                for (Direction side : Direction.values()) {
                    BlockPos next = pos.relative(side);
                    BlockState other = level.getBlockState(next);
                    if (side != pushDirection && !next.equals(pistonPos) && !other.isAir()
                            && canStickToEachOther(state, other)) {
                        queue.add(next);
                    }
                }
            }
        }
        return true;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public Direction getPushDirection() {
        return pushDirection;
    }

    private static boolean isPushable(BlockState state) {
        return !state.is(Blocks.BEDROCK) && !state.is(Blocks.MOVING_PISTON) && !state.is(Blocks.PISTON_HEAD)
                && !(state.getBlock() instanceof PistonBaseBlock && state.getValue(PistonBaseBlock.EXTENDED));
    }

    private static boolean isSticky(BlockState state) {
        return state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK);
    }

    /** A sticky block holds any neighbour, except that slime and honey let go of each other. */
    private static boolean canStickToEachOther(BlockState sticky, BlockState other) {
        if (sticky.is(Blocks.SLIME_BLOCK) && other.is(Blocks.HONEY_BLOCK)
                || sticky.is(Blocks.HONEY_BLOCK) && other.is(Blocks.SLIME_BLOCK)) {
            return false;
        }
        return true;
    }
}
