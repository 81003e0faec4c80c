package dev.bravelin.client.fluid;

import dev.bravelin.block.RealisticHoneyBlock;
import dev.bravelin.block.RealisticSlimeBlock;
import dev.bravelin.client.gl.GlStateGuard;

import it.unimi.dsi.fastutil.objects.Reference2BooleanOpenHashMap;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.opengl.GL46C;
import org.lwjgl.system.MemoryUtil;

/**
 * A window of the block world packed into a 3D occupancy texture, one byte per
 * block: open, see-through or opaque. A CPU mirror of the texture is kept so
 * refreshed slices and single blocks are only uploaded when they change.
 */
public final class WorldVoxelVolume implements AutoCloseable {
    /**
     * 128×96×128 blocks at one byte each: 1,572,864 bytes mirrored on the CPU, 12,288 per z slice.
     */
    public static final int SIZE_X = 128;
    public static final int SIZE_Y = 96;
    public static final int SIZE_Z = 128;

    /**
     * A full sweep of 128 slices takes 32 refresh calls.
     */
    private static final int SLICES_PER_TICK = 4;

    /** Block material class: open air. */
    public static final byte OPEN = 0;
    /** Block material class: translucent occlusion. */
    public static final byte SEE_THROUGH = (byte) 0xA0;
    /** Block material class: full opaque occlusion. */
    public static final byte OPAQUE = (byte) 0xFF;

    private final int texture;
    /**
     * Zeroed, so every cell starts OPEN until rebuild.
     */
    private final ByteBuffer data = MemoryUtil.memCalloc(SIZE_X * SIZE_Y * SIZE_Z);
    private final ByteBuffer slice = MemoryUtil.memAlloc(SIZE_X * SIZE_Y);
    private BlockPos origin = BlockPos.ZERO;
    private int nextSlice;

    public WorldVoxelVolume() {
        texture = GL46C.glCreateTextures(GL46C.GL_TEXTURE_3D);
        GL46C.glTextureStorage3D(texture, 1, GL46C.GL_R8, SIZE_X, SIZE_Y, SIZE_Z);
        // Nearest filtering keeps the three byte classes from blending; clamping keeps reads past
        // the edge on border texels.
        GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MIN_FILTER, GL46C.GL_NEAREST);
        GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MAG_FILTER, GL46C.GL_NEAREST);
        GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_WRAP_S, GL46C.GL_CLAMP_TO_EDGE);
        GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_WRAP_T, GL46C.GL_CLAMP_TO_EDGE);
        GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_WRAP_R, GL46C.GL_CLAMP_TO_EDGE);
    }

    public BlockPos origin() {
        return origin;
    }

    /** Whether a position lies inside the window with {@code margin} of slack. */
    public boolean contains(BlockPos pos, int margin) {
        int x = pos.getX() - origin.getX();
        int y = pos.getY() - origin.getY();
        int z = pos.getZ() - origin.getZ();
        // Margin shrinks the window on every side; margin 0 is a plain bounds check.
        return x >= margin && y >= margin && z >= margin
                && x < SIZE_X - margin && y < SIZE_Y - margin && z < SIZE_Z - margin;
    }

    /** Full synchronous rebuild around {@code newOrigin}. Buffer-addressed upload. */
    public void rebuild(ClientLevel level, BlockPos newOrigin) {
        origin = newOrigin.immutable();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int z = 0; z < SIZE_Z; z++) {
            fillSlice(level, z, cursor);
            // Absolute bulk put; neither buffer's position moves, so slice stays whole for the
            // next fill.
            data.put(z * SIZE_X * SIZE_Y, slice, 0, SIZE_X * SIZE_Y);
        }
        GlStateGuard.withTightUnpack(() -> GL46C.glTextureSubImage3D(
                texture, 0, 0, 0, 0, SIZE_X, SIZE_Y, SIZE_Z, GL46C.GL_RED, GL46C.GL_UNSIGNED_BYTE, data));
        // The rolling refresh restarts from the first slice.
        nextSlice = 0;
    }

    /** Rescans a few slices per call and uploads those that changed. */
    public boolean refresh(ClientLevel level) {
        boolean changed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int n = 0; n < SLICES_PER_TICK; n++) {
            int z = nextSlice;
            nextSlice = (nextSlice + 1) % SIZE_Z;
            fillSlice(level, z, cursor);
            int offset = z * SIZE_X * SIZE_Y;
            // ByteBuffer.equals compares remaining bytes; both views cover exactly one slice, so
            // unchanged slices skip the upload.
            if (!data.slice(offset, SIZE_X * SIZE_Y).equals(slice)) {
                data.put(offset, slice, 0, SIZE_X * SIZE_Y);
                GlStateGuard.withTightUnpack(() -> GL46C.glTextureSubImage3D(
                        texture, 0, 0, 0, z, SIZE_X, SIZE_Y, 1, GL46C.GL_RED, GL46C.GL_UNSIGNED_BYTE, slice));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Writes one block into the CPU mirror and uploads the single changed texel.
     * The CPU mirror stays authoritative so later full-slice diffs cannot undo it.
     */
    public boolean updateBlock(ClientLevel level, BlockPos pos) {
        if (!contains(pos, 0)) {
            return false;
        }
        int x = pos.getX() - origin.getX();
        int y = pos.getY() - origin.getY();
        int z = pos.getZ() - origin.getZ();
        byte value = voxelValue(level, pos);
        // Same layout as fillSlice and the texture: x fastest, then y, then z.
        int index = (z * SIZE_Y + y) * SIZE_X + x;
        byte old = data.get(index);
        if (old == value) {
            return false;
        }
        data.put(index, value);
        ByteBuffer texel = data.slice(index, 1);
        GlStateGuard.withTightUnpack(() -> GL46C.glTextureSubImage3D(
                texture, 0, x, y, z, 1, 1, 1, GL46C.GL_RED, GL46C.GL_UNSIGNED_BYTE, texel));
        // True only when an open cell became solid; out of window, unchanged, or any other change
        // gives false.
        return old == OPEN;
    }

    private static byte voxelValue(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Blocks with no collision shape count as open even if drawn.
        if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) {
            return OPEN;
        }
        // Slime and honey always count as opaque.
        boolean jelly = state.getBlock() instanceof RealisticSlimeBlock
                || state.getBlock() instanceof RealisticHoneyBlock;
        // Other non-occluding blocks are see-through only when their sprite has
        // translucent pixels; the answer is cached per state.
        boolean occluding = state.canOcclude() || jelly;
        // States are cached by identity, so the model lookup runs once per state.
        return occluding ? OPAQUE
                : SEE_THROUGH_STATES.computeIfAbsent(state, WorldVoxelVolume::drawnTranslucent)
                        ? SEE_THROUGH : OPAQUE;
    }

    private static final Reference2BooleanOpenHashMap<BlockState> SEE_THROUGH_STATES
            = new Reference2BooleanOpenHashMap<>();

    private static boolean drawnTranslucent(BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(state).sprite().transparency().hasTranslucent();
    }

    private void fillSlice(ClientLevel level, int z, BlockPos.MutableBlockPos cursor) {
        int i = 0;
        for (int y = 0; y < SIZE_Y; y++) {
            for (int x = 0; x < SIZE_X; x++) {
                cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                slice.put(i++, voxelValue(level, cursor));
            }
        }
    }

    public void bind(int unit) {
        GL46C.glBindTextureUnit(unit, texture);
        // Sampler 0 lets the texture's own nearest and clamp settings apply.
        GL46C.glBindSampler(unit, 0);
    }

    @Override
    public void close() {
        GL46C.glDeleteTextures(texture);
        MemoryUtil.memFree(data);
        MemoryUtil.memFree(slice);
    }
}
