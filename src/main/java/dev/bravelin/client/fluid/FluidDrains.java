/*
 * Keeps a short-lived record of outlet blocks reported through keepAlive, keyed by packed position
 * and holding the game time of the last report. Each tick drops records older than FORGET_TICKS
 * and gathers up to 32 open outlet faces that are near the camera and inside the simulation
 * volume. It then hands their centres and outward normals to FluidSimulation.drain together with a
 * per-tick particle cap. The record is static and shared, so an outlet keeps draining only while
 * something keeps calling keepAlive for it.
 */
package dev.bravelin.client.fluid;

import dev.bravelin.block.FluidOutletBlock;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks the fluid outlets the client has seen recently and drains simulation
 * particles at their open faces.
 */
public final class FluidDrains {
    /**
     * An outlet is forgotten once more than 5 game ticks have passed since its last keepAlive; a
     * gap of exactly 5 still counts.
     */
    private static final int FORGET_TICKS = 5;
    private static final float BLOCKS_PER_SECOND = 8f;
    private static final float MOUTH = 0.9f;
    private static final float REACH = 2.5f;
    private static final float PULL = 1.2f;

    private static final Long2LongOpenHashMap lastSeen = new Long2LongOpenHashMap();

    private FluidDrains() {
    }

    /**
     * Does nothing without a loaded level; repeated calls only refresh the timestamp.
     */
    public static void keepAlive(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            lastSeen.put(pos.asLong(), level.getGameTime());
        }
    }

    public static boolean any() {
        return !lastSeen.isEmpty();
    }

    public static void clear() {
        lastSeen.clear();
    }

    /**
     * Drains particles at every recently seen, open outlet face nearby, up to
     * {@link #BLOCKS_PER_SECOND} buckets' worth of particles per second.
     */
    public static void tick(ClientLevel level, Vec3 camera, int maxDistance, FluidSimulation simulation) {
        long gameTime = level.getGameTime();
        // Pruning runs before the early return, so stale outlets are dropped even when the
        // simulation is empty.
        lastSeen.long2LongEntrySet().removeIf(entry -> gameTime - entry.getLongValue() > FORGET_TICKS);
        if (lastSeen.isEmpty() || simulation.particleCount() == 0) {
            return;
        }
        float[] centers = new float[3 * 32];
        float[] normals = new float[3 * 32];
        int count = 0;
        LongIterator keys = lastSeen.keySet().iterator();
        // Hash-map order decides which outlets fill the 32 slots when more faces qualify.
        while (keys.hasNext() && count < 32) {
            BlockPos pos = BlockPos.of(keys.nextLong());
            // A maxDistance of zero or less turns off the camera distance check.
            if ((maxDistance <= 0 || camera.distanceTo(Vec3.atCenterOf(pos)) <= maxDistance)
                    && simulation.volume().contains(pos, 1)) {
                BlockState state = level.getBlockState(pos);
                for (Direction direction : Direction.values()) {
                    if (count >= 32) {
                        break;
                    }
                    BlockPos front = pos.relative(direction);
                    // Only open faces with a free block in front drain.
                    if (!FluidOutletBlock.isOpen(state, direction)
                            || !level.getBlockState(front).getCollisionShape(level, front).isEmpty()) {
                        continue;
                    }
                    // Each face centre is half a block from the block centre along the face
                    // direction: an outlet at (10, 64, -3) draining east gives (11.0, 64.5, -2.5).
                    centers[count * 3] = pos.getX() + 0.5f + direction.getStepX() * 0.5f;
                    centers[count * 3 + 1] = pos.getY() + 0.5f + direction.getStepY() * 0.5f;
                    centers[count * 3 + 2] = pos.getZ() + 0.5f + direction.getStepZ() * 0.5f;
                    normals[count * 3] = direction.getStepX();
                    normals[count * 3 + 1] = direction.getStepY();
                    normals[count * 3 + 2] = direction.getStepZ();
                    count++;
                }
            }
        }
        // Per-tick limit at 20 ticks per second.
        int limit = Math.max(1, Math.round(
                simulation.particlesPerBucket() * BLOCKS_PER_SECOND / 20.0f));
        // The cap is at least one particle; with 1000 particles per bucket it works out to 1000 *
        // 8 / 20 = 400 per tick. drain is still called when no face qualified, with a count of 0.
        simulation.drain(centers, normals, count, limit, MOUTH, REACH, PULL);
    }

}
