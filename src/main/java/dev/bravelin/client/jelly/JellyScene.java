/*
 * Holds the frame's jelly blocks in parallel arrays that share an index, where entry i was the
 * i-th call to add. Readers such as JellyMesher.build use indices 0 to count-1. Entries are not
 * deduplicated, so a position added twice appears twice.
 */
package dev.bravelin.client.jelly;

import dev.bravelin.block.RealisticSlimeBlock;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The jelly blocks extracted for the current frame, stored as parallel
 * arrays that grow as needed.
 */
public final class JellyScene {

    private static long[] positions = new long[64];
    private static byte[] materials = new byte[64];
    private static byte[] facings = new byte[64];
    private static int[] lights = new int[64];
    private static float[] offsets = new float[64 * 3];
    /** Whether the block is being moved by a piston. */
    private static boolean[] carried = new boolean[64];
    private static int count;

    private JellyScene() {}

    static void add(BlockPos pos, JellyField.Material material, BlockState state, int light,
            float offsetX, float offsetY, float offsetZ, boolean isCarried) {
        // All arrays double together so one index stays valid in each; offsets keeps three floats
        // per entry, so 64 entries grow to 128 and offsets to 384 floats.
        if (count == positions.length) {
            final int size = count * 2;
            positions = Arrays.copyOf(positions, size);
            materials = Arrays.copyOf(materials, size);
            facings = Arrays.copyOf(facings, size);
            lights = Arrays.copyOf(lights, size);
            offsets = Arrays.copyOf(offsets, size * 3);
            carried = Arrays.copyOf(carried, size);
        }
        // Packed as a long; the mesher unpacks it with BlockPos.of.
        positions[count] = pos.asLong();
        // Kept as the enum ordinal; material(i) maps it back through values().
        materials[count] = (byte) material.ordinal();
        // States without FACING store 0. The mesher forms the vertex material as ordinal + 2 *
        // facing, so ordinal 1 with facing 3 gives 7.
        facings[count] = (byte) (state.hasProperty(RealisticSlimeBlock.FACING)
                ? state.getValue(RealisticSlimeBlock.FACING).get2DDataValue() : 0);
        lights[count] = light;
        offsets[count * 3] = offsetX;
        offsets[count * 3 + 1] = offsetY;
        offsets[count * 3 + 2] = offsetZ;
        carried[count] = isCarried;
        count++;
    }

    public static int count() {
        return count;
    }

    static long position(int i) {
        return positions[i];
    }

    static JellyField.Material material(int i) {
        return JellyField.Material.values()[materials[i]];
    }

    static int facing(int i) {
        return facings[i];
    }

    static int light(int i) {
        return lights[i];
    }

    static float offset(int i, int axis) {
        return offsets[i * 3 + axis];
    }

    static boolean carried(int i) {
        return carried[i];
    }

    /** Empties the scene. */
    public static void clear() {
        // Only the count resets; arrays keep their size and stale entries, which later adds
        // overwrite.
        count = 0;
    }
}
