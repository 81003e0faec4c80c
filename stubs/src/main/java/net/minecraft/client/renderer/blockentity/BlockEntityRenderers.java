// Stand-in for the game's BlockEntityRenderers (net.minecraft.client.renderer.blockentity), written from the mod's callers.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

/** Which renderer each block-entity type gets; renderers are made on first use. */
public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> RENDERERS = new HashMap<>();

    static {
        register(PistonMovingBlockEntity.TYPE, context -> new PistonHeadRenderer());
    }

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(
        BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    /** The renderer for the type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T, BlockEntityRenderState> get(BlockEntityType<?> type) {
        BlockEntityRendererProvider<?, ?> provider = PROVIDERS.get(type);
        if (provider == null) {
            return null;
        }
        return (BlockEntityRenderer<T, BlockEntityRenderState>) RENDERERS.computeIfAbsent(type,
            t -> provider.create(new BlockEntityRendererProvider.Context()));
    }
}
