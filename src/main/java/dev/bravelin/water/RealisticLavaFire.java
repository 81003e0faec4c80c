package dev.bravelin.water;

import dev.bravelin.network.LavaHeatPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;

/**
 * Lets stored lava set fire to its surroundings, following the rules vanilla
 * lava uses to spread fire.
 */
public final class RealisticLavaFire {
    private static final double MAX_REPORT_DISTANCE = 128.0;

    /** Chance that each reported block is tried for fire. */
    private static final float TICK_CHANCE = 0.2F;
    /** Minimum game ticks between accepted heat reports from one player. */
    private static final int REPORT_INTERVAL = 10;
    /** Last accepted report time per player. */
    private static final Map<UUID, Long> LAST_REPORTS =
            new ConcurrentHashMap<>();

    private RealisticLavaFire() {
    }

    /** Rolls a player's rate limited heat report for fire, at the reported blocks that hold lava. */
    public static void report(ServerPlayer player, LavaHeatPayload payload) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        Long last = LAST_REPORTS.put(player.getUUID(), now);

        if (last != null && now >= last && now - last < REPORT_INTERVAL) {
            LAST_REPORTS.put(player.getUUID(), last);

            return;
        }

        var random = level.getRandom();
        RealisticFluidStore store = RealisticFluidStorage.store(level);

        for (BlockPos pos : payload.blocks()) {
            // Only blocks where the server knows of lava, stored or held by a player, are tried.
            if (!(pos.distToCenterSqr(player.position()) > MAX_REPORT_DISTANCE * MAX_REPORT_DISTANCE)
                    && (store.cells(RealisticFluid.LAVA).containsKey(pos.asLong())
                            || store.isHeld(RealisticFluid.LAVA, pos.asLong()))
                    && random.nextFloat() < TICK_CHANCE) {
                tryIgnite(level, pos, random);
            }
        }
    }

    /**
     * Tries to start fire from a loaded air block where fire may spread.
     */
    public static void tryIgnite(ServerLevel level, BlockPos pos,
            RandomSource random) {
        if (level.isLoaded(pos) && level.canSpreadFireAround(pos) && level.getBlockState(pos).isAir()) {
            tick(level, pos, random);
        }
    }

    /**
     * Lights the block itself if it touches fuel; otherwise climbs up to two
     * blocks looking for air beside fuel, or checks three blocks on the same
     * level for fuel under an empty block.
     */
    private static void tick(ServerLevel level, BlockPos pos,
            RandomSource random) {
        if (hasFlammableNeighbours(level, pos)) {
            level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));

            return;
        }

        int rises = random.nextInt(3);

        if (rises > 0) {
            BlockPos at = pos;

            for (int i = 0; i < rises; i++) {
                at = at.offset(random.nextInt(3) - 1, 1, random.nextInt(3) - 1);

                if (!level.isLoaded(at)) {
                    return;
                }

                var state = level.getBlockState(at);

                if (state.isAir()) {
                    if (hasFlammableNeighbours(level, at)) {
                        level.setBlockAndUpdate(at, BaseFireBlock.getState(level, at));

                        return;
                    }
                } else if (state.is(BlockTags.BLOCKS_LAVA_FIRE_SPREAD)) {
                    return; // this block stops the climb
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                BlockPos at = pos.offset(random.nextInt(3) - 1, 0, random.nextInt(3) - 1);

                if (!level.isLoaded(at)) {
                    return;
                }

                if (level.isEmptyBlock(at.above()) && isFlammable(level, at)) {
                    level.setBlockAndUpdate(at.above(), BaseFireBlock.getState(level, at.above()));
                }
            }
        }
    }

    /**
     * True if any of the six neighbouring blocks can be lit by lava.
     */
    private static boolean hasFlammableNeighbours(LevelReader level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (isFlammable(level, pos.relative(direction))) {
                return true;
            }
        }

        return false;
    }

    public static boolean isFlammable(LevelReader level, BlockPos pos) {
        return level.isInsideBuildHeight(pos.getY())
                && level.hasChunkAt(pos)
                && level.getBlockState(pos).ignitedByLava();
    }
}
