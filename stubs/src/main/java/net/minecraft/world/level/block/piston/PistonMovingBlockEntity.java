// Stand-in for the game's PistonMovingBlockEntity (net.minecraft.world.level.block.piston): a block on its
// way, 2 ticks long, into the place of its moving-piston block.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.Set;

public class PistonMovingBlockEntity extends BlockEntity {
    public static final BlockEntityType<PistonMovingBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.withDefaultNamespace("piston"),
            new BlockEntityType<>((pos, state) -> new PistonMovingBlockEntity(pos, Blocks.AIR.defaultBlockState(), Direction.NORTH),
                    Set.of(Blocks.MOVING_PISTON)));
    /** Ticks a move takes. */
    public static final int MOVE_TICKS = 2;

    private final BlockState movedState;
    private final Direction direction;
    private int ticks;

    public PistonMovingBlockEntity(BlockPos pos, BlockState movedState, Direction direction) {
        super(TYPE, pos, Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, direction));
        this.movedState = movedState;
        this.direction = direction;
    }

    /**
     * Puts the block entity into the level at its position, beside the moving-piston block set there;
     * a server tells its clients.
     */
    public static void place(Level level, PistonMovingBlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        LevelChunk chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            entity.setLevel(level);
            chunk.blockEntities.put(pos.asLong(), entity);
        }
        if (level instanceof ServerLevel server) {
            for (ServerPlayer player : server.players()) {
                player.connection.sendToClient(client -> client.handleMovingBlock(pos, entity.movedState, entity.direction));
            }
        }
    }

    public BlockState getMovedState() {
        return movedState;
    }

    public Direction getMovementDirection() {
        return direction;
    }

    /** How far along the move is, 0 at the start and 1 when the block arrives. */
    public float getProgress(float partialTick) {
        return Math.min(1, (ticks + partialTick) / MOVE_TICKS);
    }

    /**
     * The client only counts; the server puts the block down the tick after it arrived (progress 1),
     * so the flight shows for its two ticks; that reaches the client as a block update.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity entity) {
        if (++entity.ticks > MOVE_TICKS && !level.isClientSide() && level.getBlockState(pos).is(Blocks.MOVING_PISTON)) {
            level.setBlock(pos, entity.movedState, net.minecraft.world.level.block.Block.UPDATE_ALL);
        }
    }
}
