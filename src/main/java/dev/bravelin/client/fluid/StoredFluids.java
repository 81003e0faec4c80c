/*
 * Keeps, per fluid kind, a map from packed block position to packed cell value, filled from cell
 * lists and cleared whole or by box. Every change that goes through these methods raises a version
 * counter, so a reader can compare versions to see the map changed; bounds scans resting cells for
 * their extent.
 */
package dev.bravelin.client.fluid;

import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.core.BlockPos;

/**
 * Sparse fluid cells of one {@link RealisticFluid} kind, keyed by packed block
 * position. Falling cells are left out of the surface bounds.
 */
public final class StoredFluids {
    /**
     * One instance per fluid ordinal, so get works only for ordinals 0 and 1.
     */
    private static final StoredFluids[] BY_FLUID = {new StoredFluids(), new StoredFluids()};

    private final Long2LongOpenHashMap cells = new Long2LongOpenHashMap();
    private int version;

    private StoredFluids() {}

    public static StoredFluids get(RealisticFluid fluid) {
        return BY_FLUID[fluid.ordinal()];
    }

    public static void clearAll() {
        for (StoredFluids stored : BY_FLUID) {
            stored.cells.clear();
            stored.version++;
        }
    }

    public Long2LongOpenHashMap cells() {
        return cells;
    }

    public int version() {
        return version;
    }

    /** Stores a cell list; replaces everything when {@code replace}. */
    public void accept(boolean replace, FluidCellList list) {
        // Clearing first drops cells absent from the list; without replace, listed positions
        // overwrite and others stay.
        if (replace) {
            cells.clear();
        }
        for (int i = 0; i < list.size(); i++) {
            cells.put(list.positions()[i], list.values()[i]);
        }
        // Raised even for an empty list.
        version++;
    }

    public void add(FluidCellList list) {
        for (int i = 0; i < list.size(); i++) {
            // A missing key reads as the map's default 0, which is taken as no cell, so the new
            // value is stored unmerged.
            long old = cells.get(list.positions()[i]);
            cells.put(list.positions()[i], old == 0L ? list.values()[i] : FluidCellList.merge(old, list.values()[i]));
        }
        version++;
    }

    public void removeBox(BlockPos min, BlockPos max) {
        // Version rises only when at least one cell was removed.
        if (cells.long2LongEntrySet().removeIf(entry -> inside(entry.getLongKey(), min, max))) {
            version++;
        }
    }

    /** Resting-cell bounds as {minX, minY, minZ, maxX, maxY, maxZ}, or null. */
    public int[] bounds(BlockPos min, BlockPos max) {
        int[] out = null;
        for (Long2LongMap.Entry entry : cells.long2LongEntrySet()) {
            long pos = entry.getLongKey();
            if (!inside(pos, min, max) || FluidCellList.falling(entry.getLongValue())) {
                continue;
            }
            int x = BlockPos.getX(pos);
            int y = BlockPos.getY(pos);
            int z = BlockPos.getZ(pos);
            // The first resting cell seeds both corners; for cells at x 3 and 7 the result spans
            // minX 3 to maxX 7.
            if (out == null) {
                out = new int[] {x, y, z, x, y, z};
            } else {
                out[0] = Math.min(out[0], x);
                out[1] = Math.min(out[1], y);
                out[2] = Math.min(out[2], z);
                out[3] = Math.max(out[3], x);
                out[4] = Math.max(out[4], y);
                out[5] = Math.max(out[5], z);
            }
        }
        return out;
    }

    private static boolean inside(long pos, BlockPos min, BlockPos max) {
        int x = BlockPos.getX(pos);
        int y = BlockPos.getY(pos);
        int z = BlockPos.getZ(pos);
        // Both corners are inclusive, so min equal to max tests one block.
        return x >= min.getX() && y >= min.getY() && z >= min.getZ()
                && x <= max.getX() && y <= max.getY() && z <= max.getZ();
    }
}
