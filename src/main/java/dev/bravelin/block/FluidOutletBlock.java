/*
 * A block with six boolean face properties, one per direction, each marking an outlet as open or
 * closed. On the server, an empty-hand click flips the face that was hit. Every placed outlet has
 * a block entity, so getTicker can give loaded outlets on the client a ticker. Each tick, that
 * ticker calls a static hook with the block's kind and position. The hook is shared by all
 * instances and is replaced through setClientTicker.
 */
package dev.bravelin.block;

import dev.bravelin.registry.ModBlocks;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Fluid outlet block: right-clicking a face with an empty hand toggles that
 * face's outlet, stored as a block state property. On the client, loaded
 * outlets forward their ticks to a registered hook.
 */
public class FluidOutletBlock extends Block implements EntityBlock {
    /**
     * Fixed per block instance and passed unchanged to the client tick hook.
     */
    public enum Kind {
        WATER_SOURCE,
        LAVA_SOURCE,
        DRAIN
    }

    /** Direction -> the face's open/closed property. */
    public static final Map<Direction, BooleanProperty> OUTLETS = Map.of(
            Direction.UP, BlockStateProperties.UP,
            Direction.DOWN, BlockStateProperties.DOWN,
            Direction.NORTH, BlockStateProperties.NORTH,
            Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.WEST, BlockStateProperties.WEST);

    /** Client-side tick hook; a no-op until one is set. */
    private static BiConsumer<Kind, BlockPos> clientTicker = (kind, pos) -> {};

    private final Kind kind;

    /**
     * The state definition already holds the six properties from createBlockStateDefinition, so
     * every face starts closed in a newly placed outlet.
     */
    public FluidOutletBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        BlockState state = this.stateDefinition.any();
        for (BooleanProperty outlet : OUTLETS.values()) {
            state = state.setValue(outlet, false);
        }
        registerDefaultState(state);
    }

    public Kind kind() {
        return kind;
    }

    /**
     * The ticker lambda reads this static field on each tick, so a hook set later also applies to
     * tickers already handed out.
     */
    public static void setClientTicker(BiConsumer<Kind, BlockPos> ticker) {
        clientTicker = ticker;
    }

    /**
     * The hasProperty guard makes this return false for other blocks' states instead of throwing.
     * OUTLETS has an entry for all six directions, so the lookup is never null.
     */
    public static boolean isOpen(BlockState state, Direction face) {
        return state.hasProperty(OUTLETS.get(face)) && state.getValue(OUTLETS.get(face));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These must be the same six properties as in OUTLETS, or setValue in the constructor and
        // cycle on use would throw.
        builder.add(BlockStateProperties.UP, BlockStateProperties.DOWN,
                BlockStateProperties.NORTH, BlockStateProperties.EAST,
                BlockStateProperties.SOUTH, BlockStateProperties.WEST);
    }

    /**
     * A held item makes this return PASS, so clicking with an item never toggles a face.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack itemStack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem; held items pass.
        return itemStack.isEmpty() ? InteractionResult.TRY_WITH_EMPTY_HAND : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The face hit is the one toggled; for example, clicking the top of the block flips UP.
        Direction face = hitResult.getDirection();
        BooleanProperty outlet = OUTLETS.get(face);
        // On the client nothing changes here. The server's setBlock with UPDATE_ALL sends the new
        // state to clients.
        if (!level.isClientSide()) {
            // Cycling a boolean flips it, so closed becomes open and open becomes closed.
            BlockState after = state.cycle(outlet);
            level.setBlock(pos, after, Block.UPDATE_ALL);
            boolean open = after.getValue(outlet);
            // The pitch is 0.6 on opening and 0.5 on closing, so the two sound different.
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3f, open ? 0.6f : 0.5f);
            // The message key is the block's description id plus .opened or .closed, with the
            // translated face name as its argument.
            String prefix = getDescriptionId();
            player.sendOverlayMessage(Component.translatable(prefix + (open ? ".opened" : ".closed"),
                    Component.translatable("bravelin.face." + face.getSerializedName())));
        }
        // Both sides report success, so the click is consumed and not passed to other handlers.
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidOutletBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The server gets no ticker, because the type check and isClientSide limit ticking to
        // client outlets.
        if (level.isClientSide() && type == ModBlocks.FLUID_OUTLET_ENTITY) {
            Kind kind = this.kind;
            return (tickLevel, pos, tickState, blockEntity) -> clientTicker.accept(kind, pos);
        }
        // Null means this block entity is never ticked on this side.
        return null;
    }
}
