package dev.bravelin.client.jelly;

import dev.bravelin.registry.ModBlocks;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A physics field for slime and honey blocks.
 *
 * <p>Every jelly block is divided into a {@value #N}×{@value #N}×{@value #N} grid of cells with nodes at its corners.
 * Neighbouring nodes are coupled by springs; entities and moving blocks apply forces to the nodes.
 * This is completely client-side presentation — the server never sees any of it.
 */
public final class JellyField {

    /** Lattice subdivisions per block edge. */
    public static final int N = 4;
    private static final int SUBSTEPS = 6;
    /**
     * 1/120 s per substep; with SUBSTEPS = 6 that sums to 0.05 s, one client tick at 20 ticks per
     * second. Change both together or the jelly runs at the wrong speed.
     */
    private static final float DT = 0.008333334f;
    private static final double ENTITY_RADIUS = 48.0;
    private static final int MAX_NODES = 24000;
    private static final float PRESS_REACH = 0.3f;
    private static final double TOUCH = 0.08;
    private static final double LANDING_SPEED = 0.15;
    private static final double LANDING_WINDOW = 0.7;
    private static final double MAX_IMPACT_SPEED = 12.0;
    private static final float WAKE_DISPLACEMENT = 0.002f;
    private static final float WAKE_SPEED = 0.02f;
    private static final float SLEEP_DISPLACEMENT = 0.0015f;
    private static final float SLEEP_SPEED = 0.01f;
    private static final int SLEEP_TICKS = 10;
    private static final int IDLE_TICKS = 40;
    private static final int CACHE_REFRESH_TICKS = 200;

    // ─────────────────────────────────────────────────────────────────────────
    //  Material
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Physical properties of a jelly material.
     *
     * <p>Slime is stiff and elastic — it snaps back fast.
     * Honey is soft and viscous — it deforms slowly and barely rebounds.
     */
    public enum Material {
        // @formatter:off
        //                   stiffness coupling damping pressDepth impact lift  bulge maxDisp
        SLIME(  70f,       700f,    3f,      0.20f,     0.90f,  0.00f, 0.60f, 0.40f),
        HONEY(  15f,       500f,    14f,     0.10f,     0.30f,  0.90f, 0.35f, 0.18f);
        // @formatter:on

        /** Node spring stiffness toward its rest position. */
        final float stiffness;
        /** Lateral coupling between neighbouring nodes. */
        final float coupling;
        /** Per-second velocity damping. */
        final float damping;
        /** Nominal normal-direction press depth per weight unit in {@link #press}. */
        final float pressDepth;
        /** Velocity impulse given to the landing patch, scaled by mass. */
        final float impact;
        /** Normal-direction velocity applied when an entity leaves the top of the block. */
        final float lift;
        /** Share of the press depth pushed outward on exposed side faces. */
        final float bulge;
        /** Displacement length, in blocks, that nodes are clamped to. */
        final float maxDisplacement;

        Material(float stiffness, float coupling, float damping,
                 float pressDepth, float impact, float lift,
                 float bulge, float maxDisplacement) {
            this.stiffness = stiffness;
            this.coupling = coupling;
            this.damping = damping;
            this.pressDepth = pressDepth;
            this.impact = impact;
            this.lift = lift;
            this.bulge = bulge;
            this.maxDisplacement = maxDisplacement;
        }

        /** Impulse given to the nodes of a block moved by a piston. */
        float pistonImpulse() {
            return this == HONEY ? 2.5f : 6.5f;
        }

        /** Top-face level of a block (in block units, relative to block min-Y). */
        double top() {
            return this == HONEY ? 15.0 / 16.0 : 1.0;
        }

        /** Inset of the side faces from the block boundary. */
        double sideInset() {
            return this == HONEY ? 1.0 / 16.0 : 0.0;
        }
    }

    private static final Direction[] DIRECTIONS = Direction.values();

    // ─────────────────────────────────────────────────────────────────────────
    //  State structures
    // ─────────────────────────────────────────────────────────────────────────

    /** A single spring node in the lattice. Physics works in block fractions. */
    private static final class Node {
        final long key;
        final int lx, ly, lz;
        Material material;
        /** Bitmask of which face directions have a jelly neighbour (bit i = DIRECTIONS[i]). */
        int neighbours;
        /** Direct links to jelly neighbours indexed by Direction ordinal (null = missing or not awake). */
        final Node[] links = new Node[6];

        /** X, Y, Z offsets in block fractions (e.g. 0.25 = a quarter-block deflection). */
        final float[] disp = new float[3];
        /** Velocity in block-fractions per second. */
        final float[] vel = new float[3];
        /** Previous-tick displacement, for render interpolation. */
        final float[] prev = new float[3];
        /** Scratch acceleration computed each substep. */
        final float[] accel = new float[3];

        /** Axis of this tick's press target; -1 = none. */
        int pressAxis = -1;
        float pressTarget;

        /** Ticks the node has been nearly still; it is retired after {@link #SLEEP_TICKS}. */
        int quiet;

        Node(long key, int lx, int ly, int lz, Material material, int neighbours) {
            this.key = key;
            this.lx = lx;
            this.ly = ly;
            this.lz = lz;
            this.material = material;
            this.neighbours = neighbours;
        }

        /** Keeps the strongest press of the tick. */
        void press(int axis, float target) {
            // A stronger press on another axis replaces the current one entirely; only one axis
            // per node is pressed per tick.
            if (pressAxis < 0 || Math.abs(target) > Math.abs(pressTarget)) {
                pressAxis = axis;
                pressTarget = target;
            }
        }
    }

    /** An entity's previous-tick state, used to read its fall speed and detect landings / take-offs. */
    private static final class Contact {
        double minY;
        double fallSpeed;
        /** Most negative fallSpeed since the last landing — the size the next impact is read from. */
        double peakFall;
        boolean onTop;
        BlockPos topBlock;
        AABB box;
        long seenTick;
    }

    /** A moving piston block, tracked for launch/flight forces and final contact impulse. */
    private static final class Moving {
        final BlockPos destination;
        final Direction direction;
        final Material material;
        boolean started;
        long seenTick;

        Moving(BlockPos destination, Direction direction, Material material) {
            this.destination = destination;
            this.direction = direction;
            this.material = material;
        }
    }

    // Cached cell byte: bit0 = slime, bit1 = honey, bit2 = solid.
    private static final byte SLIME_BIT = 1, HONEY_BIT = 2, SOLID_BIT = 4;

    // ─────────────────────────────────────────────────────────────────────────
    //  Field state
    // ─────────────────────────────────────────────────────────────────────────

    private static final Long2ObjectOpenHashMap<Moving> moving = new Long2ObjectOpenHashMap<>();

    // Lattice key → Node (live, simulated nodes).
    private static final Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();

    // Cell → byte cache, cleared on block-update.
    private static final Long2ByteOpenHashMap cells = new Long2ByteOpenHashMap();

    static {
        // -1 means "not cached"; real cell bytes only use bits 0..2 (0..7), so they can never
        // collide with it.
        cells.defaultReturnValue((byte) -1);
    }

    private static final Int2ObjectOpenHashMap<Contact> contacts = new Int2ObjectOpenHashMap<>();
    // Block keys of the cells holding live nodes.
    private static final LongOpenHashSet awakeBlocks = new LongOpenHashSet();
    /** Scratch pos for cell lookups — never escapes, so one instance serves every query. */
    private static final BlockPos.MutableBlockPos scratchPos = new BlockPos.MutableBlockPos();

    private static long tickCount;

    /** Last tick the field was drawn; entity contacts only run while it was drawn recently. */
    private static long lastDrawnTick = Long.MIN_VALUE / 2;
    private JellyField() {
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Public state-query helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** @return the {@link Material} for a block state, or {@code null} if it is not a jelly block. */
    public static Material materialOf(BlockState state) {
        if (state.is(ModBlocks.REALISTIC_SLIME)) return Material.SLIME;
        if (state.is(ModBlocks.REALISTIC_HONEY)) return Material.HONEY;
        return null;
    }

    public static void clear() {
        nodes.clear();
        cells.clear();
        contacts.clear();
        awakeBlocks.clear();
        moving.clear();
    }

    private static BlockState movedState(ClientLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof PistonMovingBlockEntity piston
                ? piston.getMovedState() : Blocks.AIR.defaultBlockState();
    }

    /** @return the jelly material at {@code pos} — moving jelly blocks are jelly too. */
    public static Material jellyAt(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Material material = materialOf(state);
        if (material == null && state.is(Blocks.MOVING_PISTON)) {
            material = materialOf(movedState(level, pos));
        }
        return material;
    }

    /** @return whether the moving piston block at {@code pos} is still in flight. */
    public static boolean isMoving(ClientLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.MOVING_PISTON);
    }

    /**
     * Records that {@code material} is being moved into {@code destination}; repeated calls keep the entry alive.
     */
    public static void noteMoving(BlockPos destination, Direction direction, Material material) {
        // Keyed by destination only; a repeated call keeps the first direction and material.
        Moving entry = moving.get(destination.asLong());
        if (entry == null) {
            entry = new Moving(destination.immutable(), direction, material);
            moving.put(destination.asLong(), entry);
        }
        entry.seenTick = tickCount;
    }

    /** Armed pistons: the first tick they are actually moving kicks the field, the last one thuds it again. */
    private static void tickMoving(ClientLevel level) {
        if (moving.isEmpty()) return;
        for (ObjectIterator<Moving> iterator = moving.values().iterator(); iterator.hasNext(); ) {
            Moving entry = iterator.next();
            if (!entry.started) {
                entry.started = true;
                // The destination cell, and the cell the block is moving out of.
                revalidate(level, entry.destination);
                // The source cell is re-tested along with the destination, since both change when
                // the block leaves.
                revalidate(level, entry.destination.relative(entry.direction.getOpposite()));
                // Start of the flight: an impulse against the travel direction.
                kick(level, entry.destination, entry.direction, -entry.material.pistonImpulse());
            } else if (!isMoving(level, entry.destination)) {
                // The flight ended: the thud pushes along the travel direction.
                iterator.remove();
                if (materialOf(level.getBlockState(entry.destination)) == null) {
                    // No jelly arrived there, no force to apply.
                    continue;
                }
                revalidate(level, entry.destination);
                kick(level, entry.destination, entry.direction, entry.material.pistonImpulse());
            } else if (tickCount - entry.seenTick > IDLE_TICKS) {
                iterator.remove();
            }
        }
    }

    /** A velocity impulse on every node of a block cell, along {@code direction}. */
    private static void kick(ClientLevel level, BlockPos pos, Direction direction, float speed) {
        int axis = direction.getAxis().ordinal();
        // getStep() is ±1, so the impulse sign follows the direction along its axis.
        float signed = speed * direction.getAxisDirection().getStep();
        int bx = pos.getX() * N, by = pos.getY() * N, bz = pos.getZ() * N;
        for (int i = 0; i <= N; i++) {
            for (int j = 0; j <= N; j++) {
                for (int k = 0; k <= N; k++) {
                    Node node = wake(level, bx + i, by + j, bz + k);
                    if (node != null) node.vel[axis] += signed;
                }
            }
        }
    }

    /** Marks the field as drawn this tick. */
    static void noteDrawn() {
        lastDrawnTick = tickCount;
    }

    /** Whether the block cell at {@code pos} holds live nodes. */
    public static boolean isAwake(BlockPos pos) {
        return awakeBlocks.contains(pos.asLong());
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Public node / sampling API
    // ─────────────────────────────────────────────────────────────────────────

    /** Number of live simulated nodes. */
    public static int nodeCount() {
        return nodes.size();
    }

    /** Largest current node displacement, in block fractions. */
    public static float maxDisplacement() {
        float max = 0f;
        for (Node node : nodes.values()) {
            max = Math.max(max, (float) Math.sqrt(node.disp[0] * node.disp[0] + node.disp[1] * node.disp[1]
                                + node.disp[2] * node.disp[2]));
        }
        return max;
    }

    /**
     * The lattice corner offsets around a block cell, interpolated for {@code partialTick}: 125 nodes × xyz.
     */
    static void sampleBlock(BlockPos pos, float partialTick, float[] out) {
        int bx = pos.getX() * N, by = pos.getY() * N, bz = pos.getZ() * N;
        int index = 0;
        for (int i = 0; i <= N; i++)
            for (int j = 0; j <= N; j++)
                for (int k = 0; k <= N; k++) {
                    Node node = nodes.get(BlockPos.asLong(bx + i, by + j, bz + k));
                    if (node == null) {
                        // out must hold 375 floats, ordered x outer, then y, then z. Points
                        // without a live node read as undeformed.
                        out[index] = out[index + 1] = out[index + 2] = 0f;
                    } else {
                        for (int a = 0; a < 3; a++) {
                            out[index + a] = node.prev[a] + (node.disp[a] - node.prev[a]) * partialTick;
                        }
                    }
                    index += 3;
                }
    }

    /**
     * Vertical jelly deflection under an entity's feet.
     *
     * @return the downward offset in blocks, >= 0 (0 when no jelly surface is underneath)
     */
    public static float sinkAt(double x, double feetY, double z, float partialTick) {
        if (nodes.isEmpty()) return 0f;
        int by = Mth.floor(feetY - 0.02);
        int ly = (by + 1) * N; // top lattice plane of the block under the feet
        double gx = x * N, gz = z * N;
        int lx = Mth.floor(gx), lz = Mth.floor(gz);
        float fx = (float) (gx - lx), fz = (float) (gz - lz);
        float dy = 0f;
        boolean onSurface = false;
        for (int c = 0; c < 4; c++) {
            int cx = c & 1, cz = c >> 1;
            Node node = nodes.get(BlockPos.asLong(lx + cx, ly, lz + cz));
            if (node == null) continue;
            // The feet must be within 0.1 of the material's own top, so a honey top at 15/16 is
            // matched too.
            if (Math.abs(feetY - (by + node.material.top())) < 0.1) onSurface = true;
            // Bilinear weights over the four corners sum to 1. For example, fx = 0.25 and fz = 0.5
            // give 0.375, 0.125, 0.375, 0.125. A missing corner still takes its weight but adds 0.
            float w = (cx == 1 ? fx : 1 - fx) * (cz == 1 ? fz : 1 - fz);
            dy += (node.prev[1] + (node.disp[1] - node.prev[1]) * partialTick) * w;
        }
        // Downward deflection is negative Y displacement, hence the sign flip. An upward bulge
        // returns 0.
        return onSurface ? Math.max(-dy, 0f) : 0f;
    }

    /**
     * A block near the field changed — re-test its cell and drop cached cells.
     */
    public static void onBlockChanged(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        // Nothing to re-test when no nodes are live and no cells are cached.
        if (level == null || nodes.isEmpty() && cells.isEmpty()) return;
        revalidate(level, pos);
        refreshAwakeBlocks();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Lattice maintenance
    // ─────────────────────────────────────────────────────────────────────────

    /** Neighbouring block cells hold the springs this block's faces couple to, so they follow its change. */
    private static void revalidate(ClientLevel level, BlockPos pos) {
        // The range is one lattice step wider than the block on every side. Points just outside
        // see this block only through their neighbour bits, and those must be recomputed too.
        int x0 = pos.getX() * N - 1, y0 = pos.getY() * N - 1, z0 = pos.getZ() * N - 1;
        for (int i = 0; i <= N + 2; i++)
            for (int j = 0; j <= N + 2; j++)
                for (int k = 0; k <= N + 2; k++) {
                    // All cached bytes in the range are dropped before any node is re-tested.
                    // Otherwise neighboursOf would read stale bytes of cells not yet cleared.
                    cells.remove(BlockPos.asLong(x0 + i, y0 + j, z0 + k));
                }
        for (int i = 0; i <= N + 2; i++)
            for (int j = 0; j <= N + 2; j++)
                for (int k = 0; k <= N + 2; k++) {
                    Node node = nodes.get(BlockPos.asLong(x0 + i, y0 + j, z0 + k));
                    if (node == null) continue;
                    byte cell = cell(level, node.lx, node.ly, node.lz);
                    if (!inJelly(cell) || (cell & SOLID_BIT) != 0) {
                        nodes.remove(node.key);
                        unlink(node);
                        continue;
                    }
                    // When a point touches both slime and honey, slime wins.
                    node.material = (cell & SLIME_BIT) != 0 ? Material.SLIME : Material.HONEY;
                    node.neighbours = neighboursOf(level, node.lx, node.ly, node.lz);
                    for (int d = 0; d < 6; d++) {
                        Direction direction = DIRECTIONS[d];
                        Node other = (node.neighbours & 1 << d) != 0
                                     ? nodes.get(BlockPos.asLong(node.lx + direction.getStepX(), node.ly + direction.getStepY(), node.lz + direction.getStepZ()))
                                     : null;
                        node.links[d] = other;
                        if (other != null) other.links[direction.getOpposite().ordinal()] = node;
                    }
                }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Tick / simulation
    // ─────────────────────────────────────────────────────────────────────────

    public static void tick(Minecraft client) {
        ClientLevel level = client.level;
        if (level == null) {
            // Leaving the level drops all state so nothing carries into the next one.
            if (!nodes.isEmpty() || !cells.isEmpty() || !contacts.isEmpty() || !moving.isEmpty()) clear();
            return;
        }
        tickCount++;
        // The cache is only flushed while no nodes are live; otherwise entries persist until
        // revalidate drops them.
        if (tickCount % CACHE_REFRESH_TICKS == 0 && nodes.isEmpty()) {
            // Freed-memory flush; never clears while nodes are live.
            cells.clear();
        }
        // Snapshot for render interpolation.
        for (Node node : nodes.values()) {
            System.arraycopy(node.disp, 0, node.prev, 0, 3);
            // Presses last one tick (all substeps) and must be re-issued by touchEntities each
            // tick. Clearing them here also lets settle retire nodes that are no longer pressed.
            node.pressAxis = -1;
        }
        if (!client.isPaused()) {
            tickMoving(level);
        }
        // lastDrawnTick starts at Long.MIN_VALUE / 2 rather than MIN_VALUE so this subtraction
        // cannot overflow into a negative that would pass the test.
        if (tickCount - lastDrawnTick <= IDLE_TICKS && !client.isPaused() && client.player != null) {
            touchEntities(level, client.player.position());
        }
        // While paused, prev was just set equal to disp, so rendering holds still.
        if (nodes.isEmpty() || client.isPaused()) {
            return;
        }
        for (int s = 0; s < SUBSTEPS; s++) {
            substep();
        }
        settle(level);
        refreshAwakeBlocks();
    }

    /** One semi-implicit Euler step of the spring model. */
    private static void substep() {
        for (Node node : nodes.values()) {
            Material material = node.material;
            for (int a = 0; a < 3; a++) {
                float neighbourSum = 0f;
                for (int d = 0; d < 6; d++) {
                    if ((node.neighbours & 1 << d) != 0) {
                        Node other = node.links[d];
                        // A jelly neighbour with no live node counts as displacement 0, i.e. a
                        // sleeping neighbour sitting at its rest position.
                        neighbourSum += (other != null ? other.disp[a] : 0f) - node.disp[a];
                    }
                }
                node.accel[a] = -material.stiffness * node.disp[a]
                                + material.coupling * neighbourSum
                                - material.damping * node.vel[a];
            }
            // Pending entity press: a stiff spring toward the commanded depth.
            if (node.pressAxis >= 0) {
                int axis = node.pressAxis;
                float target = node.pressTarget, current = node.disp[axis];
                // The press spring only pushes toward the target, never back from beyond it. A
                // node already deeper than the target is left to the normal springs.
                if (target < 0 ? current > target : current < target) {
                    node.accel[axis] += 6000f * (target - current) - 90f * node.vel[axis];
                }
            }
        }
        // Integration runs in a second loop so every acceleration above was computed from the same
        // displacement snapshot. Merging the loops would let later nodes see already-moved
        // neighbours.
        for (Node node : nodes.values()) {
            for (int a = 0; a < 3; a++) {
                // Velocity is updated before displacement (semi-implicit Euler); swapping these
                // two lines makes the stiff springs unstable.
                node.vel[a] += node.accel[a] * DT;
                node.disp[a] += node.vel[a] * DT;
            }
            // Safety clamp: keeps pathological impulses from cracking the mesh apart.
            float length = (float) Math.sqrt(node.disp[0] * node.disp[0] + node.disp[1] * node.disp[1]
                                             + node.disp[2] * node.disp[2]);
            float max = node.material.maxDisplacement;
            if (length > max) {
                float scale = max / length;
                for (int a = 0; a < 3; a++) {
                    node.disp[a] *= scale;
                    node.vel[a] *= 0.5f;
                }
            }
        }
    }

    /** Quiescence pass: motion wakes the neighbourhood; sustained stillness retires nodes. */
    private static void settle(ClientLevel level) {
        List<Node> movingNodes = new ArrayList<>();
        List<Node> resting = new ArrayList<>();
        for (Node node : nodes.values()) {
            float dispSum = Math.abs(node.disp[0]) + Math.abs(node.disp[1]) + Math.abs(node.disp[2]);
            float velSum = Math.abs(node.vel[0]) + Math.abs(node.vel[1]) + Math.abs(node.vel[2]);
            // L1 norms are used. Sleep thresholds sit below the wake thresholds, so a node between
            // them keeps its quiet count without resetting or advancing it.
            if (dispSum > WAKE_DISPLACEMENT || velSum > WAKE_SPEED) {
                node.quiet = 0;
                movingNodes.add(node);
            } else if (node.pressAxis < 0 && dispSum < SLEEP_DISPLACEMENT && velSum < SLEEP_SPEED) {
                // A node is retired on its 11th consecutive quiet tick. Its small residual
                // displacement is dropped with it.
                if (++node.quiet > SLEEP_TICKS) resting.add(node);
            }
        }
        // Wake lattice ring around moving nodes — springs must be present to carry their motion forward.
        for (Node node : movingNodes) {
            for (int d = 0; d < 6; d++) {
                // Only jelly neighbours that are not yet live are woken. wake returns null once
                // MAX_NODES is reached, so the ring can stay incomplete.
                if ((node.neighbours & 1 << d) != 0 && node.links[d] == null) {
                    Direction direction = DIRECTIONS[d];
                    wake(level, node.lx + direction.getStepX(), node.ly + direction.getStepY(), node.lz + direction.getStepZ());
                }
            }
        }
        for (Node node : resting) {
            nodes.remove(node.key);
            unlink(node);
        }
    }

    /**
     * Derives awake block cells from the live lattice. Each node marks the blocks of its 2x2x2 octants as awake.
     */
    private static void refreshAwakeBlocks() {
        // Rebuilt from scratch every tick, so it always matches the live node set.
        awakeBlocks.clear();
        for (Node node : nodes.values()) {
            for (int o = 0; o < 8; o++) {
                awakeBlocks.add(BlockPos.asLong(
                    octant(node.lx, o, 0), octant(node.ly, o, 1), octant(node.lz, o, 2)));
            }
        }
    }

    private static int octant(int l, int o, int axis) {
        int sign = (o >> axis & 1) == 0 ? -1 : 1;
        // Assumes N = 4, so 2 * N = 8: lattice point l sits at block coordinate l / 4, and the two
        // half-cell neighbours (l ± 0.5) / 4 floor to floorDiv(2l ± 1, 8). For example, l = 4
        // gives blocks 0 and 1, while l = 5 gives block 1 twice. Changing N without changing this
        // 8 breaks every cell and awake lookup.
        return Math.floorDiv(2 * l + sign, 8);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Cells, springs, wake
    // ─────────────────────────────────────────────────────────────────────────

    /** Cell bits sampled from the 8 blocks around a lattice point. */
    private static byte cell(ClientLevel level, int lx, int ly, int lz) {
        long key = BlockPos.asLong(lx, ly, lz);
        byte cached = cells.get(key);
        if (cached != -1) return cached;
        byte result = 0;
        for (int o = 0; o < 8; o++) {
            scratchPos.set(octant(lx, o, 0), octant(ly, o, 1), octant(lz, o, 2));
            BlockState state = level.getBlockState(scratchPos);
            Material material = materialOf(state);
            if (material == null && state.is(Blocks.MOVING_PISTON)) {
                // Moving jelly counts as jelly.
                BlockState moved = movedState(level, scratchPos);
                material = materialOf(moved);
                // A non-jelly block carried by a piston is treated as solid, pinning the jelly
                // next to it.
                if (material == null && !moved.isAir()) {
                    result |= SOLID_BIT; // another block in flight
                    continue;
                }
            }
            if (material == Material.SLIME) {
                result |= SLIME_BIT;
            } else if (material == Material.HONEY) {
                result |= HONEY_BIT;
            } else if (!state.getCollisionShape(level, scratchPos).isEmpty()) {
                result |= SOLID_BIT;
            }
        }
        cells.put(key, result);
        return result;
    }

    private static boolean inJelly(byte cell) {
        return (cell & (SLIME_BIT | HONEY_BIT)) != 0;
    }

    /** Returns the node at a lattice point, creating it if the point lies in jelly; null otherwise. */
    private static Node wake(ClientLevel level, int lx, int ly, int lz) {
        long key = BlockPos.asLong(lx, ly, lz);
        Node node = nodes.get(key);
        if (node != null) return node;
        byte cell = cell(level, lx, ly, lz);
        // Lattice points touching any solid block are never simulated, so jelly faces against
        // solid blocks stay pinned. Past MAX_NODES, presses and kicks on new points are silently
        // dropped.
        if (!inJelly(cell) || (cell & SOLID_BIT) != 0 || nodes.size() >= MAX_NODES) return null;
        int neighbours = neighboursOf(level, lx, ly, lz);
        node = new Node(key, lx, ly, lz, (cell & SLIME_BIT) != 0 ? Material.SLIME : Material.HONEY, neighbours);
        for (int d = 0; d < 6; d++) {
            if ((neighbours & 1 << d) != 0) {
                Direction direction = DIRECTIONS[d];
                Node other = nodes.get(BlockPos.asLong(lx + direction.getStepX(), ly + direction.getStepY(), lz + direction.getStepZ()));
                if (other != null) {
                    node.links[d] = other;
                    other.links[direction.getOpposite().ordinal()] = node;
                }
            }
        }
        nodes.put(key, node);
        return node;
    }

    private static int neighboursOf(ClientLevel level, int lx, int ly, int lz) {
        int neighbours = 0;
        for (int d = 0; d < 6; d++) {
            Direction direction = DIRECTIONS[d];
            if (inJelly(cell(level, lx + direction.getStepX(), ly + direction.getStepY(), lz + direction.getStepZ()))) {
                neighbours |= 1 << d;
            }
        }
        return neighbours;
    }

    private static void unlink(Node node) {
        for (int d = 0; d < 6; d++) {
            Node other = node.links[d];
            if (other != null) {
                // Both sides of each link are cleared, but the neighbour's bitmask keeps the bit.
                // That neighbour then treats this point as resting at 0.
                other.links[DIRECTIONS[d].getOpposite().ordinal()] = null;
                node.links[d] = null;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Contact forces
    // ─────────────────────────────────────────────────────────────────────────

    private static void touchEntities(ClientLevel level, Vec3 camera) {
        AABB area = new AABB(camera, camera).inflate(ENTITY_RADIUS);
        // Entities within 48 blocks of the player's position on each axis; spectators never press
        // the jelly.
        for (Entity entity : level.getEntities((Entity) null, area, candidate -> !candidate.isSpectator())) {
            touch(level, entity);
        }
        // Contacts for entities not seen this tick are dropped, so a returning entity starts fresh
        // and cannot produce a false fall.
        contacts.int2ObjectEntrySet().removeIf(entry -> entry.getValue().seenTick != tickCount);
    }

    private static void touch(ClientLevel level, Entity entity) {
        AABB box = entity.getBoundingBox();
        Contact contact = contacts.get(entity.getId());
        boolean fresh = contact == null;
        if (fresh) contacts.put(entity.getId(), contact = new Contact());
        // Per-tick change of the hitbox bottom in blocks; negative while falling. A fresh contact
        // has no previous position, so it reads 0.
        double fall = fresh ? 0.0 : box.minY - contact.minY;
        // Mass from hitbox volume, relative to a player's.
        double weight = Math.clamp(box.getXsize() * box.getZsize() * box.getYsize() / 0.648, 0.1, 3.0);
        float scale = (float) Math.sqrt(weight);

        boolean onTop = false;
        BlockPos topBlock = null;
        // A landing is a tick where the fall slows by more than 0.05 blocks per tick after a peak
        // fall faster than 0.15 blocks per tick.
        boolean landed = !fresh && contact.peakFall < -LANDING_SPEED && fall > contact.fallSpeed + 0.05;
        boolean impacted = false;
        // The - 0.02 makes feet resting exactly on a full top pick the block below them.
        int y0 = Mth.floor(box.minY - 0.02);
        // The whole footprint is supported (an entity mostly wider than a block carries its corners):
        // weight and impact reach every jelly block under it, not just the centre column.
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - 1e-4); x++) {
            for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - 1e-4); z++) {
                for (int y = y0; y >= y0 - 1; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    Material m = materialOf(level.getBlockState(pos));
                    if (m == null) continue;
                    double gap = box.minY - (y + m.top());
                    if (gap < -0.5) continue; // top too far above the feet — try the block below
                    if (gap <= TOUCH) {
                        onTop = true;
                        topBlock = pos;
                        // Standing, walking, stacking: the block dents in, depth scaled by mass.
                        float depth = Math.min(m.pressDepth * scale, m.maxDisplacement);
                        press(level, pos, Direction.UP, box.minX, box.maxX, box.minZ, box.maxZ, depth, 0f);
                        bulge(level, pos, m, depth);
                    }
                    if (landed && gap < LANDING_WINDOW) {
                        impacted = true;
                        // Landing: an impulse sized by the peak fall speed.
                        float speed = (float) Math.min(-contact.peakFall * 20.0, MAX_IMPACT_SPEED) * m.impact * scale;
                        press(level, pos, Direction.UP, box.minX, box.maxX, box.minZ, box.maxZ, 0f, speed);
                    }
                    break; // topmost jelly block in this column
                }
            }
        }
        // Take-off rebound on the last supporting block.
        if (!fresh && contact.onTop && !onTop && fall > 0 && contact.topBlock != null) {
            Material m = materialOf(level.getBlockState(contact.topBlock));
            if (m != null && m.lift > 0) {
                AABB was = contact.box;
                // The negative speed pulls the patch outward (upward). Slime has lift 0, so only
                // honey rebounds.
                press(level, contact.topBlock, Direction.UP, was.minX, was.maxX, was.minZ, was.maxZ, 0f, -m.lift);
            }
        }

        for (Direction side : Direction.Plane.HORIZONTAL) {
            touchSide(level, box, side, scale);
        }

        contact.fallSpeed = fresh ? 0.0 : fall;
        // Resetting after an impact, or once the entity is no longer falling, ensures each fall
        // produces only one landing impulse.
        contact.peakFall = impacted || contact.fallSpeed >= 0 ? 0.0 : Math.min(contact.peakFall, contact.fallSpeed);
        contact.minY = box.minY;
        contact.onTop = onTop;
        contact.topBlock = topBlock;
        contact.box = box;
        contact.seenTick = tickCount;
    }

    /** Wall contact: the hitbox's height pressed into the exposed part of a jelly side face. */
    private static void touchSide(ClientLevel level, AABB box, Direction side, float scale) {
        Direction.Axis axis = side.getAxis();
        boolean positive = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        double edge = positive ? box.max(axis) : box.min(axis);
        // The column just beyond the hitbox edge, probed TOUCH further out so a box flush with a
        // face still finds it.
        int column = Mth.floor(edge + (positive ? TOUCH : -TOUCH));
        boolean alongX = axis == Direction.Axis.Z;
        double crossMin = alongX ? box.minX : box.minZ;
        double crossMax = alongX ? box.maxX : box.maxZ;
        for (int c = Mth.floor(crossMin); c <= Mth.floor(crossMax - 1e-4); c++) {
            for (int y = Mth.floor(box.minY + 0.01); y <= Mth.floor(box.maxY - 0.01); y++) {
                BlockPos pos = axis == Direction.Axis.X ? new BlockPos(column, y, c) : new BlockPos(c, y, column);
                Material m = materialOf(level.getBlockState(pos));
                if (m == null) continue;
                // For a positive side the jelly's near face is its min face; for a negative side
                // it is its max face, both moved inward by the inset.
                double face = positive ? column + m.sideInset() : column + 1 - m.sideInset();
                double gap = positive ? face - edge : edge - face;
                if (gap > TOUCH || gap < -0.3) continue; // separated, or hopelessly inside
                // Side contact presses half as deep as standing on top.
                float depth = Math.min(m.pressDepth * scale * 0.5f, m.maxDisplacement);
                press(level, pos, side.getOpposite(), crossMin, crossMax, box.minY, box.maxY, depth, 0f);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Patch forces
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Presses one block's patches on {@code face} along the inward normal, within a rectangle on the face plane
     * (world coordinates). Depth and impulse fall off with distance to the rectangle; a non-zero {@code speed}
     * adds a velocity impulse, a negative one pulls the patches outward.
     */
    private static void press(ClientLevel level, BlockPos pos, Direction face,
                              double aMin, double aMax, double bMin, double bMax,
                              float depth, float speed) {
        Direction.Axis normal = face.getAxis();
        int normalAxis = normal.ordinal();
        // The two in-plane axes (ordinals).
        int aAxis = normal == Direction.Axis.X ? 2 : 0;
        int bAxis = normal == Direction.Axis.Y ? 2 : 1;
        int[] base = {pos.getX() * N, pos.getY() * N, pos.getZ() * N};
        int[] lattice = new int[3];
        lattice[normalAxis] = base[normalAxis] + (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? N : 0);
        // For the UP face this is -1, so a positive depth or speed moves nodes down, and a
        // negative speed lifts them.
        float inward = -face.getAxisDirection().getStep(); // displacement along the axis pointing into the block

        for (int i = 0; i <= N; i++) {
            for (int j = 0; j <= N; j++) {
                lattice[aAxis] = base[aAxis] + i;
                lattice[bAxis] = base[bAxis] + j;
                double coordA = lattice[aAxis] / (double) N;
                double coordB = lattice[bAxis] / (double) N;
                // Distance outside the rectangle along each axis; 0 when the point lies within it.
                double da = Math.max(Math.max(aMin - coordA, coordA - aMax), 0.0);
                double db = Math.max(Math.max(bMin - coordB, coordB - bMax), 0.0);
                double outside = Math.sqrt(da * da + db * db);
                if (outside >= PRESS_REACH) continue;
                // outside = 0 gives w = 1, and 0.15 gives w = 0.5. At PRESS_REACH (0.3) or beyond
                // the point is skipped.
                float w = (float) (1.0 - outside / PRESS_REACH);
                w = w * w * (3.0f - 2.0f * w); // smoothstep falloff

                Node node = wake(level, lattice[0], lattice[1], lattice[2]);
                if (node == null) continue;
                if (depth > 0) node.press(normalAxis, inward * depth * w);
                if (speed != 0) node.vel[normalAxis] += inward * speed * w;
            }
        }
    }

    /** Side bulge: exposed side faces swell outward like rubber around a press centred at {@code pos}. */
    private static void bulge(ClientLevel level, BlockPos pos, Material m, float depth) {
        float amount = depth * m.bulge;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (materialOf(level.getBlockState(pos.relative(side))) != null) continue; // joined faces stay flat
            Direction.Axis normal = side.getAxis();
            int normalAxis = normal.ordinal();
            int crossAxis = normal == Direction.Axis.X ? 2 : 0; // horizontal cross axis
            int[] base = {pos.getX() * N, pos.getY() * N, pos.getZ() * N};
            int[] lattice = new int[3];
            lattice[normalAxis] = base[normalAxis] + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? N : 0);
            float outward = side.getAxisDirection().getStep();
            for (int i = 0; i <= N; i++) {
                // Top and bottom rows are skipped; only the interior heights bulge.
                for (int j = 1; j < N; j++) {
                    lattice[crossAxis] = base[crossAxis] + i;
                    lattice[1] = base[1] + j;
                    // With N = 4, across is 0, 0.71, 1, 0.71, 0 and height is 0.71, 1, 0.71. For
                    // slime with depth 0.2, the centre gets 0.2 × 0.6 = 0.12 and an edge column
                    // about 0.12 × 0.3 × 0.71 ≈ 0.026.
                    float across = (float) Math.sin(Math.PI * i / N); // edge columns bulge least
                    float height = (float) Math.sin(Math.PI * j / N); // interior rows bulge hardest
                    Node node = wake(level, lattice[0], lattice[1], lattice[2]);
                    // This goes through node.press, so on each node it competes with any other
                    // press this tick and only the strongest survives.
                    if (node != null) node.press(normalAxis, outward * amount * (0.3f + 0.7f * across) * height);
                }
            }
        }
    }
}
