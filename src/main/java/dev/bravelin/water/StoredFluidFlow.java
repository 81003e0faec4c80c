package dev.bravelin.water;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Moves stored fluid like a falling liquid: it drains down a few blocks at a time,
 * then shares whatever is left sideways among its lower neighbours. Each fluid steps
 * on its own flow interval and keeps its own active queue, processed in budgeted batches.
 *
 * <p>Flow into a matching vanilla fluid is a sink: the moved amount disappears there.
 */
final class StoredFluidFlow {

    private static final int BUDGET = 4_096;
    private static final int FALL_BLOCKS = 3;

    private static final float FALL_SPEED = 6f;    // downward speed given to falling fluid
    private static final float LANDED_SPEED = 0.5f; // damping of horizontal speed, and threshold for a stopped fall
    private static final float SPREAD_SPEED = 0.5f; // horizontal speed assigned when spreading

    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private static final int BLOCKED = 0;
    private static final int OPEN = 1;   // no fluid and no collision shape
    private static final int SINK = 2;   // a vanilla fluid of the same kind: moved fluid vanishes here

    private StoredFluidFlow() {
    }

    static void tick(ServerLevel level, RealisticFluidStore store, long gameTime) {
        for (RealisticFluid fluid : RealisticFluid.values()) {
            // flowInterval must not be zero. A fluid with interval n moves only on game ticks that
            // are multiples of n.
            if (gameTime % fluid.flowInterval() != 0) {
                continue;
            }
            step(level, store, fluid);
        }
    }

    private static void step(ServerLevel level, RealisticFluidStore store, RealisticFluid fluid) {
        LongOpenHashSet active = store.active(fluid);
        if (active.isEmpty())
            return;

        // Drain a budgeted batch out of the active set; everything that moved gets
        // re-marked there when it is stored below, so the loop runs until fluid settles.
        long[] batch = new long[Math.min(BUDGET, active.size())];
        LongIterator iterator = active.iterator();
        for (int index = 0; index < batch.length; index++) {
            batch[index] = iterator.nextLong();
            // Positions leave the set before they are settled. Cells re-marked during this batch
            // therefore wait for a later step instead of being handled twice now.
            iterator.remove();
        }

        boolean changed = false;
        for (long pos : batch) {
            changed |= settle(level, store, fluid, pos);
        }
        // The store is notified once per batch, not once per moved cell.
        if (changed)
            store.changed();
    }

    private static boolean settle(ServerLevel level, RealisticFluidStore store, RealisticFluid fluid, long pos) {
        Long2LongOpenHashMap cells = store.cells(fluid);
        long cell = cells.get(pos);
        int amount = FluidCellList.amount(cell);
        if (amount == 0) // woken but no longer holding anything
            return false;

        // Unloaded cells stay as they are, and stay active, until their chunk is loaded again.
        if (!level.isLoaded(BlockPos.of(pos))) {
            store.active(fluid).add(pos);
            return false;
        }

        int fullBlock = fluid.fullBlock();
        boolean changed = false;

        // Always drain straight down first.
        long target = pos;
        int below = -1;
        for (int step = 0; step < FALL_BLOCKS; step++) {
            long next = BlockPos.offset(target, 0, -1, 0);
            int kind = kind(level, store, fluid, next);
            if (kind == BLOCKED) {
                below = BLOCKED;
                break;
            }
            // A full cell below cannot take more, so the excess has to spread out instead.
            if (kind == OPEN && FluidCellList.amount(cells.get(next)) >= fullBlock) {
                below = BLOCKED;
                break;
            }

            target = next;
            below = kind;
            // The fall ends on the first stored cell or sink, so fluid pools on top of existing
            // fluid and never passes through it. below keeps the kind of the last cell reached,
            // and it only matters whether that kind is SINK.
            if (kind == SINK || cells.containsKey(next))
                break;
        }

        if (target != pos) {
            // A sink takes everything. Any other target only takes enough to fill it up to a full
            // block. For example, with a full block of 8, a cell of 6 landing on one that holds 5
            // moves 3 and keeps 3 to spread.
            int room = below == SINK ? amount : fullBlock - FluidCellList.amount(cells.get(target));
            int moved = Math.min(amount, room);
            float velocityX = FluidCellList.velocity(cell, 0) * LANDED_SPEED;
            float velocityZ = FluidCellList.velocity(cell, 2) * LANDED_SPEED;
            move(store, fluid, pos, target, moved, below == SINK, velocityX, -FALL_SPEED, velocityZ);
            amount -= moved;
            changed = true;
        } else if (FluidCellList.velocity(cell, 1) < -LANDED_SPEED) {
            // Out of room this tick, but still carrying fall speed – halt the drop
            // and spread sideways instead of waiting for air that never comes.
            cells.put(
                    pos,
                    FluidCellList.pack(
                            amount,
                            FluidCellList.velocity(cell, 0) * LANDED_SPEED,
                            0f,
                            FluidCellList.velocity(cell, 2) * LANDED_SPEED));
            // The vertical speed is now 0, so the next step skips this branch and tries to fall or
            // spread again.
            store.active(fluid).add(pos);
            changed = true;
        }

        // Anything above the spread depth is shared sideways: each lower neighbour gets
        // 1/(n+2) of the difference, so the cell never empties itself in one step.
        if (amount > fluid.spreadDepth()) {
            long[] targets = new long[SIDES.length];
            int[] held = new int[SIDES.length];
            boolean[] sinks = new boolean[SIDES.length];
            int targetCount = 0;
            for (Direction direction : SIDES) {
                long side = BlockPos.offset(pos, direction.getStepX(), 0, direction.getStepZ());
                int kind = kind(level, store, fluid, side);
                int sideAmount = kind == OPEN ? FluidCellList.amount(cells.get(side)) : 0;
                // A side must hold at least 2 less than this cell, because with a gap of 1 the
                // share would round down to 0. A sink counts as holding nothing.
                if (kind == BLOCKED || sideAmount >= amount - 1) {
                    continue;
                }
                targets[targetCount] = side;
                held[targetCount] = sideAmount;
                sinks[targetCount] = kind == SINK;
                targetCount++;
            }

            for (int index = 0; index < targetCount; index++) {
                // Every share is taken from the amount held before spreading began, so each one is
                // less than amount/(n+2) and all of them together stay below the whole. For
                // example, 10 units with four empty sides give each side 10/6 = 1, and 6 units
                // stay.
                int share = (amount - held[index]) / (targetCount + 2);
                if (share <= 0)
                    continue;

                float velocityX = (BlockPos.getX(targets[index]) - BlockPos.getX(pos)) * SPREAD_SPEED;
                float velocityZ = (BlockPos.getZ(targets[index]) - BlockPos.getZ(pos)) * SPREAD_SPEED;
                move(store, fluid, pos, targets[index], share, sinks[index], velocityX, 0f, velocityZ);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Take {@code moved} out of {@code from}. A {@code sink} deposit disappears;
     * anything else is merged into {@code to} with the given velocity and marks it
     * for the next tick.
     */
    private static void move(
            RealisticFluidStore store,
            RealisticFluid fluid,
            long from,
            long to,
            int moved,
            boolean sink,
            float velocityX,
            float velocityY,
            float velocityZ) {
        Long2LongOpenHashMap cells = store.cells(fluid);
        long cell = cells.get(from);
        int remaining = FluidCellList.amount(cell) - moved;
        if (remaining > 0) {
            cells.put(
                    from,
                    FluidCellList.pack(
                            remaining,
                            FluidCellList.velocity(cell, 0),
                            FluidCellList.velocity(cell, 1),
                            FluidCellList.velocity(cell, 2)));
        } else {
            // A cell that reaches zero is removed rather than stored. A missing entry reads as 0,
            // and 0 is what marks a cell as empty here.
            cells.remove(from);
        }

        if (!sink) {
            long existing = cells.get(to);
            long incoming = FluidCellList.pack(moved, velocityX, velocityY, velocityZ);
            cells.put(to, existing == 0 ? incoming : FluidCellList.merge(existing, incoming));
        }

        // Wake the source and the cells around it so they can follow.
        wake(store, fluid, from);
        // Fluid sent into a sink is gone, so the target has nothing to wake.
        if (!sink) {
            store.active(fluid).add(to);
        }
    }

    private static void wake(RealisticFluidStore store, RealisticFluid fluid, long pos) {
        Long2LongOpenHashMap cells = store.cells(fluid);
        LongOpenHashSet active = store.active(fluid);

        if (cells.containsKey(pos)) {
            active.add(pos);
        }
        // The cell above may now fall into the space that was just freed.
        long up = BlockPos.offset(pos, 0, 1, 0);
        if (cells.containsKey(up)) {
            active.add(up);
        }
        for (Direction direction : SIDES) {
            long side = BlockPos.offset(pos, direction.getStepX(), 0, direction.getStepZ());
            if (cells.containsKey(side)) {
                active.add(side);
            }
        }
    }

    private static int kind(ServerLevel level, RealisticFluidStore store, RealisticFluid fluid, long pos) {
        BlockPos blockPos = BlockPos.of(pos);
        // This check runs before any block or fluid lookup, so an unloaded chunk is never read and
        // the edge of the loaded area acts as a wall.
        if (level.isOutsideBuildHeight(blockPos) || !level.isLoaded(blockPos))
            return BLOCKED;
        if (store.isHeld(fluid, pos))
            return BLOCKED; // the store holds this space

        // Another stored fluid is a wall, not something to pour into.
        for (RealisticFluid other : RealisticFluid.values()) {
            if (other != fluid && store.cells(other).containsKey(pos))
                return BLOCKED;
        }

        FluidState state = level.getFluidState(blockPos);
        if (!state.isEmpty()) {
            // A vanilla fluid of the same kind absorbs the flow; any other fluid blocks it.
            return state.is(fluid.tag()) ? SINK : BLOCKED;
        }

        BlockState block = level.getBlockState(blockPos);
        return block.getCollisionShape(level, blockPos).isEmpty() ? OPEN : BLOCKED;
    }
}
