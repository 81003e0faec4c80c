/*
 * Keeps, as saved data for one dimension, one map per fluid from packed block position to packed
 * cell value, plus the cells each player has taken out of those maps. Cells enter through add,
 * move into a player's held maps through take followed by addHeld or setHeld, and return through
 * releaseHeld or when the store is loaded; near and sample only read, while clear deletes. A
 * per-fluid active set collects positions that are added, released or loaded, and take and clear
 * leave it untouched. The version counter moves only through changed, so setHeld and addHeld mark
 * the data dirty without changing the version.
 */
package dev.bravelin.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.bravelin.BraveLin;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved per-dimension store of fluid cells keyed by packed block position,
 * together with the cells each player currently holds.
 */
public final class RealisticFluidStore extends SavedData {
    /**
     * Fluid ordinals index every per-fluid array here, so each array has this length.
     */
    private static final int FLUIDS = RealisticFluid.values().length;
    /**
     * A cell map is saved as two parallel long arrays; on load they are paired by index and
     * surplus entries in the longer one are dropped, so positions [a, b, c] with values [x, y]
     * load as {a=x, b=y}.
     */
    private static final Codec<Long2LongOpenHashMap> CELLS_CODEC = RecordCodecBuilder
            .<long[][]>create(instance -> instance.group(
                    Codec.LONG_STREAM.fieldOf("positions").forGetter(v -> Arrays.stream(v[0])),
                    Codec.LONG_STREAM.fieldOf("values").forGetter(v -> Arrays.stream(v[1])))
                    .apply(instance, (positions, values) -> new long[][] {
                        positions.toArray(), values.toArray()}))
            .xmap(
                    arrays -> {
                        // Presized from the position count, which can exceed the number of pairs
                        // actually read.
                        Long2LongOpenHashMap map = new Long2LongOpenHashMap(arrays[0].length);

                        for (int i = 0; i < Math.min(arrays[0].length, arrays[1].length); i++) {
                            map.put(arrays[0][i], arrays[1][i]);
                        }

                        return map;
                    },
                    map -> {
                        FluidCellList list = FluidCellList.of(map);
                        return new long[][] {list.positions(), list.values()};
                    });
    private static final Codec<List<Long2LongOpenHashMap>> FLUIDS_CODEC = CELLS_CODEC.listOf();
    /**
     * "cells" is a list ordered by fluid ordinal, and "held" maps each player's UUID string to a
     * list in the same order.
     */
    private static final Codec<RealisticFluidStore> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FLUIDS_CODEC.fieldOf("cells").forGetter(store -> Arrays.asList(store.cells)),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, FLUIDS_CODEC).fieldOf("held")
                    .forGetter(store -> {
                        // Held arrays are wrapped as lists into a fresh map so the encoder sees
                        // the list shape that FLUIDS_CODEC expects.
                        Map<UUID, List<Long2LongOpenHashMap>> out = new HashMap<>();
                        store.held.forEach((uuid, maps) -> out.put(uuid, Arrays.asList(maps)));
                        return out;
                    }))
            .apply(instance, RealisticFluidStore::new));

    /**
     * The no-argument constructor supplies an empty store when none is saved yet; loading goes
     * through CODEC.
     */
    public static final SavedDataType<RealisticFluidStore> TYPE = new SavedDataType<>(
            BraveLin.id("realistic_fluids"),
            RealisticFluidStore::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** Stored cells, one map per fluid, keyed by packed block position. */
    private final Long2LongOpenHashMap[] cells = newMaps();

    /** Cells held by each player, one map per fluid; saved with the store. */
    private final Map<UUID, Long2LongOpenHashMap[]> held = new HashMap<>();

    /** Cells the flow simulation still has to look at, per fluid. */
    private final LongOpenHashSet[] active = {new LongOpenHashSet(), new LongOpenHashSet()};

    /**
     * Not part of CODEC, so it restarts at zero each time the store is loaded.
     */
    private int version;

    public RealisticFluidStore() {
    }

    /**
     * Lists longer than FLUIDS are cut short, and missing entries leave empty maps; held maps are
     * not kept, so a loaded store starts with no held cells.
     */
    private RealisticFluidStore(List<Long2LongOpenHashMap> cells, Map<UUID, List<Long2LongOpenHashMap>> held) {
        for (int f = 0; f < Math.min(FLUIDS, cells.size()); f++) {
            this.cells[f].putAll(cells.get(f));
        }

        // Cells still held when the store was saved go back into the world.
        held.forEach((uuid, maps) -> {
            for (int i = 0; i < Math.min(FLUIDS, maps.size()); i++) {
                FluidCellList list = FluidCellList.of(maps.get(i));
                mergeInto(this.cells[i], list.positions(), list.values());
            }
        });

        for (int f = 0; f < FLUIDS; f++) {
            // Every loaded position is marked active so the flow simulation looks at all of it
            // again after a load.
            active[f].addAll(this.cells[f].keySet());
        }
    }

    /**
     * Returns the live map, so changes made through it skip changed() and do not move the version.
     */
    Long2LongOpenHashMap cells(RealisticFluid fluid) {
        return cells[fluid.ordinal()];
    }

    /**
     * The live cell map of one fluid.
     */
    public Long2LongMap keptCells(RealisticFluid fluid) {
        return cells[fluid.ordinal()];
    }

    LongOpenHashSet active(RealisticFluid fluid) {
        return active[fluid.ordinal()];
    }

    /**
     * Scans every player's held map for the fluid, so the cost grows with the number of players
     * holding cells.
     */
    boolean isHeld(RealisticFluid fluid, long pos) {
        for (Long2LongOpenHashMap[] maps : held.values()) {
            if (maps[fluid.ordinal()].containsKey(pos)) {
                return true;
            }
        }

        return false;
    }

    private static Long2LongOpenHashMap[] newMaps() {
        Long2LongOpenHashMap[] maps = new Long2LongOpenHashMap[FLUIDS];

        for (int f = 0; f < FLUIDS; f++) {
            maps[f] = new Long2LongOpenHashMap();
        }

        return maps;
    }

    /**
     * {cell count, total amount} stored for one fluid.
     */
    public long[] totals(RealisticFluid fluid) {
        long amount = 0L;

        // Sums FluidCellList.amount over every cell; the count is the number of map entries.
        for (long value : cells[fluid.ordinal()].values()) {
            amount += FluidCellList.amount(value);
        }

        return new long[] {cells[fluid.ordinal()].size(), amount};
    }

    public int version() {
        return version;
    }

    void changed() {
        version++;
        setDirty();
    }

    public void add(RealisticFluid fluid, FluidCellList list) {
        if (list.size() == 0) {
            return;
        }

        // Overlapping positions are combined rather than overwritten; the new positions are then
        // queued for the flow simulation.
        mergeInto(cells[fluid.ordinal()], list.positions(), list.values());
        active[fluid.ordinal()].addAll(LongArrayList.wrap(list.positions()));
        changed();
    }

    private static void mergeInto(Long2LongOpenHashMap map, long[] positions, long[] values) {
        for (int i = 0; i < positions.length; i++) {
            // Long2LongOpenHashMap returns 0 for a missing key, so a stored value of 0 is treated
            // as absent and simply replaced.
            long old = map.get(positions[i]);
            map.put(positions[i], old == 0 ? values[i] : FluidCellList.merge(old, values[i]));
        }
    }

    public FluidCellList take(RealisticFluid fluid, BlockPos min, BlockPos max) {
        Long2LongOpenHashMap taken = new Long2LongOpenHashMap();
        // The fast iterator allows removing the current entry while scanning the whole fluid map.
        ObjectIterator<Long2LongMap.Entry> iterator = cells[fluid.ordinal()].long2LongEntrySet().fastIterator();

        while (iterator.hasNext()) {
            Long2LongMap.Entry entry = iterator.next();
            long pos = entry.getLongKey();

            if (inside(pos, min, max)) {
                taken.put(pos, entry.getLongValue());
                iterator.remove();
            }
        }

        // The version is bumped only when a cell actually left the map, so an empty take does not
        // trigger a resync.
        if (!taken.isEmpty()) {
            changed();
        }

        return FluidCellList.of(taken);
    }

    /**
     * Stored fluid inside the cube of the given radius around {@code center}.
     */
    public FluidCellList near(RealisticFluid fluid, BlockPos center, int radius) {
        BlockPos min = center.offset(-radius, -radius, -radius);
        BlockPos max = center.offset(radius, radius, radius);
        Long2LongOpenHashMap found = new Long2LongOpenHashMap();

        // Scans every cell of the fluid, so the cost follows the store's size, not the radius.
        for (var entry : cells[fluid.ordinal()].long2LongEntrySet()) {
            if (inside(entry.getLongKey(), min, max)) {
                found.put(entry.getLongKey(), entry.getLongValue());
            }
        }

        return FluidCellList.of(found);
    }

    /**
     * At most {@code max} randomly kept positions of the dimension's fluid
     * within {@code radius} of {@code center}.
     */
    public List<BlockPos> sample(RealisticFluid fluid, BlockPos center, int radius, int max,
            RandomSource random) {
        Long2LongOpenHashMap map = cells[fluid.ordinal()];
        List<BlockPos> out = new ArrayList<>();

        if (map.isEmpty()) {
            return out;
        }

        BlockPos min = center.offset(-radius, -radius, -radius);
        BlockPos maxCorner = center.offset(radius, radius, radius);
        // The keep chance is based on the whole map's size, not on the cells inside the cube: with
        // max 64 and 1000 cells it is 0.064, so a small cube often yields fewer than max
        // positions; with 10 cells it is 1.
        float keep = Math.min(1.0F, max / (float) map.size());

        for (long pos : map.keySet()) {
            // Stops at max in hash order, so when the chance is 1 the earliest positions in
            // iteration order are chosen.
            if (out.size() >= max) {
                break;
            }

            if (inside(pos, min, maxCorner) && random.nextFloat() < keep) {
                out.add(BlockPos.of(pos));
            }
        }

        return out;
    }

    public void setHeld(UUID player, RealisticFluid fluid, Long2LongOpenHashMap cells) {
        // Stores the given map object itself in place of any earlier held map for that fluid.
        held.computeIfAbsent(player, uuid -> newMaps())[fluid.ordinal()] = cells;
        setDirty();
    }

    public void addHeld(UUID player, RealisticFluid fluid, FluidCellList list) {
        mergeInto(held.computeIfAbsent(player, uuid -> newMaps())[fluid.ordinal()], list.positions(), list.values());
        setDirty();
    }

    public void releaseHeld(UUID player) {
        // Removing the entry first makes a second release a no-op, and an absent player leaves the
        // version unchanged.
        Long2LongOpenHashMap[] maps = held.remove(player);

        if (maps == null) {
            return;
        }

        for (int f = 0; f < FLUIDS; f++) {
            FluidCellList list = FluidCellList.of(maps[f]);
            mergeInto(cells[f], list.positions(), list.values());
            // Returned cells are queued for the flow simulation, like newly added ones.
            active[f].addAll(LongArrayList.wrap(list.positions()));
        }

        changed();
    }

    public void clear(UUID player, BlockPos min, BlockPos max) {
        Long2LongOpenHashMap[] mine = held.get(player);

        for (int f = 0; f < FLUIDS; f++) {
            // All fluids are cleared from the world maps, but only the calling player's held
            // cells; other players' held cells stay.
            cells[f].long2LongEntrySet().removeIf(entry -> inside(entry.getLongKey(), min, max));

            if (mine != null) {
                mine[f].long2LongEntrySet().removeIf(entry -> inside(entry.getLongKey(), min, max));
            }
        }

        // Bumped even when nothing was removed, so every clear forces a resync.
        changed();
    }

    private static boolean inside(long pos, BlockPos min, BlockPos max) {
        int x = BlockPos.getX(pos);
        int y = BlockPos.getY(pos);
        int z = BlockPos.getZ(pos);

        // Both bounds are inclusive, so min and max at x = 0 match only x = 0.
        return x >= min.getX() && y >= min.getY() && z >= min.getZ()
                && x <= max.getX() && y <= max.getY() && z <= max.getZ();
    }
}
