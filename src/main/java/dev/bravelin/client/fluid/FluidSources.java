package dev.bravelin.client.fluid;

import dev.bravelin.block.FluidOutletBlock;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Tracks recently seen fluid outlets and feeds their flow into the simulation. */
public final class FluidSources {
    /**
     * Water pours a layer on every tick that feeds the simulation, lava only on every fourth.
     */
    public static final FluidSources WATER = new FluidSources(1);
    public static final FluidSources LAVA = new FluidSources(4);

    /**
     * An outlet not kept alive for more than this many game ticks is dropped; one last seen at
     * tick 100 is gone at tick 106.
     */
    private static final int FORGET_TICKS = 5;
    private static final float TICK_SECONDS = 0.05F;
    private static final float FULL = 0.8F;
    private static final float STILL_SPEED = 1.0F;
    private static final Direction[] FACES = Direction.values();
    /** At most this many outlets, nearest first, feed the simulation each tick. */
    private static final int MAX_SOURCES = 32 / FACES.length;
    /** Cells kept clear of the simulation box's top and side edges when feeding from above. */
    private static final int FEED_MARGIN = 3;
    /**
     * Used in v = sqrt(2 g h) for the fall from an outlet to the box top.
     */
    private static final float GRAVITY = 9.81F;

    private final int layerTicks;
    /**
     * Packed outlet position to the game time it was last seen.
     */
    private final Long2LongOpenHashMap lastSeen = new Long2LongOpenHashMap();
    /** Per face: fullness in the high word, outflow speed in the low one, both raw floats. */
    private final Long2LongOpenHashMap faceState = new Long2LongOpenHashMap();
    /**
     * Face keys in the order of the last probe boxes the simulation accepted; probe result k
     * belongs to entry k.
     */
    private List<Long> probedFaces = List.of();
    /** Four ints per probed face: particle count and the summed velocity. */
    private final int[] probeResults = new int[32 * 4];
    private int tickCount;
    private BlockPos outside;

    private FluidSources(int layerTicks) {
        this.layerTicks = layerTicks;
    }

    /** Marks the outlet at pos as seen in the current game tick. */
    public void keepAlive(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            lastSeen.put(pos.asLong(), level.getGameTime());
        }
    }

    public boolean any() {
        return !lastSeen.isEmpty();
    }

    /** An outlet from the last tick that could not be fed into the simulation, or null. */
    public BlockPos outsideSource() {
        return outside;
    }

    public void clear() {
        outside = null;
        lastSeen.clear();
        faceState.clear();
        probedFaces = List.of();
    }

    /**
     * Ordinals 0 to 5 fit below 8, so the six faces of one position get distinct keys.
     */
    private static long faceKey(long pos, Direction face) {
        return pos * 8 + face.ordinal();
    }

    /**
     * @param maxDistance only outlets this close feed the simulation; 0 or less lifts the limit.
     */
    public void tick(ClientLevel level, Vec3 camera, int maxDistance, FluidSimulation simulation) {
        outside = null;
        long gameTime = level.getGameTime();
        lastSeen.long2LongEntrySet().removeIf(entry -> gameTime - entry.getLongValue() > FORGET_TICKS);
        if (lastSeen.isEmpty()) {
            return;
        }

        // Counts only ticks with a tracked outlet, so layer rotation pauses while none are
        // tracked.
        tickCount++;
        // Must run before the face list is rebuilt, because pending results still match the
        // previously accepted probedFaces.
        readProbes(simulation);

        // Nearest outlets first, capped at MAX_SOURCES.
        List<BlockPos> sources = new ArrayList<>();
        for (var entry : lastSeen.long2LongEntrySet()) {
            BlockPos pos = BlockPos.of(entry.getLongKey());
            if (maxDistance <= 0 || camera.distanceTo(Vec3.atCenterOf(pos)) <= maxDistance) {
                sources.add(pos);
            }
        }
        sources.sort(
                Comparator.comparingDouble(pos -> camera.distanceToSqr(Vec3.atCenterOf(pos)))
        );
        if (sources.size() > MAX_SOURCES) {
            sources = sources.subList(0, MAX_SOURCES);
        }

        // tickCount is always at least 1 here, so water pours from the first tick and lava from
        // the fourth.
        boolean pourNow = tickCount % layerTicks == 0;
        // Probe boxes are rebuilt every tick for the faces that are open right now.
        List<Long> faces = new ArrayList<>();
        // Six floats per box, min corner then max corner; at most 32 / 6 = 5 outlets with six
        // faces each gives 30 boxes, within the 32 slots.
        float[] boxes = new float[32 * 6];
        for (BlockPos pos : sources) {
            BlockState state = level.getBlockState(pos);
            if (!anyOpen(state)) {
                continue;
            }
            if (!simulation.prepareAt(level, pos, !FluidZone.online())) {
                // Outside the simulation box the outlet may still pour down into it from above.
                if (!feedFromAbove(level, pos, state, simulation, pourNow) && outside == null) {
                    outside = pos;
                }
                continue;
            }

            for (Direction face : FACES) {
                if (FluidOutletBlock.isOpen(state, face) && free(level, pos.relative(face))) {
                    probeBox(boxes, faces.size(), pos, face);
                    faces.add(faceKey(pos.asLong(), face));
                }
            }
            if (pourNow) {
                pour(level, pos, state, simulation);
            }
        }
        // When the simulation rejects the probes, the old face list is kept so results still in
        // flight map to the right faces.
        if (simulation.probeSources(boxes, faces.size())) {
            probedFaces = faces;
        }
    }

    /** The tracked outlet nearest to at, within radius blocks on each axis, or null. */
    public @Nullable BlockPos nearest(
            BlockPos at, int radius
    ) {
        BlockPos best = null;
        long bestDistance = Long.MAX_VALUE;
        for (long key : lastSeen.keySet()) {
            int dx = BlockPos.getX(key) - at.getX();
            int dy = BlockPos.getY(key) - at.getY();
            int dz = BlockPos.getZ(key) - at.getZ();
            // Outlets outside the cube of side 2 * radius + 1 are skipped; a negative radius
            // matches nothing.
            if (Math.abs(dx) > radius || Math.abs(dy) > radius || Math.abs(dz) > radius) {
                continue;
            }
            // Long arithmetic keeps the squared sum from overflowing an int; ties keep the first
            // match.
            long distance = (long) dx * dx + (long) dy * dy + (long) dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = BlockPos.of(key);
            }
        }
        return best;
    }

    /**
     * Pours a layer straight down from an outlet above the simulation box. Returns false when
     * the box cannot be reached this way.
     */
    private boolean feedFromAbove(
            ClientLevel level,
            BlockPos pos,
            BlockState state,
            FluidSimulation simulation,
            boolean pourNow
    ) {
        if (!simulation.isReady()) {
            return false;
        }
        BlockPos origin = simulation.origin();
        // The box is 96 cells tall; with origin y 0, top is 92 and only outlets at y 94 or above
        // feed from here.
        int top = origin.getY() + WorldVoxelVolume.SIZE_Y - 1 - FEED_MARGIN;
        if (pos.getY() <= top + 1) {
            return false;
        }

        // One face per outlet, rotated every layer.
        List<Direction> open = new ArrayList<>(FACES.length);
        for (Direction face : FACES) {
            // UP is skipped because the layer falls straight down.
            if (face != Direction.UP && FluidOutletBlock.isOpen(state, face) && free(level, pos.relative(face))) {
                open.add(face);
            }
        }
        if (open.isEmpty()) {
            // Counted as reachable so the outlet is not reported through outsideSource.
            return true; // reachable, merely nothing to say
        }
        // The layer index picks the face; the packed position staggers outlets, and floorMod keeps
        // the index non-negative after the int cast.
        Direction face = open.get(Math.floorMod(tickCount / layerTicks + (int) pos.asLong(), open.size()));

        BlockPos column = pos.relative(face);
        int x = column.getX() - origin.getX();
        int z = column.getZ() - origin.getZ();
        // The box is 128 cells wide in x and z; the column must lie in [3, 125) on both.
        if (x < FEED_MARGIN || z < FEED_MARGIN || x >= WorldVoxelVolume.SIZE_X - FEED_MARGIN || z >= WorldVoxelVolume.SIZE_Z - FEED_MARGIN) {
            return false; // the column lies outside the box's inner margin
        }
        if (!pourNow) {
            return true;
        }

        // The column down to the box must be clear.
        BlockPos.MutableBlockPos cursor = column.mutable();
        // Checks every cell from the column down to top + 1; a solid cell skips this layer but the
        // outlet still counts as reachable.
        for (int y = column.getY(); y > top; y--) {
            if (!free(level, cursor.setY(y))) {
                return true;
            }
        }
        // Free-fall speed from the outlet down to the box top, capped by the simulation.
        float drop = column.getY() - top;
        // A drop of 8 blocks gives sqrt(2 * 9.81 * 8), about 12.5 blocks per second, before the
        // cap.
        float speed = Math.min((float) Math.sqrt(2.0F * GRAVITY * drop), simulation.maxSpeed());
        // One block wide in x and z, at the centre of the top cell.
        Vector3f corner = new Vector3f(x, top - origin.getY() + 0.5f, z);
        simulation.emitLayer(
                corner, new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), new Vector3f(0, -speed, 0)
        );
        return true;
    }

    private static boolean anyOpen(BlockState state) {
        for (Direction face : FACES) {
            if (FluidOutletBlock.isOpen(state, face)) {
                return true;
            }
        }
        return false;
    }

    private void readProbes(FluidSimulation simulation) {
        // Without new results faceState keeps its previous values.
        if (!simulation.pollSourceProbes(probeResults)) {
            return;
        }
        faceState.clear();
        // Half a bucket of particles counts as full.
        float full = simulation.particlesPerBucket() * 0.5f;
        for (int k = 0; k < probedFaces.size(); k++) {
            int count = probeResults[k * 4];
            float speed = 0f;
            if (count > 0) {
                // Velocity sums are fixed point, in thousandths.
                float vx = probeResults[k * 4 + 1] / 1000f / count;
                float vy = probeResults[k * 4 + 2] / 1000f / count;
                float vz = probeResults[k * 4 + 3] / 1000f / count;
                speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            }
            float fraction = Math.min(count / full, 1f);
            // The mask stops the speed's sign bit from spreading into the fullness word.
            faceState.put(
                    probedFaces.get(k).longValue(),
                    ((long) Float.floatToRawIntBits(fraction) << 32)
                            | (Float.floatToRawIntBits(speed) & 0xFFFFFFFFL)
            );
        }
    }

    private float fraction(long key) {
        // Faces with no probe result read as empty.
        return faceState.containsKey(key) ? Float.intBitsToFloat((int) (faceState.get(key) >>> 32)) : 0f;
    }

    /** A face that is nearly full and barely flowing. */
    private boolean blocked(long key) {
        if (!faceState.containsKey(key)) {
            return false;
        }
        long state = faceState.get(key);
        // Blocked means fullness of at least 0.8 and a mean speed below 1.0.
        return Float.intBitsToFloat((int) (state >>> 32)) >= FULL
                && Float.intBitsToFloat((int) state) < STILL_SPEED;
    }

    private static boolean free(ClientLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Probe box: the half of the neighbouring block facing away from the outlet, as min and max corners. */
    private static void probeBox(float[] boxes, int index, BlockPos pos, Direction face) {
        BlockPos n = pos.relative(face);
        float[] min = {n.getX(), n.getY(), n.getZ()};
        float[] max = {n.getX() + 1f, n.getY() + 1f, n.getZ() + 1f};
        // Axis ordinals X, Y, Z index the x, y, z slots of min and max.
        int axis = face.getAxis().ordinal();
        if (face.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
            // For EAST at x 10 the box spans x 11.5 to 12.
            min[axis] += 0.5f;
        } else {
            max[axis] -= 0.5f;
        }
        System.arraycopy(min, 0, boxes, index * 6, 3);
        System.arraycopy(max, 0, boxes, index * 6 + 3, 3);
    }

    private void pour(ClientLevel level, BlockPos pos, BlockState state, FluidSimulation simulation) {
        long key = pos.asLong();
        // Only faces that open onto a free block and are not blocked feed the simulation.
        List<Direction> open = new ArrayList<>(FACES.length);
        for (Direction face : FACES) {
            if (FluidOutletBlock.isOpen(state, face) && free(level, pos.relative(face)) && !blocked(faceKey(key, face))) {
                open.add(face);
            }
        }
        if (open.isEmpty()) {
            return;
        }

        // Rotate through the open faces, one per layer.
        Direction face = open.get(Math.floorMod(tickCount / layerTicks + (int) key, open.size()));
        float spacing = simulation.spacing();
        // One layer spacing per layer interval, shared across the open faces.
        float speed = spacing / (layerTicks * TICK_SECONDS * open.size());
        emit(simulation, pos, face, speed, fraction(faceKey(key, face)));
    }

    /** Emits one layer of particles just outside the face; side faces skip the rows already filled up to fluidLevel. */
    private static void emit(FluidSimulation simulation, BlockPos pos, Direction face, float speed, float fluidLevel) {
        BlockPos origin = simulation.origin();
        float spacing = simulation.spacing();
        Vector3f block = new Vector3f(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
        Vector3f normal = new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ());
        Vector3f velocity = new Vector3f(normal).mul(speed);
        float offset = spacing * 0.5f;
        Vector3f corner;
        Vector3f u;
        Vector3f v;
        if (face.getAxis() == Direction.Axis.Y) {
            // The layer sits half a spacing outside the top or bottom face.
            corner = new Vector3f(block.x, face == Direction.UP ? block.y + 1f + offset : block.y - offset, block.z);
            u = new Vector3f(1, 0, 0);
            v = new Vector3f(0, 0, 1);
        } else {
            // Start above the rows already filled; nothing is emitted when less than half a row remains.
            int firstRow = (int) Math.ceil(fluidLevel / spacing);
            float height = 1f - firstRow * spacing;
            if (height < spacing * 0.5f) {
                return;
            }
            // From the block centre to just past the face, then shifted half a block along the
            // face so u spans its full width.
            corner = new Vector3f(block).add(0.5f, firstRow * spacing, 0.5f).add(new Vector3f(normal).mul(0.5f + offset));
            Vector3f across = face.getAxis() == Direction.Axis.X ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0);
            corner.sub(new Vector3f(across).mul(0.5f));
            u = across;
            v = new Vector3f(0, height, 0);
        }
        simulation.emitLayer(corner, u, v, velocity);
    }
}
