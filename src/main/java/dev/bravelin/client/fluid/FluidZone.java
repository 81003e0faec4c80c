package dev.bravelin.client.fluid;

import dev.bravelin.client.config.BraveLinConfig;
import dev.bravelin.network.FluidSnapshotPayload;
import dev.bravelin.network.FluidStashPayload;
import dev.bravelin.network.FluidWakePayload;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

/**
 * The client's side of the fluid the server keeps, one zone per {@link RealisticFluid}. The zone is
 * the simulated volume, kept around the player: fluid that leaves it, or that it leaves behind when
 * it moves, is stashed with the server as cells; stored cells that come within it and within reach
 * of the player are woken back into particles; and what it simulates is reported to the server as
 * the player's held cells, which the server puts back into the world when the player leaves.
 *
 * <p>Cell amounts are particle counts. All of this needs a server that takes the mod's payloads;
 * offline the zone does nothing and pours recenter the simulation freely.
 */
public final class FluidZone {
    public static final FluidZone WATER = new FluidZone(RealisticFluid.WATER);
    public static final FluidZone LAVA = new FluidZone(RealisticFluid.LAVA);

    /** Half the volume on each axis; the volume covers centre - half to centre + half - 1. */
    private static final int HALF_XZ = WorldVoxelVolume.SIZE_X / 2;
    private static final int HALF_Y = WorldVoxelVolume.SIZE_Y / 2;
    /** How far the player may stray from the centre before the zone follows. */
    private static final int FOLLOW_XZ = 32;
    private static final int FOLLOW_Y = 24;
    /** Zone centres snap to this grid horizontally. */
    private static final int GRID = 16;
    /**
     * Blocks kept clear of the volume's faces by kept particles, woken cells and followed outlets,
     * so that nothing is stashed again as soon as it arrives.
     */
    private static final int EDGE = 3;
    /** The farthest stored cells are wanted or woken from, whatever the configured reach. */
    private static final int WAKE_RADIUS = 96;
    /** Blocks above a full block that woken fluid may spill into. */
    private static final int SPILL = 8;
    private static final int ESCAPE_TICKS = 5;
    private static final int SNAPSHOT_TICKS = 40;
    private static final int WAKE_TICKS = 20;

    /** Snapshot ids, one per snapshot; the server starts over when the id changes. */
    private static int nextSnapshotId;

    private final RealisticFluid fluid;
    private int ticks;
    private int nextWake;
    /** A stash or wake made the last snapshot stale. */
    private boolean snapshotDue;
    /** The server may still hold cells for this zone that no snapshot has emptied. */
    private boolean heldSent = true;

    private FluidZone(RealisticFluid fluid) {
        this.fluid = fluid;
    }

    /** True when the server takes the mod's fluid payloads. */
    public static boolean online() {
        return ClientPlayNetworking.canSend(FluidStashPayload.TYPE);
    }

    /** The zone centre for a pour at {@code target}: the target, snapped to the grid horizontally. */
    public static BlockPos centreFor(BlockPos target) {
        return new BlockPos(Math.floorDiv(target.getX() + GRID / 2, GRID) * GRID, target.getY(),
                Math.floorDiv(target.getZ() + GRID / 2, GRID) * GRID);
    }

    /** Forgets the zone's state, after a clear or a change of world. */
    public void reset() {
        ticks = 0;
        nextWake = 0;
        snapshotDue = false;
        heldSent = true;
    }

    /** True when stored cells of this fluid rest within reach of the player, so the simulation should start. */
    public boolean wanted(LocalPlayer player) {
        if (!online()) {
            return false;
        }
        int r = radius();
        BlockPos feet = player.blockPosition();
        return StoredFluids.get(fluid).bounds(feet.offset(-r, -r, -r), feet.offset(r, r, r)) != null;
    }

    /**
     * Per client tick while the simulation exists: follows the player, stashes escaped particles,
     * reports what the simulation holds and asks for stored cells near the player.
     */
    public void tick(ClientLevel level, LocalPlayer player, FluidSimulation simulation) {
        if (!online()) {
            return;
        }
        ticks++;
        BlockPos feet = player.blockPosition();
        // An empty simulation with nothing to wake has nothing to keep near the player.
        if ((!simulation.isReady() || !near(simulation.origin(), feet))
                && (simulation.particleCount() > 0 || wanted(player))) {
            moveTo(level, simulation, centreFor(feet));
        }
        if (!simulation.isReady()) {
            return;
        }
        FluidSimulation.Particles escaped = simulation.pollEscape();
        if (escaped != null) {
            stash(simulation, cells(escaped));
        }
        if (ticks % ESCAPE_TICKS == 0) {
            simulation.startEscape();
        }
        FluidSimulation.Particles held = simulation.pollReadback();
        if (held != null) {
            sendSnapshot(cells(held));
        }
        // Started after the escape pass, so the copy leaves out the particles it took.
        if (snapshotDue || ticks % SNAPSHOT_TICKS == 0) {
            if (simulation.particleCount() == 0) {
                snapshotDue = false;
                if (heldSent) {
                    sendSnapshot(FluidCellList.EMPTY);
                }
            } else if (simulation.startReadback()) {
                snapshotDue = false;
            }
        }
        if (ticks >= nextWake) {
            wake(player, simulation);
        }
    }

    /**
     * Moves the volume to {@code centre}: particles inside the new volume are kept, the rest are
     * stashed as cells, and the kept ones are lifted out of any block the new volume finds them in.
     */
    public void moveTo(ClientLevel level, FluidSimulation simulation, BlockPos centre) {
        FluidSimulation.Particles particles = simulation.isReady() && simulation.particleCount() > 0
                ? simulation.readParticles() : null;
        simulation.recenter(level, centre);
        if (particles == null) {
            return;
        }
        BlockPos from = particles.origin();
        BlockPos to = simulation.origin();
        float dx = from.getX() - to.getX();
        float dy = from.getY() - to.getY();
        float dz = from.getZ() - to.getZ();
        float[] positions = particles.positions();
        float[] velocities = particles.velocities();
        float[] keptPositions = new float[positions.length];
        float[] keptVelocities = new float[velocities.length];
        float[] leftPositions = new float[positions.length];
        float[] leftVelocities = new float[velocities.length];
        int kept = 0;
        int left = 0;
        for (int i = 0; i < particles.count(); i++) {
            if (positions[i * 4 + 3] == 0.0f) {
                continue;
            }
            float x = positions[i * 4] + dx;
            float y = positions[i * 4 + 1] + dy;
            float z = positions[i * 4 + 2] + dz;
            if (x >= EDGE && y >= EDGE && z >= EDGE && x < WorldVoxelVolume.SIZE_X - EDGE
                    && y < WorldVoxelVolume.SIZE_Y - EDGE && z < WorldVoxelVolume.SIZE_Z - EDGE) {
                keptPositions[kept * 4] = x;
                keptPositions[kept * 4 + 1] = y;
                keptPositions[kept * 4 + 2] = z;
                keptPositions[kept * 4 + 3] = 1.0f;
                System.arraycopy(velocities, i * 4, keptVelocities, kept * 4, 4);
                kept++;
            } else {
                System.arraycopy(positions, i * 4, leftPositions, left * 4, 4);
                System.arraycopy(velocities, i * 4, leftVelocities, left * 4, 4);
                left++;
            }
        }
        simulation.replaceParticles(keptPositions, keptVelocities, kept);
        stash(simulation, cells(new FluidSimulation.Particles(from, leftPositions, leftVelocities, left)));
        simulation.evictSoon();
    }

    /**
     * Turns cells the server handed back into particles and drops them from the stored view. Each
     * cell fills its block's free lattice slots and spills upward; what finds no room, or would pass
     * the particle cap, goes back to the server.
     */
    public void onWoken(ClientLevel level, FluidSimulation simulation, FluidCellList woken) {
        if (woken.size() == 0) {
            return;
        }
        StoredFluids stored = StoredFluids.get(fluid);
        for (long pos : woken.positions()) {
            stored.cells().remove(pos);
        }
        // An empty accept only bumps the version, so the stored view is redrawn without them.
        stored.accept(false, FluidCellList.EMPTY);
        if (!simulation.isReady()) {
            stash(simulation, woken);
            return;
        }
        BlockPos min = BlockPos.of(woken.positions()[0]);
        BlockPos max = min;
        for (long pos : woken.positions()) {
            min = new BlockPos(Math.min(min.getX(), BlockPos.getX(pos)), Math.min(min.getY(), BlockPos.getY(pos)),
                    Math.min(min.getZ(), BlockPos.getZ(pos)));
            max = new BlockPos(Math.max(max.getX(), BlockPos.getX(pos)), Math.max(max.getY(), BlockPos.getY(pos)),
                    Math.max(max.getZ(), BlockPos.getZ(pos)));
        }
        Long2IntOpenHashMap filled = simulation.countPerBlock(min, max.offset(0, SPILL, 0));
        int perBlock = simulation.particlesPerBucket();
        List<FluidSimulation.LatticeFill> fills = new ArrayList<>();
        Long2LongOpenHashMap back = new Long2LongOpenHashMap();
        for (int i = 0; i < woken.size(); i++) {
            long value = woken.values()[i];
            float vx = FluidCellList.velocity(value, 0);
            float vy = FluidCellList.velocity(value, 1);
            float vz = FluidCellList.velocity(value, 2);
            int amount = FluidCellList.amount(value);
            BlockPos cell = BlockPos.of(woken.positions()[i]);
            for (int up = 0; up <= SPILL && amount > 0; up++) {
                BlockPos at = cell.offset(0, up, 0);
                if (!simulation.volume().contains(at, EDGE)
                        || up > 0 && !level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                    break;
                }
                int first = filled.get(at.asLong());
                int count = Math.min(amount, perBlock - first);
                if (count > 0) {
                    fills.add(new FluidSimulation.LatticeFill(at.asLong(), first, count, vx, vy, vz));
                    filled.put(at.asLong(), first + count);
                    amount -= count;
                }
            }
            if (amount > 0) {
                putBack(back, cell.asLong(), FluidCellList.pack(amount, vx, vy, vz));
            }
        }
        int done = simulation.spawnFills(fills);
        for (FluidSimulation.LatticeFill fill : fills.subList(done, fills.size())) {
            putBack(back, fill.block(), FluidCellList.pack(fill.count(), fill.vx(), fill.vy(), fill.vz()));
        }
        stash(simulation, FluidCellList.of(back));
        simulation.evictSoon();
        snapshotDue = true;
    }

    /**
     * Pulls the zone over an open outlet outside the volume, placing it so that the player stays
     * within follow range; when the outlet and the player cannot both fit, the zone stays.
     */
    public void followSource(ClientLevel level, FluidSimulation simulation, BlockPos source, BlockPos playerBlock) {
        if (!online() || simulation.isReady() && simulation.volume().contains(source, EDGE)) {
            return;
        }
        int x = centreBetween(source.getX(), playerBlock.getX(), HALF_XZ, FOLLOW_XZ);
        int y = centreBetween(source.getY(), playerBlock.getY(), HALF_Y, FOLLOW_Y);
        int z = centreBetween(source.getZ(), playerBlock.getZ(), HALF_XZ, FOLLOW_XZ);
        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE && z != Integer.MIN_VALUE) {
            moveTo(level, simulation, new BlockPos(x, y, z));
        }
    }

    /**
     * A centre coordinate, as near the middle of source and player as allowed, that keeps the source
     * {@link #EDGE} inside the volume and the player within follow range; MIN_VALUE when none does.
     */
    private static int centreBetween(int source, int player, int half, int follow) {
        int low = Math.max(source - (half - 1 - EDGE), player - follow);
        int high = Math.min(source + half - EDGE, player + follow);
        return low > high ? Integer.MIN_VALUE : Math.clamp(Math.floorDiv(source + player, 2), low, high);
    }

    private static boolean near(BlockPos origin, BlockPos feet) {
        return Math.abs(feet.getX() - origin.getX() - HALF_XZ) <= FOLLOW_XZ
                && Math.abs(feet.getY() - origin.getY() - HALF_Y) <= FOLLOW_Y
                && Math.abs(feet.getZ() - origin.getZ() - HALF_XZ) <= FOLLOW_XZ;
    }

    /** The configured reach of this fluid in blocks, capped at {@link #WAKE_RADIUS}. */
    private int radius() {
        BraveLinConfig config = BraveLinConfig.get();
        int distance = fluid == RealisticFluid.LAVA ? config.lavaDistance : config.waterDistance;
        return (int) Math.min(BraveLinConfig.reach(distance), WAKE_RADIUS);
    }

    /** Asks for the resting stored cells inside the volume and within reach of the player. */
    private void wake(LocalPlayer player, FluidSimulation simulation) {
        int r = radius();
        BlockPos feet = player.blockPosition();
        BlockPos origin = simulation.origin();
        // Within the volume's EDGE margin, so the box spans at most 122 blocks and its centre lies
        // within reach of the player, as the server requires (192 and 256).
        BlockPos min = new BlockPos(Math.max(feet.getX() - r, origin.getX() + EDGE),
                Math.max(feet.getY() - r, origin.getY() + EDGE), Math.max(feet.getZ() - r, origin.getZ() + EDGE));
        BlockPos max = new BlockPos(Math.min(feet.getX() + r, origin.getX() + WorldVoxelVolume.SIZE_X - 1 - EDGE),
                Math.min(feet.getY() + r, origin.getY() + WorldVoxelVolume.SIZE_Y - 1 - EDGE),
                Math.min(feet.getZ() + r, origin.getZ() + WorldVoxelVolume.SIZE_Z - 1 - EDGE));
        if (min.getX() > max.getX() || min.getY() > max.getY() || min.getZ() > max.getZ()) {
            return;
        }
        int[] bounds = StoredFluids.get(fluid).bounds(min, max);
        if (bounds != null) {
            ClientPlayNetworking.send(new FluidWakePayload(fluid, new BlockPos(bounds[0], bounds[1], bounds[2]),
                    new BlockPos(bounds[3], bounds[4], bounds[5])));
            // One request at a time: the answer has arrived well before the next.
            nextWake = ticks + WAKE_TICKS;
        }
    }

    /** Hands cells to the server and shows them in the stored view at once. */
    private void stash(FluidSimulation simulation, FluidCellList cells) {
        if (cells.size() == 0) {
            return;
        }
        StoredFluids.get(fluid).add(cells);
        if (online()) {
            for (FluidCellList part : cells.split(FluidStashPayload.MAX_CELLS)) {
                ClientPlayNetworking.send(new FluidStashPayload(fluid, part));
            }
        }
        // A snapshot copied before now may still count the stashed particles.
        simulation.cancelReadback();
        snapshotDue = true;
    }

    /** Sends the held cells in parts of at most MAX_CELLS, one id for the whole snapshot. */
    private void sendSnapshot(FluidCellList cells) {
        FluidCellList[] parts = cells.split(FluidStashPayload.MAX_CELLS);
        // Past MAX_PARTS parts the rest is left out; only very thinly spread fluid gets there.
        int count = Math.min(parts.length, FluidSnapshotPayload.MAX_PARTS);
        int id = nextSnapshotId++;
        for (int part = 0; part < count; part++) {
            ClientPlayNetworking.send(new FluidSnapshotPayload(fluid, id, part, count, parts[part]));
        }
        heldSent = cells.size() > 0;
    }

    private static void putBack(Long2LongOpenHashMap cells, long pos, long value) {
        long old = cells.get(pos);
        cells.put(pos, old == 0L ? value : FluidCellList.merge(old, value));
    }

    /** Live particles as cells: the particle count of each block and their mean velocity. */
    private static FluidCellList cells(FluidSimulation.Particles particles) {
        BlockPos origin = particles.origin();
        float[] positions = particles.positions();
        float[] velocities = particles.velocities();
        Long2ObjectOpenHashMap<float[]> sums = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < particles.count(); i++) {
            // A w of 0 marks a removed particle.
            if (positions[i * 4 + 3] == 0.0f) {
                continue;
            }
            long block = BlockPos.asLong(origin.getX() + (int) Math.floor(positions[i * 4]),
                    origin.getY() + (int) Math.floor(positions[i * 4 + 1]),
                    origin.getZ() + (int) Math.floor(positions[i * 4 + 2]));
            float[] sum = sums.get(block);
            if (sum == null) {
                sum = new float[4];
                sums.put(block, sum);
            }
            sum[0]++;
            sum[1] += velocities[i * 4];
            sum[2] += velocities[i * 4 + 1];
            sum[3] += velocities[i * 4 + 2];
        }
        long[] cellPositions = new long[sums.size()];
        long[] values = new long[sums.size()];
        int n = 0;
        for (Long2ObjectMap.Entry<float[]> entry : sums.long2ObjectEntrySet()) {
            float[] sum = entry.getValue();
            cellPositions[n] = entry.getLongKey();
            values[n++] = FluidCellList.pack((int) sum[0], sum[1] / sum[0], sum[2] / sum[0], sum[3] / sum[0]);
        }
        return new FluidCellList(cellPositions, values);
    }
}
