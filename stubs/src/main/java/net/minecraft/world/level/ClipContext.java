// Stand-in for the game's ClipContext (net.minecraft.world.level): a segment to trace through the blocks,
// and what counts as a hit.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public record ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
    /**
     * Only two modes, and OUTLINE counts any non-air, non-liquid block as a full cube rather than
     * its outline shape.
     */
    public enum Block { OUTLINE, COLLIDER }

    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private boolean hits(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        boolean solid = block == Block.COLLIDER ? !state.getCollisionShape(level, pos).isEmpty()
                : !state.isAir() && !(state.getBlock() instanceof LiquidBlock);
        // SOURCE_ONLY also matches flowing fluid here; the game's takes sources only.
        return solid || fluid != Fluid.NONE && !state.getFluidState().isEmpty();
    }

    /** Steps from block to block along the segment; the face is the one the segment entered by. */
    BlockHitResult walk(BlockGetter level) {
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double dtx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.x);
        double dty = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.y);
        double dtz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * dtx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * dty;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * dtz;
        double t = 0;
        Direction face = null;
        while (t <= 1) {
            BlockPos pos = new BlockPos(x, y, z);
            if (hits(level, pos)) {
                // The hit point is where the segment enters the cell, not on the block's shape.
                return new BlockHitResult(from.add(d.scale(t)), face == null ? Direction.UP : face, pos, face == null);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += dtx;
                x += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += dty;
                y += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += dtz;
                z += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, face == null ? Direction.UP : face, BlockPos.containing(to));
    }
}
