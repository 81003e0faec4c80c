/*
 * Runs a particle fluid on the GPU inside a 128 by 96 by 128 block region placed around an origin,
 * with all particle data kept in OpenGL storage buffers and moved by a chain of compute passes.
 * Pour, fillBox, spawnFills, emitLayer and replaceParticles append particles to the current half
 * of double-buffered position and velocity arrays. advance then runs fixed-length substeps that
 * sort particles into cells, solve and swap halves. Passes that remove particles are followed, at
 * once or later, by a compaction pass that writes survivors into the other half and reads the new
 * count back. Shaders get coordinates relative to volume.origin(), so each entry point converts
 * world positions first, and readbacks either block on a counter or wait behind a fence polled
 * each frame.
 */
package dev.bravelin.client.fluid;

import dev.bravelin.client.gl.ShaderProgram;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
GPU position-based fluid simulation. Particles live in a volume of the world around an origin and
collide with blocks through the world voxel volume.

<p>Reading particles back uses fence-guarded delayed copies so the main thread never stalls on the
GPU.
*/
public final class FluidSimulation implements AutoCloseable {

    /**
     * Per-fluid constants; the lattice density fixes particle size, kernel radius and the particle
     * budget in whole buckets.
     */
    public record Settings(
            int particlesPerAxis,
            int maxParticles,
            float substep,
            int maxSubstepsPerFrame,
            float maxSpeed,
            float collisionRadius,
            float friction,
            float wallGrip,
            float drag,
            float viscosity,
            boolean dries) {

        /**
         * A bucket is one block filled as an n by n by n lattice, e.g. 8 per axis gives 512
         * particles and 4 gives 64.
         */
        public int particlesPerBucket() {
            return particlesPerAxis * particlesPerAxis * particlesPerAxis;
        }

        /**
         * Lattice step in blocks; 8 per axis gives 0.125, 4 gives 0.25.
         */
        public float spacing() {
            return 1.0f / particlesPerAxis;
        }
    }

    /**
     * Water: 512 per bucket, room for 262144 particles (512 buckets), 120 substeps per second, and
     * a negative viscosity that makes writeParams fall back to SimTuning.viscosity.
     */
    public static final Settings WATER = new Settings(8, 1 << 18,
            1.0f / 120.0f, 3, 14.0f, 0.05f, 0.030f, 0.0f, 0.0f, -1.0f, true);
    /**
     * Lava: a coarser 64-particle bucket, room for 1024 buckets, half the substep rate, and
     * stronger friction, wall grip and drag; it has a fixed viscosity and never evaporates.
     */
    public static final Settings LAVA = new Settings(4, 1 << 16,
            1.0f / 60.0f, 2, 3.0f, 0.08f, 0.18f, 0.30f, 0.04f, 0.70f, false);

    public static final int WATER_PARTICLES_PER_BUCKET = WATER.particlesPerBucket();
    public static final float WATER_SPACING = WATER.spacing();

    /**
     * Invocations per workgroup for every dispatch in this class.
     */
    private static final int WORKGROUP = 256;
    /**
     * Size of the cell-count and cell-start tables, 2^21 entries of four bytes each.
     */
    private static final int CELL_KEYS = 1 << 21;
    private static final int SCAN_BLOCK = 1024;
    /**
     * Size of the params block; writeParams fills it up to the loop emit velocity at 240..255.
     */
    private static final int PARAMS_BYTES = 256;
    /**
     * Byte offsets inside the params block; the seed can be patched alone during a substep without
     * rewriting the whole block.
     */
    private static final int SEED_OFFSET = 168;
    private static final int DRAG_OFFSET = 172; // per-fluid drag, right after the seed
    /**
     * Indices into the counters buffer, next to the fixed slots 0..3 used by ray query, pickup
     * count, pickup remove and compaction.
     */
    private static final int RECYCLE_COUNTER = 4;
    private static final int DRY_COUNTER = 5;

    /**
     * Upper bound on boxes per probe pass and faces per drain pass, also the size of the per-box
     * result buffers.
     */
    public static final int MAX_ENTITY_PROBES = 32;
    public static final int MAX_QUENCH_SPOTS = 16;
    /**
     * Cap on escapees whose data the escape pass can hold; pollEscape clamps the header count to
     * it.
     */
    private static final int MAX_ESCAPED = 16384;
    /**
     * Passed to the escape pass as uBand.
     */
    private static final float ESCAPE_BAND = 0.75f;
    private static final float QUENCH_COMPACT_INTERVAL = 0.25f; // seconds between compactions
    private static final float DRY_INTERVAL = 1.0f;
    private static final float DRY_CHANCE = 0.025f; // per particle, per evaporation tick
    /**
     * Written into the params block only when a water loop is set; with no loop the field stays
     * zero.
     */
    private static final int RECYCLE_PER_SUBSTEP = 4;

    /**
     * Written as the y part of the gravity vector at params offset 48.
     */
    private static final float GRAVITY = -9.81f;
    // Scorr coefficient before the sumGrad2 normalization.
    private static final float SCORR_STRENGTH = 0.004f;

    /**
     * Entries in the wall density and gradient tables, spread evenly over wall distances from 0 to
     * the kernel radius.
     */
    public static final int WALL_TABLE_SIZE = 64;

    // Radius of the pick ray.
    private static final float PICKUP_RAY_RADIUS = 0.15f;
    // Grab radii, tried in order until a full bucket is found.
    private static final float[] PICKUP_RADII = {0.7f, 1.0f, 1.4f, 1.9f, 2.5f};

    private final Settings settings;
    private final int particlesPerAxis;
    private final int particlesPerBucket;
    private final int maxParticles;
    private final float spacing;
    /**
     * Set in the constructor to 2.2 lattice steps, e.g. 0.275 blocks for water and 0.55 for lava.
     */
    private final float kernelRadius;
    private final float substep;
    /**
     * Voxel copy of the world blocks that particles collide with; its origin defines the local
     * frame of every particle position.
     */
    private final WorldVoxelVolume volume = new WorldVoxelVolume();

    /**
     * Ping-pong pairs indexed by current; sorting and compaction write into the other index and
     * then flip current.
     */
    private final int[] positions = new int[2];
    private final int[] velocities = new int[2];
    private final int[] predicted = new int[2];
    /**
     * Solver buffers sized per particle: vec4 scratch, one float each for lambdas and densities,
     * and eight bytes per particle in keyRanks.
     */
    private final int scratch;
    private final int lambdas;
    private final int densities;
    private final int cellCounts;
    private final int cellStarts;
    private final int blockSums;
    private final int keyRanks;
    /**
     * Sixteen 32-bit slots written by setCounter and read back by readCounter.
     */
    private final int counters;
    private final int params;

    /**
     * Index, 0 or 1, of the half of each ping-pong pair that holds live particle data; the other
     * half is a write target.
     */
    private int current;
    /**
     * Number of live entries at the start of the current buffers; every dispatch uses it as its
     * invocation count.
     */
    private int particleCount;
    private boolean volumeReady;
    /**
     * Unsimulated time carried between frames, capped in advance so a long frame runs at most
     * maxSubstepsPerFrame substeps.
     */
    private float timeAccumulator;
    /**
     * Incremented before each evaporation pass and each recycling substep so random choices differ
     * from pass to pass.
     */
    private int seed;
    private float dryTimer;
    /**
     * The densities buffer holds the last substep's densities of these same particles. A spawn or a
     * compaction puts other particles at its indices until the next substep.
     */
    private boolean densitiesCurrent;

    /**
     * Set when the voxel volume changed under live particles; advance then runs one evicting lift
     * over all of them before simulating.
     */
    private boolean evictPending;

    // Collider motion is derived from the change of position between frames.
    private Vec3 colliderFeet;
    /**
     * Feet position of the previous advance call, the other end of the motion used for
     * colliderSpeed.
     */
    private Vec3 lastColliderFeet;
    private float colliderRadius;
    private float colliderHeight;
    // Speed of the collider between the last two frames, passed to the shader.
    private float colliderSpeed;

    /**
     * World-space boxes; writeParams shifts all four corners to the local frame but writes
     * emitVelocity unchanged.
     */
    public record WaterLoop(Vec3 drainMin, Vec3 drainMax, Vec3 emitMin, Vec3 emitMax, Vec3 emitVelocity) {
    }

    private WaterLoop loop;

    /**
     * Kernel constants fixed by the constructor from the lattice spacing and written into every
     * params block.
     */
    private final float restDensity;
    private final float sumGrad2;
    private final float scorrK;
    private final float invWdq;
    private final float poly6;
    private final float spikyGrad;

    /**
     * Compute programs, one per pass; each is closed in close().
     */
    private final ShaderProgram predict = ShaderProgram.compute("fluid/predict.comp");
    private final ShaderProgram sortCount = ShaderProgram.compute("fluid/sort_count.comp");
    private final ShaderProgram scanBlocks = ShaderProgram.compute("fluid/scan_blocks.comp");
    private final ShaderProgram scanSums = ShaderProgram.compute("fluid/scan_sums.comp");
    private final ShaderProgram sortReorder = ShaderProgram.compute("fluid/sort_reorder.comp");
    private final ShaderProgram lambda = ShaderProgram.compute("fluid/lambda.comp");
    private final ShaderProgram delta = ShaderProgram.compute("fluid/delta.comp");
    private final ShaderProgram apply = ShaderProgram.compute("fluid/apply.comp");
    private final ShaderProgram finalizeStep = ShaderProgram.compute("fluid/finalize.comp");
    private final ShaderProgram viscosity = ShaderProgram.compute("fluid/viscosity.comp");
    private final ShaderProgram queryRay = ShaderProgram.compute("fluid/query_ray.comp");
    private final ShaderProgram queryCount = ShaderProgram.compute("fluid/query_count.comp");
    private final ShaderProgram queryRemove = ShaderProgram.compute("fluid/query_remove.comp");
    private final ShaderProgram compact = ShaderProgram.compute("fluid/compact.comp");
    private final ShaderProgram recycle = ShaderProgram.compute("fluid/recycle.comp");
    private final ShaderProgram stats = ShaderProgram.compute("fluid/stats.comp");
    private final ShaderProgram spawnLift = ShaderProgram.compute("fluid/spawn_lift.comp");
    private final ShaderProgram dry = ShaderProgram.compute("fluid/dry.comp");
    private final ShaderProgram entityProbe = ShaderProgram.compute("fluid/entity_probe.comp");
    private final ShaderProgram impulse = ShaderProgram.compute("fluid/impulse.comp");
    private final ShaderProgram quench = ShaderProgram.compute("fluid/quench.comp");
    private final ShaderProgram drain = ShaderProgram.compute("fluid/drain.comp");
    private final ShaderProgram escape = ShaderProgram.compute("fluid/escape.comp");

    // [count][pad][pad][pad] then position and velocity of each escaped particle
    private final int escapeResult = createBuffer(16L + MAX_ESCAPED * 32L);
    /**
     * Non-zero while an escape pass is in flight; startEscape refuses to start another until
     * pollEscape deletes it.
     */
    private long escapeFence;
    /**
     * Volume origin at the time the escape pass ran, so results convert to world space even after
     * a recenter.
     */
    private BlockPos escapeOrigin = BlockPos.ZERO;

    /**
     * One uint per drain face, cleared before each drain pass.
     */
    private final int drainCounts = createBuffer(4L * MAX_ENTITY_PROBES);
    /**
     * Two independent fenced counters, so entity and source probes can be in flight at the same
     * time.
     */
    private final BoxCounter entityProbes = new BoxCounter();
    private final BoxCounter sourceProbes = new BoxCounter();

    /**
     * 16-byte header with the removal count, then up to MAX_QUENCH_SPOTS vec4 positions: 272 bytes
     * in all.
     */
    private final int quenchResult;
    private long quenchFence;
    private BlockPos quenchOrigin = BlockPos.ZERO;
    /**
     * Set when particles were removed without a compaction; pollQuench or drain performs it once
     * the throttle interval has passed.
     */
    private boolean compactPending;
    private long lastCompactNanos;

    /**
     * Readback copy buffer, made on first use with positions in the first half and velocities from
     * byte maxParticles * 16.
     */
    private int readbackBuffer;
    private long readbackFence;
    private int readbackCount;
    private BlockPos readbackOrigin = BlockPos.ZERO;

    /**
     * Allocates every GPU buffer at maxParticles capacity and derives the kernel constants, so
     * none of this is redone per frame.
     */
    public FluidSimulation(Settings settings) {
        this.settings = settings;
        this.particlesPerAxis = settings.particlesPerAxis();
        this.particlesPerBucket = settings.particlesPerBucket();
        this.maxParticles = settings.maxParticles();
        this.spacing = settings.spacing();
        this.kernelRadius = spacing * 2.2f;
        this.substep = settings.substep();

        // Each particle holds a vec4, so 16 bytes per particle; for water that is 262144 * 16 = 4
        // MiB per buffer.
        long vec4Bytes = maxParticles * 16L;
        for (int i = 0; i < 2; i++) {
            positions[i] = createBuffer(vec4Bytes);
            velocities[i] = createBuffer(vec4Bytes);
            predicted[i] = createBuffer(vec4Bytes);
        }
        scratch = createBuffer(vec4Bytes);
        lambdas = createBuffer(maxParticles * 4L);
        densities = createBuffer(maxParticles * 4L);
        cellCounts = createBuffer(CELL_KEYS * 4L);
        cellStarts = createBuffer(CELL_KEYS * 4L);
        // 8192 bytes holds 2048 uints, one for each 1024-key block of the 2^21 cell keys.
        blockSums = createBuffer(8192L);
        keyRanks = createBuffer(maxParticles * 8L);
        counters = createBuffer(16 * 4L);
        params = createBuffer(PARAMS_BYTES);

        // Header of 16 bytes followed by 16 spot vec4s of 16 bytes each.
        this.quenchResult = createBuffer(16 + (long) MAX_QUENCH_SPOTS * 16);
        quench.setUint("uMaxSpots", MAX_QUENCH_SPOTS);

        // Standard SPH poly6 and spiky-gradient normalizations for radius h; for water h is 0.275,
        // so h^9 and h^6 are very small and both constants are large.
        float h = kernelRadius;
        poly6 = (float) (315.0 / (64.0 * Math.PI * Math.pow(h, 9)));
        spikyGrad = (float) (-45.0 / (Math.PI * Math.pow(h, 6)));

        // Rest density is the poly6 sum over a perfect lattice around one particle, itself
        // included, so a settled bucket reads about 1 after dividing by it. For water reach is
        // ceil(2.2) = 3, so a 7 by 7 by 7 block of offsets is summed and kernelPoly6 drops those
        // at h or beyond.
        float density = 0.0f;
        int reach = (int) Math.ceil(h / spacing);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    density += kernelPoly6((x * x + y * y + z * z) * spacing * spacing);
                }
            }
        }
        this.restDensity = density;

        // Sum of squared spiky-gradient magnitudes over the same lattice neighbours, scaled by the
        // rest density; the len check skips the particle itself, where the direction is undefined,
        // and anything outside the kernel.
        float sumGrad2 = 0.0f;
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    float len = (float) Math.sqrt(x * x + y * y + z * z) * spacing;
                    if (len > 1e-6f && len < h) {
                        float g = spikyGrad * (h - len) * (h - len) / restDensity;
                        sumGrad2 += g * g;
                    }
                }
            }
        }
        this.sumGrad2 = sumGrad2;
        // The surface-correction strength is divided by the gradient sum so the same 0.004 acts
        // alike at any lattice density.
        this.scorrK = SCORR_STRENGTH / sumGrad2;
        // dq is fixed at 0.2 kernel radii; storing 1 / W(dq) lets the params block carry a
        // multiplier instead of a divisor.
        float dq = 0.2f * h;
        this.invWdq = 1.0f / kernelPoly6(dq * dq);

        // Tables are built once here and uploaded as uniform arrays only to the lambda and delta
        // programs.
        float[] wallDensity = new float[WALL_TABLE_SIZE];
        float[] wallGrad = new float[WALL_TABLE_SIZE];
        buildWallTables(wallDensity, wallGrad);
        for (ShaderProgram program : new ShaderProgram[]{lambda, delta}) {
            program.setFloatArray("uWallDensity", wallDensity);
            program.setFloatArray("uWallGrad", wallGrad);
        }

        // Wall grip is set once as a uniform, unlike the other settings, which travel in the
        // params block.
        finalizeStep.setFloat("uWallGrip", settings.wallGrip());
    }

    // Kernel density and gradient sums over a solid half-space at each wall distance, averaged
    // over four tangential offsets.
    private void buildWallTables(float[] density, float[] grad) {
        final float h = kernelRadius;
        final int reach = (int) Math.ceil(h / spacing) + 1;
        final int offsets = 4;
        for (int i = 0; i < WALL_TABLE_SIZE; i++) {
            float d = h * i / (WALL_TABLE_SIZE - 1);
            double densitySum = 0.0;
            double gradSum = 0.0;
            for (int ox = 0; ox < offsets; ox++) {
                for (int oy = 0; oy < offsets; oy++) {
                    for (int x = -reach; x <= reach; x++) {
                        for (int y = -reach; y <= reach; y++) {
                            for (int k = 0; k <= reach; k++) {
                                float rx = (x + (float) ox / offsets) * spacing;
                                float ry = (y + (float) oy / offsets) * spacing;
                                float rz = d + (k + 0.5f) * spacing;
                                float r2 = rx * rx + ry * ry + rz * rz;
                                if (r2 >= h * h) {
                                    continue;
                                }
                                float len = (float) Math.sqrt(r2);
                                densitySum += kernelPoly6(r2);
                                gradSum += spikyGrad * (h - len) * (h - len) * rz / len;
                            }
                        }
                    }
                }
            }
            density[i] = (float) (densitySum / (offsets * offsets));
            grad[i] = (float) (gradSum / (offsets * offsets));
        }
    }

    /**
     * Poly6 kernel on squared distance, (h^2 - r^2)^3 times the normalization, and exactly zero at
     * or beyond h so callers can sum over a box of offsets without checking range.
     */
    private float kernelPoly6(float r2) {
        float h2 = kernelRadius * kernelRadius;
        if (r2 >= h2) {
            return 0.0f;
        }
        float d = h2 - r2;
        return poly6 * d * d * d;
    }

    // Dynamic storage so the buffer can be updated with glNamedBufferSubData; contents start zeroed.
    private static int createBuffer(long bytes) {
        int buffer = GL46C.glCreateBuffers();
        GL46C.glNamedBufferStorage(buffer, bytes, GL46C.GL_DYNAMIC_STORAGE_BIT);
        GL46C.glClearNamedBufferData(buffer, GL46C.GL_R32UI, GL46C.GL_RED_INTEGER, GL46C.GL_UNSIGNED_INT,
                (ByteBuffer) null);
        return buffer;
    }

    public int particleCount() {
        return particleCount;
    }

    public int particlesPerBucket() {
        return particlesPerBucket;
    }

    public BlockPos origin() {
        return volume.origin();
    }

    /**
     * Follows current, so the name changes after each substep or compaction and callers must fetch
     * it again each frame.
     */
    public int positionBuffer() {
        return positions[current];
    }

    public int densityBuffer() {
        return densities;
    }

    /**
     * Outcome of a pour: poured, outside the simulated volume, or the particle cap would be exceeded.
     */
    public enum PourResult {POURED, OUT_OF_RANGE, FULL}

    public WorldVoxelVolume volume() {
        return volume;
    }

    /**
     * The offset puts center at the middle of the 128 by 96 by 128 region that writeParams and
     * lift describe. Rebuilding changes the local frame, so particles that are already live keep
     * their local coordinates.
     */
    public void recenter(ClientLevel level, BlockPos center) {
        BlockPos newOrigin = center.offset(-64, -48, -64);
        volume.rebuild(level, newOrigin);
        volumeReady = true;
    }

    /**
     * Readies the simulation around {@code pos} and reports whether {@code pos} lies inside the volume.
     * When allowed, recenters if the volume was never built, or if nothing is simulated and
     * {@code pos} is outside it.
     */
    public boolean prepareAt(ClientLevel level, BlockPos pos, boolean mayRecenter) {
        // Recentering with live particles is avoided because it would shift them in the world; the
        // margin of 8 passed to contains gives room before an empty simulation follows pos.
        if (mayRecenter && (!volumeReady || (particleCount == 0 && !volume.contains(pos, 8)))) {
            recenter(level, pos);
        }
        return volumeReady && volume.contains(pos, 2);
    }

    public float maxSpeed() {
        return settings.maxSpeed();
    }

    /**
     * The cap is checked before anything changes, so a FULL result leaves the simulation
     * untouched. An empty simulation recenters on target, so the first pour is never OUT_OF_RANGE.
     */
    public PourResult pour(ClientLevel level, BlockPos target, FluidDensityField water) {
        if (particleCount + particlesPerBucket > maxParticles) {
            return PourResult.FULL;
        }
        boolean empty = !volumeReady || particleCount == 0;
        if (empty) {
            recenter(level, target);
        } else if (!volume.contains(target, 1)) {
            return PourResult.OUT_OF_RANGE;
        }
        // Index of the first new particle; spawnBlock appends at the old count, so the lift covers
        // only the new bucket.
        int first = particleCount;
        spawnBlock(target);
        if (!empty) {
            // Only a spawn into an existing simulation can overlap water already there.
            liftOutOfWater(first, water);
        }
        return PourResult.POURED;
    }

    private void liftOutOfWater(int first, FluidDensityField water) {
        lift(first, particlesPerBucket, water, false);
    }

    /**
     * Updates the voxel volume for a changed block and schedules an evicting lift pass if it changed.
     */
    public void blockChanged(ClientLevel level, BlockPos pos) {
        // Changes while nothing is simulated need no eviction; updateBlock reporting no change
        // also leaves the flag alone.
        if (volume.updateBlock(level, pos) && particleCount > 0) {
            evictPending = true;
        }
    }

    /**
     * Runs the spawn-lift pass over the particles from {@code first} to {@code first + count}.
     */
    private void lift(int first, int count, FluidDensityField water, boolean evict) {
        // Orders the preceding spawn uploads and earlier passes before the dispatch; the storage
        // barrier afterwards makes the moved positions visible to later passes.
        GL46C.glMemoryBarrier(GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 1, positions[current]);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 2, velocities[current]);
        water.bind(20);
        volume.bind(21);
        water.setGridUniforms(spawnLift);
        spawnLift.setVec3("uGridOrigin", water.origin());
        spawnLift.setIVec3("uVolumeSize", 128, 96, 128);
        spawnLift.setUint("uFirst", first);
        spawnLift.setUint("uCount", count);
        spawnLift.setInt("uEvict", evict ? 1 : 0);
        spawnLift.dispatch(count, WORKGROUP);
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT);
        // Units 20 and 21 are unbound afterwards so these textures stay off the units for later
        // draws.
        GL46C.glBindTextureUnit(20, 0);
        GL46C.glBindSampler(20, 0);
        GL46C.glBindTextureUnit(21, 0);
    }

    /**
     * Fills every block of the box from {@code min} to {@code max} with particles.
     */
    public PourResult fillBox(ClientLevel level, BlockPos min, BlockPos max) {
        // Inclusive box, so min equal to max is one block; e.g. 2 by 3 by 4 blocks is 24 buckets,
        // 12288 water particles, checked against the cap before any spawn.
        int blocks = (max.getX() - min.getX() + 1)
                * (max.getY() - min.getY() + 1)
                * (max.getZ() - min.getZ() + 1);
        if (particleCount + blocks * particlesPerBucket > maxParticles) {
            return PourResult.FULL;
        }
        if (!volumeReady || particleCount == 0) {
            // An empty simulation recenters on the integer midpoint of the box; the contains check
            // after this can still fail for a box wider than the region.
            recenter(level, new BlockPos(
                    (min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2, (min.getZ() + max.getZ()) / 2));
        }
        if (!volume.contains(min, 1) || !volume.contains(max, 1)) {
            return PourResult.OUT_OF_RANGE;
        }
        // Each block is uploaded separately; fillBox does not run a lift, unlike pour into a live
        // simulation.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            spawnBlock(pos);
        }
        return PourResult.POURED;
    }

    // Sets the box the fluid collides with.
    public void setCollider(Vec3 feet, float radius, float height) {
        // Only stored here; advance turns the change of feet between calls into colliderSpeed, and
        // writeParams sends feet, radius and height to the shaders.
        this.colliderFeet = feet;
        this.colliderRadius = radius;
        this.colliderHeight = height;
    }

    public void clearCollider() {
        // Dropping the previous position too keeps the next setCollider from producing a speed
        // across the gap.
        this.colliderFeet = null;
        this.lastColliderFeet = null;
    }

    /**
     * Collider feet in volume-local coordinates with the radius in w; a zero vector when no
     * collider is set.
     */
    public Vector4f colliderLocal() {
        if (colliderFeet == null) {
            return new Vector4f();
        }
        BlockPos origin = volume.origin();
        return new Vector4f((float) (colliderFeet.x - origin.getX()), (float) (colliderFeet.y - origin.getY()),
                (float) (colliderFeet.z - origin.getZ()), colliderRadius);
    }

    public float colliderHeight() {
        return colliderHeight;
    }

    /**
     * Region stats in one shader pass: {@code [mean, stat counter, counted particles, mean height]}.
     */
    public float[] motionStats(Vec3 boxMin, Vec3 boxMax) {
        // Runs the stats pass over all particles within the box, both corners converted to local
        // space and sent as query0 and query1. Counters 5 and 8 come back as fixed-point sums
        // scaled by 1000, so a counter of 25000 over count 10 gives a mean of 2.5. Each
        // readCounter waits for the GPU. A count of zero gives zero for both means instead of
        // dividing by zero.
        if (particleCount == 0) {
            return new float[]{0, 0, 0, 0};
        }
        BlockPos origin = volume.origin();
        bindAll();
        writeParams(boxMin.subtract(origin.getX(), origin.getY(), origin.getZ()), 0.0f,
                boxMax.subtract(origin.getX(), origin.getY(), origin.getZ()), 0.0f, 0);
        setCounter(5, 0);
        setCounter(6, 0);
        setCounter(7, 0);
        setCounter(8, 0);
        stats.dispatch(particleCount, WORKGROUP);
        int count = readCounter(7);
        float mean = count == 0 ? 0 : readCounter(5) / 1000.0f / count;
        float height = count == 0 ? 0 : readCounter(8) / 1000.0f / count;
        return new float[]{mean, readCounter(6), count, height};
    }

    public float[] motionStats() {
        // Boxes of plus and minus a million blocks cover any position in the region, so this
        // counts all particles.
        return motionStats(new Vec3(-1e6, -1e6, -1e6), new Vec3(1e6, 1e6, 1e6));
    }

    public void setLoop(WaterLoop loop) {
        this.loop = loop;
    }

    private void spawnBlock(BlockPos target) {
        // One full bucket with zero velocity at target.
        spawnFills(List.of(new LatticeFill(target.asLong(), 0, particlesPerBucket, 0f, 0f, 0f)));
    }

    /**
     * Lattice indices first..first+count of one block's bucket, all given the same starting
     * velocity.
     */
    public record LatticeFill(long block, int first, int count, float vx, float vy, float vz) {
    }

    /**
     * Uploads many lattice fills in one write. Ranges are clamped to a bucket; stops at the first fill
     * that would exceed the particle cap and returns the number of fills spawned.
     */
    public int spawnFills(List<LatticeFill> fills) {
        // First pass decides how many fills fit, clamping each range to the bucket; e.g. first 500
        // and count 100 on a 512 bucket keeps 12. The second pass covers only these done fills, so
        // the upload size matches total exactly.
        int total = 0;
        int done = 0;
        for (LatticeFill fill : fills) {
            int count = Math.clamp(fill.count(), 0, particlesPerBucket - Math.clamp(fill.first(), 0, particlesPerBucket));
            if (particleCount + total + count > maxParticles) {
                break;
            }
            total += count;
            done++;
        }
        // Returning before the upload also leaves densitiesCurrent and dryTimer untouched when
        // nothing was added.
        if (total == 0) {
            return done;
        }
        BlockPos origin = volume.origin();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Jitter of 5% of a spacing, centered on zero, breaks up the perfect lattice.
        float jitter = spacing * 0.05f;
        int axis = particlesPerAxis;
        FloatBuffer data = MemoryUtil.memAllocFloat(total * 4);
        FloatBuffer velocityData = MemoryUtil.memAllocFloat(total * 4);
        try {
            for (int f = 0; f < done; f++) {
                LatticeFill fill = fills.get(f);
                int first = Math.clamp(fill.first(), 0, particlesPerBucket);
                int end = first + Math.clamp(fill.count(), 0, particlesPerBucket - first);
                float baseX = BlockPos.getX(fill.block()) - origin.getX();
                float baseY = BlockPos.getY(fill.block()) - origin.getY();
                float baseZ = BlockPos.getZ(fill.block()) - origin.getZ();
                // Index order is x fastest, then z, then y; with 8 per axis, i = 75 gives x 3, z
                // 1, y 1, so the particle sits at 3.5 * 0.125 = 0.4375 past the block corner in x
                // and z. The w component of 1 marks a live particle.
                for (int i = first; i < end; i++) {
                    int x = i % axis;
                    int z = (i / axis) % axis;
                    int y = i / (axis * axis);
                    data.put(baseX + (x + 0.5f) * spacing + (random.nextFloat() - 0.5f) * jitter);
                    data.put(baseY + (y + 0.5f) * spacing + (random.nextFloat() - 0.5f) * jitter);
                    data.put(baseZ + (z + 0.5f) * spacing + (random.nextFloat() - 0.5f) * jitter);
                    data.put(1.0f);
                    velocityData.put(fill.vx()).put(fill.vy()).put(fill.vz()).put(0.0f);
                }
            }
            data.flip();
            velocityData.flip();
            // Appends after the live range in the current half; a sort or compaction never runs
            // during this, so both halves stay consistent.
            long offset = particleCount * 16L;
            GL46C.glNamedBufferSubData(positions[current], offset, data);
            GL46C.glNamedBufferSubData(velocities[current], offset, velocityData);
        } finally {
            MemoryUtil.memFree(data);
            MemoryUtil.memFree(velocityData);
        }
        particleCount += total;
        // New entries reuse densities slots that still hold values from other particles, so
        // evaporation must wait for a substep.
        densitiesCurrent = false;
        // Poured blocks and woken partial layers read as thin until they settle, so evaporation
        // waits a whole interval from here rather than judging them in their first frames.
        dryTimer = 0.0f;
        return done;
    }

    /**
     * Live particles per block inside the box, keyed by {@link BlockPos#asLong()}; reads back
     * synchronously.
     */
    public Long2IntOpenHashMap countPerBlock(BlockPos min, BlockPos max) {
        // Reads the whole live position range back synchronously, which waits for the GPU, then
        // bins it on the CPU.
        Long2IntOpenHashMap counts = new Long2IntOpenHashMap();
        int count = particleCount;
        if (count == 0) {
            return counts;
        }
        float[] positionData = new float[count * 4];
        GL46C.glMemoryBarrier(GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
        GL46C.glGetNamedBufferSubData(positions[current], 0L, positionData);
        BlockPos origin = volume.origin();
        for (int i = 0; i < count; i++) {
            // Entries with w of zero are skipped; uploads always write w as 1.
            if (positionData[i * 4 + 3] == 0.0f) {
                continue;
            }
            // Floor of the local coordinate plus the origin gives the block, e.g. local x 3.7 with
            // origin x 100 is block 103 and local -0.2 is block 99.
            int x = origin.getX() + (int) Math.floor(positionData[i * 4]);
            int y = origin.getY() + (int) Math.floor(positionData[i * 4 + 1]);
            int z = origin.getZ() + (int) Math.floor(positionData[i * 4 + 2]);
            if (x >= min.getX() && y >= min.getY() && z >= min.getZ()
                    && x <= max.getX() && y <= max.getY() && z <= max.getZ()) {
                counts.addTo(BlockPos.asLong(x, y, z), 1);
            }
        }
        return counts;
    }

    public record Particles(BlockPos origin, float[] positions, float[] velocities, int count) {
    }

    public boolean isReady() {
        return volumeReady;
    }

    /**
     * Synchronous snapshot of the live range; both arrays are sized to the count, so an empty
     * simulation gives empty arrays.
     */
    public Particles readParticles() {
        int count = particleCount;
        float[] positionData = new float[count * 4];
        float[] velocityData = new float[count * 4];
        if (count > 0) {
            GL46C.glMemoryBarrier(GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
            GL46C.glGetNamedBufferSubData(positions[current], 0L, positionData);
            GL46C.glGetNamedBufferSubData(velocities[current], 0L, velocityData);
        }
        return new Particles(volume.origin(), positionData, velocityData, count);
    }

    /**
     * Starts at most one readback at a time; the copies and fence are queued on the GPU, so this
     * call does not wait.
     */
    public boolean startReadback() {
        if (readbackFence != 0L || particleCount == 0) {
            return false;
        }
        if (readbackBuffer == 0) {
            readbackBuffer = createBuffer(maxParticles * 32L);
        }
        // Only the live part is copied, but velocities always start at maxParticles * 16 so their
        // place does not depend on the count.
        long bytes = particleCount * 16L;
        GL46C.glMemoryBarrier(GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
        GL46C.glCopyNamedBufferSubData(positions[current], readbackBuffer, 0L, 0L, bytes);
        GL46C.glCopyNamedBufferSubData(velocities[current], readbackBuffer, 0L, maxParticles * 16L, bytes);
        readbackFence = GL46C.glFenceSync(GL46C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        // Count and origin are captured now, because particles may be added, removed or recentered
        // before pollReadback sees the fence.
        readbackCount = particleCount;
        readbackOrigin = volume.origin();
        return true;
    }

    /**
     * Returns null until the copies finish, polling with a zero timeout so the caller never
     * blocks. Once signaled, deletes the fence through cancelReadback so a new readback can start,
     * then reads the copy as it was when startReadback ran.
     */
    public Particles pollReadback() {
        if (readbackFence == 0L) {
            return null;
        }
        int status = GL46C.glClientWaitSync(readbackFence, 0, 0L);
        if (status != GL46C.GL_ALREADY_SIGNALED && status != GL46C.GL_CONDITION_SATISFIED) {
            return null;
        }
        cancelReadback();
        float[] positionData = new float[readbackCount * 4];
        float[] velocityData = new float[readbackCount * 4];
        GL46C.glGetNamedBufferSubData(readbackBuffer, 0L, positionData);
        GL46C.glGetNamedBufferSubData(readbackBuffer, maxParticles * 16L, velocityData);
        return new Particles(readbackOrigin, positionData, velocityData, readbackCount);
    }

    public void cancelReadback() {
        if (readbackFence != 0L) {
            GL46C.glDeleteSync(readbackFence);
            readbackFence = 0L;
        }
    }

    /**
     * Overwrites the live range starting at index 0 with caller data, capped at maxParticles.
     * Arrays.copyOf pads short arrays with zeros, so missing particles arrive with w of zero.
     * Pending readback and compaction are dropped because they refer to the old particles.
     */
    public void replaceParticles(float[] positionData, float[] velocityData, int count) {
        cancelReadback();
        this.particleCount = Math.min(count, maxParticles);
        this.densitiesCurrent = false;
        this.compactPending = false;
        if (particleCount > 0) {
            GL46C.glNamedBufferSubData(positions[current], 0L, Arrays.copyOf(positionData, particleCount * 4));
            GL46C.glNamedBufferSubData(velocities[current], 0L, Arrays.copyOf(velocityData, particleCount * 4));
        }
    }

    /**
     * Schedules an evicting lift pass over all particles on the next advance.
     */
    public void evictSoon() {
        // Clears the flag when empty, so a later spawn does not trigger a stale evict.
        evictPending = particleCount > 0;
    }

    /**
     * Only the count is reset; buffer contents stay, and later spawns overwrite them from index 0.
     */
    public void clear() {
        cancelReadback();
        cancelEscape();
        particleCount = 0;
        timeAccumulator = 0.0f;
        this.loop = null;
    }

    /**
     * Polls the voxel volume for world changes while particles are live and turns a change into an
     * evicting lift on the next advance.
     */
    public void tick(ClientLevel level) {
        if (volumeReady && particleCount > 0 && volume.refresh(level)) {
            evictPending = true;
        }
    }

    /**
     * Call order matters: a pending eviction runs first, then collider speed is measured, then
     * time is accumulated. Even with no particles lastColliderFeet is updated, so the first real
     * frame does not see a jump.
     */
    public void advance(float frameSeconds, FluidDensityField water) {
        if (evictPending && particleCount > 0) {
            evictPending = false;
            lift(0, particleCount, water, true);
        }
        // E.g. feet moving 0.1 blocks over a 0.02 s frame gives 5 blocks per second.
        if (colliderFeet != null && lastColliderFeet != null && frameSeconds > 0.0f) {
            colliderSpeed = (float) (colliderFeet.distanceTo(lastColliderFeet) / frameSeconds);
        } else {
            colliderSpeed = 0.0f;
        }
        lastColliderFeet = colliderFeet;
        if (particleCount == 0) {
            return;
        }
        // Caps at maxSubstepsPerFrame substeps; for water 3 * 1/120 = 0.025 s, so a 0.05 s frame
        // runs three substeps and the other 0.025 s is dropped rather than carried over.
        timeAccumulator = Math.min(timeAccumulator + frameSeconds,
                substep * settings.maxSubstepsPerFrame());
        // Frames shorter than one substep only accumulate; params are not rewritten and no pass
        // runs.
        if (timeAccumulator < substep) {
            return;
        }

        bindAll();
        writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);

        // Periodic evaporation for fluids that dry. It waits for densities that belong to the particles
        // it tests, so a particle just spawned or moved by a compaction is not dried by another's.
        dryTimer += frameSeconds;
        // Evaporation may compact, which flips current and lowers the count, so params and
        // bindings are written again before the substeps use them.
        if (settings.dries() && dryTimer >= DRY_INTERVAL && densitiesCurrent) {
            dryTimer = 0.0f;
            evaporate();
            writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
            bindAll();
        }

        while (timeAccumulator >= substep) {
            timeAccumulator -= substep;
            substep();
        }
    }

    /**
     * Clears the dry counter, dispatches the pass with a new seed and a 2.5% chance, and compacts
     * only when the counter read back is non-zero; the read waits for the GPU.
     */
    private void evaporate() {
        setCounter(DRY_COUNTER, 0);
        dry.setUint("uSeed", ++seed);
        dry.setFloat("uChance", DRY_CHANCE);
        dry.dispatch(particleCount, WORKGROUP);
        if (readCounter(DRY_COUNTER) > 0) {
            compactParticles();
        }
    }

    /**
     * One fixed-length step: predict, sort into cells, run the solver iterations, finish, then
     * optionally recycle. Binding points come from the last bindAll; only the particle buffers are
     * rebound here.
     */
    private void substep() {
        int n = particleCount;
        predict.dispatch(n, WORKGROUP);

        // Cell counts must start at zero every substep; the scan dispatch size, CELL_KEYS / 4
        // invocations in groups of 256, works out to 2048 groups, one per 1024-key block.
        GL46C.glClearNamedBufferData(cellCounts, GL46C.GL_R32UI, GL46C.GL_RED_INTEGER,
                GL46C.GL_UNSIGNED_INT, (ByteBuffer) null);
        sortCount.dispatch(n, WORKGROUP);
        scanBlocks.dispatch(CELL_KEYS / 4, WORKGROUP);
        scanSums.dispatch(256, WORKGROUP);

        // The sorted copy is written into the other half through bindings 9, 10 and 15; after the
        // flip, slots 1 to 3 are rebound so the solver reads the sorted data.
        int next = 1 - current;
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 9, positions[next]);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 10, velocities[next]);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 15, predicted[next]);
        sortReorder.dispatch(n, WORKGROUP);
        current = next;
        bindParticleBuffers();

        // Each solver iteration runs lambda, delta and apply in that order; the iteration count is
        // read from SimTuning on every substep.
        for (int i = 0; i < SimTuning.iterations; i++) {
            lambda.dispatch(n, WORKGROUP);
            delta.dispatch(n, WORKGROUP);
            apply.dispatch(n, WORKGROUP);
        }
        finalizeStep.dispatch(n, WORKGROUP);
        viscosity.dispatch(n, WORKGROUP);
        // After this substep the densities buffer lines up with the particle order again, so
        // evaporation may use it.
        densitiesCurrent = true;

        // Only the seed is patched into the params block, avoiding a full rewrite; the recycle
        // counter is cleared before each pass.
        if (loop != null) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GL46C.glNamedBufferSubData(params, SEED_OFFSET, stack.ints(++seed));
            }
            setCounter(RECYCLE_COUNTER, 0);
            recycle.dispatch(n, WORKGROUP);
        }
    }

    /**
     * Returns the hit distance along the ray, or Float.MAX_VALUE on a miss or when empty. The eye
     * goes into query0 with the pick radius in w, and the direction and max distance go into
     * query1. Counter 0 starts at the raw bits of Float.MAX_VALUE and is read back as a float, so
     * an untouched counter reads as a miss; the read waits for the GPU.
     */
    public float rayDistance(Vec3 eye, Vec3 direction, double maxDistance) {
        if (particleCount == 0) {
            return Float.MAX_VALUE;
        }
        BlockPos origin = volume.origin();
        bindAll();
        writeParams(eye.subtract(origin.getX(), origin.getY(), origin.getZ()), PICKUP_RAY_RADIUS,
                direction, (float) maxDistance, 0);
        setCounter(0, Float.floatToRawIntBits(Float.MAX_VALUE));
        queryRay.dispatch(particleCount, WORKGROUP);
        return Float.intBitsToFloat(readCounter(0));
    }

    public boolean tryPickup(Vec3 eye, Vec3 direction, double maxDistance) {
        float hit = rayDistance(eye, direction, maxDistance);
        if (hit == Float.MAX_VALUE) {
            return false;
        }
        BlockPos origin = volume.origin();
        Vec3 localEye = eye.subtract(origin.getX(), origin.getY(), origin.getZ());
        // Grab center sits 0.2 blocks past the hit point along the ray.
        Vec3 center = localEye.add(direction.scale(hit + 0.2));
        // Radii grow until the count reaches a full bucket; the largest radius also accepts half a
        // bucket, e.g. 256 of 512 for water. A remove pass and a compaction follow only on
        // success, so a failed pickup changes nothing.
        for (float radius : PICKUP_RADII) {
            writeParams(center, radius, direction, 0.0f, particlesPerBucket);
            setCounter(1, 0);
            queryCount.dispatch(particleCount, WORKGROUP);
            int found = readCounter(1);
            boolean lastRadius = radius == PICKUP_RADII[PICKUP_RADII.length - 1];
            if (found >= particlesPerBucket || (lastRadius && found >= particlesPerBucket / 2)) {
                setCounter(2, 0);
                queryRemove.dispatch(particleCount, WORKGROUP);
                compactParticles();
                return true;
            }
        }
        return false;
    }

    /**
     * Counts particles inside up to {@link #MAX_ENTITY_PROBES} boxes, read back asynchronously behind
     * a fence.
     */
    private final class BoxCounter {
        /**
         * Per-box result area of 16 bytes, four uints per box slot, cleared before each pass.
         */
        private final int buffer = FluidSimulation.createBuffer(MAX_ENTITY_PROBES * 16L);
        /**
         * Non-zero while a pass is in flight; start refuses a second pass until poll deletes it.
         */
        private long fence;

        /**
         * boxes holds six world-space floats per box, min xyz then max xyz, converted here to
         * local coordinates. Count is capped at MAX_ENTITY_PROBES, so further boxes are ignored.
         * Returns false, without dispatching, when busy, when there are no particles or when there
         * are no boxes.
         */
        boolean start(float[] boxes, int count) {
            FluidSimulation sim = FluidSimulation.this;
            if (fence != 0L || sim.particleCount == 0 || count == 0) {
                return false;
            }
            count = Math.min(count, MAX_ENTITY_PROBES);
            BlockPos origin = sim.volume.origin();
            float[] min = new float[count * 3];
            float[] max = new float[count * 3];
            for (int k = 0; k < count; k++) {
                for (int axis = 0; axis < 3; axis++) {
                    int offset = axis == 0 ? origin.getX() : axis == 1 ? origin.getY() : origin.getZ();
                    min[k * 3 + axis] = boxes[k * 6 + axis] - offset;
                    max[k * 3 + axis] = boxes[k * 6 + 3 + axis] - offset;
                }
            }
            GL46C.glClearNamedBufferData(buffer, GL46C.GL_R32UI, GL46C.GL_RED_INTEGER, GL46C.GL_UNSIGNED_INT,
                    (ByteBuffer) null);
            sim.bindAll();
            sim.writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
            GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 19, buffer);
            sim.entityProbe.setVec3Array("uBoxMin", min);
            sim.entityProbe.setVec3Array("uBoxMax", max);
            sim.entityProbe.setInt("uBoxCount", count);
            sim.entityProbe.dispatch(sim.particleCount, WORKGROUP);
            // Barrier and fence come after the dispatch so that poll's read, once the fence has
            // signaled, sees the pass's writes.
            GL46C.glMemoryBarrier(GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
            fence = GL46C.glFenceSync(GL46C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            return true;
        }

        /**
         * Returns false until the pass finishes; then copies up to all 128 result ints, four per
         * box slot, into out and frees the fence for the next start.
         */
        boolean poll(int[] out) {
            if (fence == 0L) {
                return false;
            }
            int status = GL46C.glClientWaitSync(fence, 0, 0L);
            if (status != GL46C.GL_ALREADY_SIGNALED && status != GL46C.GL_CONDITION_SATISFIED) {
                return false;
            }
            GL46C.glDeleteSync(fence);
            fence = 0L;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer results = stack.mallocInt(MAX_ENTITY_PROBES * 4);
                GL46C.glGetNamedBufferSubData(buffer, 0L, results);
                results.get(out, 0, Math.min(out.length, MAX_ENTITY_PROBES * 4));
            }
            return true;
        }

        void close() {
            GL46C.glDeleteBuffers(buffer);
            if (fence != 0L) {
                GL46C.glDeleteSync(fence);
            }
        }
    }

    public boolean probeEntities(float[] boxes, int count) {
        return entityProbes.start(boxes, count);
    }

    public boolean pollEntityProbes(int[] out) {
        return entityProbes.poll(out);
    }

    public boolean probeSources(float[] boxes, int count) {
        return sourceProbes.start(boxes, count);
    }

    public boolean pollSourceProbes(int[] out) {
        return sourceProbes.poll(out);
    }

    /** Emits a jittered layer of particles with the given velocity; returns how many were added. */
    public int emitLayer(Vector3f corner, Vector3f u, Vector3f v, Vector3f velocity) {
        // Grid counts round the edge lengths to whole spacings, e.g. a 1-block u and a 0.5-block v
        // at water spacing give 8 by 4 = 32 particles placed at cell centers. corner is written
        // unchanged, so it is taken as volume-local, unlike spawnFills, which subtracts the
        // origin.
        int nu = Math.round(u.length() / spacing);
        int nv = Math.round(v.length() / spacing);
        int count = nu * nv;
        // All or nothing: a layer that would pass the cap adds no particles, and an edge shorter
        // than half a spacing rounds to zero.
        if (count == 0 || particleCount + count > maxParticles) {
            return 0;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float jitter = spacing * 0.05f;
        FloatBuffer positionData = MemoryUtil.memAllocFloat(count * 4);
        FloatBuffer velocityData = MemoryUtil.memAllocFloat(count * 4);
        try {
            for (int j = 0; j < nv; j++) {
                for (int i = 0; i < nu; i++) {
                    float a = (i + 0.5f) / nu;
                    float b = (j + 0.5f) / nv;
                    positionData.put(corner.x + u.x * a + v.x * b + (random.nextFloat() - 0.5f) * jitter);
                    positionData.put(corner.y + u.y * a + v.y * b + (random.nextFloat() - 0.5f) * jitter);
                    positionData.put(corner.z + u.z * a + v.z * b + (random.nextFloat() - 0.5f) * jitter);
                    positionData.put(1.0f);
                    velocityData.put(velocity.x).put(velocity.y).put(velocity.z).put(0.0f);
                }
            }
            positionData.flip();
            velocityData.flip();
            long offset = particleCount * 16L;
            GL46C.glNamedBufferSubData(positions[current], offset, positionData);
            GL46C.glNamedBufferSubData(velocities[current], offset, velocityData);
        } finally {
            MemoryUtil.memFree(positionData);
            MemoryUtil.memFree(velocityData);
        }
        particleCount += count;
        // Unlike spawnFills, the evaporation timer is not reset here.
        densitiesCurrent = false;
        return count;
    }

    public float spacing() {
        return spacing;
    }

    /**
     * Applies an impulse of the given strength to particles within {@code radius} of {@code center}.
     */
    public void applyImpulse(Vec3 center, float radius, float strength) {
        // Center is converted from world to local coordinates; radius and strength go to the
        // shader unchanged.
        if (particleCount == 0) {
            return;
        }
        BlockPos origin = volume.origin();
        bindAll();
        writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
        impulse.setVec3("uCenter", (float) (center.x - origin.getX()),
                (float) (center.y - origin.getY()), (float) (center.z - origin.getZ()));
        impulse.setFloat("uRadius", radius);
        impulse.setFloat("uStrength", strength);
        impulse.dispatch(particleCount, WORKGROUP);
    }

    /**
     * Writes survivors into the other half through bindings 9 and 10, reads the new count from
     * counter 3 and flips current. The read waits for the GPU. Callers must bind and write params
     * first, and rebind afterwards before other passes, because slots 1 to 3 still point at the
     * old half.
     */
    private void compactParticles() {
        int next = 1 - current;
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 9, positions[next]);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 10, velocities[next]);
        setCounter(3, 0);
        compact.dispatch(particleCount, WORKGROUP);
        particleCount = readCounter(3);
        current = next;
        densitiesCurrent = false;
    }

    // Binds the params block, the particle buffers, the solver's helper buffers and the voxel volume.
    private void bindAll() {
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 0, params);
        bindParticleBuffers();
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 4, scratch);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 5, lambdas);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 6, cellCounts);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 7, cellStarts);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 8, counters);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 13, blockSums);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 14, keyRanks);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 17, densities);
        volume.bind(16);
    }

    private void bindParticleBuffers() {
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 1, positions[current]);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 2, velocities[current]);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 3, predicted[current]);
    }

    /**
     * Rebuilds the whole 256-byte block from current state on each call; calloc zeroes it, so
     * collider fields read zero with no collider and loop fields, the recycle count included, read
     * zero with no loop. Query fields carry per-pass arguments and are zero for plain simulation.
     */
    private void writeParams(Vec3 query0, float query0W, Vec3 query1, float query1W, int queryLimit) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer buffer = stack.calloc(PARAMS_BYTES);
            // The count is baked in here, so any change to particleCount needs a new writeParams
            // before the next dispatch.
            buffer.putInt(0, particleCount);
            buffer.putFloat(4, substep);
            buffer.putFloat(8, kernelRadius);
            buffer.putFloat(12, restDensity);
            buffer.putFloat(16, 1.0f / restDensity);
            buffer.putFloat(20, SimTuning.relaxation * sumGrad2);
            buffer.putFloat(24, scorrK);
            buffer.putFloat(28, invWdq);
            buffer.putFloat(32, poly6);
            buffer.putFloat(36, spikyGrad);
            buffer.putFloat(40, settings.collisionRadius());
            buffer.putFloat(44, settings.viscosity() < 0.0f ? SimTuning.viscosity : settings.viscosity());
            buffer.putFloat(48, 0.0f);
            buffer.putFloat(52, GRAVITY);
            buffer.putFloat(56, 0.0f);
            buffer.putFloat(60, settings.maxSpeed());
            buffer.putInt(64, 128);
            buffer.putInt(68, 96);
            buffer.putInt(72, 128);
            buffer.putFloat(80, (float) query0.x);
            buffer.putFloat(84, (float) query0.y);
            buffer.putFloat(88, (float) query0.z);
            buffer.putFloat(92, query0W);
            buffer.putFloat(96, (float) query1.x);
            buffer.putFloat(100, (float) query1.y);
            buffer.putFloat(104, (float) query1.z);
            buffer.putFloat(108, query1W);
            buffer.putInt(112, queryLimit);
            buffer.putInt(116, SimTuning.walls ? 1 : 0);
            buffer.putFloat(120, SimTuning.surfaceTension);
            buffer.putFloat(124, settings.friction());
            buffer.putFloat(128, SimTuning.cohesion);
            buffer.putFloat(132, SimTuning.sleepSpeed);
            buffer.putFloat(136, SimTuning.sleepDamping);
            // Collider push per solver iteration: twice its clamped travel over a substep, with a small floor.
            buffer.putFloat(140, (Math.min(colliderSpeed, settings.maxSpeed()) * substep + 0.01f)
                    * 2.0f / SimTuning.iterations);
            buffer.putFloat(DRAG_OFFSET, settings.drag());
            BlockPos origin = volume.origin();
            if (colliderFeet != null) {
                putVec(buffer, 144, colliderFeet.subtract(origin.getX(), origin.getY(), origin.getZ()),
                        colliderRadius);
                buffer.putFloat(160, colliderHeight);
            }
            if (loop != null) {
                buffer.putInt(164, RECYCLE_PER_SUBSTEP);
                buffer.putInt(SEED_OFFSET, seed);
                putVec(buffer, 176, loop.drainMin().subtract(origin.getX(), origin.getY(), origin.getZ()), 0.0f);
                putVec(buffer, 192, loop.drainMax().subtract(origin.getX(), origin.getY(), origin.getZ()), 0.0f);
                putVec(buffer, 208, loop.emitMin().subtract(origin.getX(), origin.getY(), origin.getZ()), 0.0f);
                putVec(buffer, 224, loop.emitMax().subtract(origin.getX(), origin.getY(), origin.getZ()), 0.0f);
                putVec(buffer, 240, loop.emitVelocity(), 0.0f);
            }
            GL46C.glNamedBufferSubData(params, 0L, buffer);
        }
    }

    private static void putVec(ByteBuffer buffer, int offset, Vec3 v, float w) {
        buffer.putFloat(offset, (float) v.x);
        buffer.putFloat(offset + 4, (float) v.y);
        buffer.putFloat(offset + 8, (float) v.z);
        buffer.putFloat(offset + 12, w);
    }

    /**
     * Writes one slot with a sub-data update; it is ordered on the GPU before later dispatches
     * without a CPU wait.
     */
    private void setCounter(int index, int value) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL46C.glNamedBufferSubData(counters, 4L * index, stack.ints(value));
        }
    }

    /**
     * Synchronous: fetching the value waits for every queued pass that writes counters.
     */
    private int readCounter(int index) {
        GL46C.glMemoryBarrier(GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer out = stack.mallocInt(1);
            GL46C.glGetNamedBufferSubData(counters, 4L * index, out);
            return out.get(0);
        }
    }

    /** Starts an asynchronous quench pass against the other fluid's density fields; reap with {@link #pollQuench}. */
    public void quench(FluidDensityField near, FluidDensityField far, BlockPos otherOrigin) {
        if (particleCount == 0 || quenchFence != 0L) {
            return;
        }
        BlockPos origin = volume.origin();
        Vector3f offset = new Vector3f(otherOrigin.getX() - origin.getX(),
                otherOrigin.getY() - origin.getY(), otherOrigin.getZ() - origin.getZ());
        GL46C.glClearNamedBufferData(quenchResult, GL46C.GL_R32UI, GL46C.GL_RED_INTEGER, GL46C.GL_UNSIGNED_INT,
                (ByteBuffer) null);
        bindAll();
        writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
        near.bind(20);
        far.bind(23);
        quench.setVec3("uNearOrigin", new Vector3f(near.origin()).add(offset));
        // Extent of each field in blocks, cell count times cell size per axis.
        quench.setVec3("uNearSize", near.dimX() * near.cell(), near.dimY() * near.cell(), near.dimZ() * near.cell());
        quench.setVec3("uFarOrigin", new Vector3f(far.origin()).add(offset));
        quench.setVec3("uFarSize", far.dimX() * far.cell(), far.dimY() * far.cell(), far.dimZ() * far.cell());
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 22, quenchResult);
        quench.dispatch(particleCount, WORKGROUP);
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT | GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
        // Field textures are unbound right after the dispatch so the other fluid's fields stay off
        // units 20 and 23.
        for (int unit : new int[]{20, 23}) {
            GL46C.glBindTextureUnit(unit, 0);
            GL46C.glBindSampler(unit, 0);
        }
        quenchFence = GL46C.glFenceSync(GL46C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        quenchOrigin = origin;
    }

    /**
     * Reaps a completed quench pass; returns the removed count and fills {@code spots} with world
     * positions. Runs a pending compaction at most every {@link #QUENCH_COMPACT_INTERVAL} seconds.
     */
    public int pollQuench(float[] spots) {
        // Runs its throttle check on every call, even with no pass in flight, so a drain can
        // schedule a compaction that pollQuench carries out.
        int removed = 0;
        if (quenchFence != 0L) {
            int status = GL46C.glClientWaitSync(quenchFence, 0, 0L);
            if (status == GL46C.GL_ALREADY_SIGNALED || status == GL46C.GL_CONDITION_SATISFIED) {
                GL46C.glDeleteSync(quenchFence);
                quenchFence = 0L;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    IntBuffer header = stack.mallocInt(1);
                    GL46C.glGetNamedBufferSubData(quenchResult, 0L, header);
                    removed = header.get(0);
                    // The header can count more removals than there are spot slots. Only
                    // min(removed, 16, spots.length / 3) positions are written, converted back to
                    // world space from the origin the pass ran at.
                    int spotCount = Math.min(Math.min(removed, MAX_QUENCH_SPOTS), spots.length / 3);
                    if (spotCount > 0) {
                        FloatBuffer data = stack.mallocFloat(spotCount * 4);
                        GL46C.glGetNamedBufferSubData(quenchResult, 16L, data);
                        BlockPos origin = quenchOrigin;
                        for (int k = 0; k < spotCount; k++) {
                            spots[k * 3] = data.get(k * 4) + origin.getX();
                            spots[k * 3 + 1] = data.get(k * 4 + 1) + origin.getY();
                            spots[k * 3 + 2] = data.get(k * 4 + 2) + origin.getZ();
                        }
                    }
                }
                // Removals are compacted later; until then they stay in the live range.
                compactPending |= removed > 0;
            }
        }
        long now = System.nanoTime();
        // Throttled to one compaction per 0.25 s, e.g. calls 0.1 s apart compact at most on every
        // third.
        if (compactPending && (now - lastCompactNanos) / 1e9f >= QUENCH_COMPACT_INTERVAL) {
            compactPending = false;
            lastCompactNanos = now;
            bindAll();
            writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
            compactParticles();
        }
        return removed;
    }

    /** Starts an asynchronous pass collecting escaping particles; reap with {@link #pollEscape}. */
    public void startEscape() {
        // At most one pass is in flight; only the 16-byte header is cleared, since the count in it
        // says how many records are valid.
        if (particleCount == 0 || escapeFence != 0L) {
            return;
        }
        GL46C.glClearNamedBufferSubData(escapeResult, GL46C.GL_R32UI, 0L, 16L,
                GL46C.GL_RED_INTEGER, GL46C.GL_UNSIGNED_INT, (ByteBuffer) null);
        bindAll();
        writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
        escape.setUint("uMaxEscaped", MAX_ESCAPED);
        escape.setFloat("uBand", ESCAPE_BAND);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 22, escapeResult);
        escape.dispatch(particleCount, WORKGROUP);
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT | GL46C.GL_BUFFER_UPDATE_BARRIER_BIT);
        escapeFence = GL46C.glFenceSync(GL46C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        escapeOrigin = volume.origin();
    }

    /**
     * Returns null until the pass completes. Each record is eight floats, position vec4 then
     * velocity vec4, split here into two arrays and paired with the origin from when the pass ran.
     * When any particles escaped, compaction runs at once and resets the quench throttle clock.
     */
    public Particles pollEscape() {
        if (escapeFence == 0L) {
            return null;
        }
        int status = GL46C.glClientWaitSync(escapeFence, 0, 0L);
        if (status != GL46C.GL_ALREADY_SIGNALED && status != GL46C.GL_CONDITION_SATISFIED) {
            return null;
        }
        GL46C.glDeleteSync(escapeFence);
        escapeFence = 0L;
        int[] header = new int[1];
        GL46C.glGetNamedBufferSubData(escapeResult, 0L, header);
        // The header may count beyond the records that fit, so only MAX_ESCAPED are read.
        int count = Math.min(header[0], MAX_ESCAPED);
        float[] data = new float[count * 8];
        if (count > 0) {
            GL46C.glGetNamedBufferSubData(escapeResult, 16L, data);
            bindAll(); // compaction retires the escapees this frame
            writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
            compactParticles();
            lastCompactNanos = System.nanoTime();
        }
        float[] positionData = new float[count * 4];
        float[] velocityData = new float[count * 4];
        for (int k = 0; k < count; k++) {
            System.arraycopy(data, k * 8, positionData, k * 4, 4);
            System.arraycopy(data, k * 8 + 4, velocityData, k * 4, 4);
        }
        return new Particles(escapeOrigin, positionData, velocityData, count);
    }

    private void cancelEscape() {
        if (escapeFence != 0L) {
            GL46C.glDeleteSync(escapeFence);
            escapeFence = 0L;
        }
    }

    /**
     * Runs the drain pass for up to {@link #MAX_ENTITY_PROBES} faces given by world-space centers and
     * normals; drained particles are compacted later.
     */
    public void drain(float[] centers, float[] normals, int count, int limit, float mouth, float reach, float pull) {
        if (particleCount == 0 || count == 0) {
            return;
        }
        count = Math.min(count, MAX_ENTITY_PROBES);
        BlockPos origin = volume.origin();
        float[] local = new float[count * 3];
        for (int k = 0; k < count; k++) {
            local[k * 3] = centers[k * 3] - origin.getX();
            local[k * 3 + 1] = centers[k * 3 + 1] - origin.getY();
            local[k * 3 + 2] = centers[k * 3 + 2] - origin.getZ();
        }
        bindAll();
        writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
        // A compaction that is due runs before the drain pass, so the pass works on compacted
        // data. bindAll and writeParams follow because compaction flips current and lowers the
        // count the params block carries.
        long now = System.nanoTime();
        if (compactPending && (now - lastCompactNanos) / 1e9f >= QUENCH_COMPACT_INTERVAL) {
            compactPending = false;
            lastCompactNanos = now;
            compactParticles();
            bindAll();
            writeParams(Vec3.ZERO, 0.0f, Vec3.ZERO, 0.0f, 0);
            if (particleCount == 0) {
                return;
            }
        }
        // Per-face counts start from zero for each pass and are bound at slot 19, the same slot
        // the box counters use.
        GL46C.glClearNamedBufferData(drainCounts, GL46C.GL_R32UI, GL46C.GL_RED_INTEGER, GL46C.GL_UNSIGNED_INT,
                (ByteBuffer) null);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 19, drainCounts);
        drain.setVec3Array("uFaceCenter", local);
        drain.setVec3Array("uFaceNormal", Arrays.copyOf(normals, count * 3));
        drain.setInt("uCount", count);
        drain.setUint("uLimit", limit);
        drain.setFloat("uMouth", mouth);
        drain.setFloat("uReach", reach);
        drain.setFloat("uPull", pull);
        drain.dispatch(particleCount, WORKGROUP);
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT);
        compactPending = true;
    }

    @Override
    public void close() {
        GL46C.glDeleteBuffers(positions);
        GL46C.glDeleteBuffers(velocities);
        GL46C.glDeleteBuffers(predicted);
        GL46C.glDeleteBuffers(new int[]{
                scratch, lambdas, densities, cellCounts, cellStarts, blockSums, keyRanks, counters, params,
                quenchResult, drainCounts, escapeResult
        });
        cancelEscape();
        entityProbes.close();
        sourceProbes.close();
        cancelReadback();
        if (readbackBuffer != 0) {
            GL46C.glDeleteBuffers(readbackBuffer);
        }
        if (quenchFence != 0L) {
            GL46C.glDeleteSync(quenchFence);
        }
        volume.close();
        for (ShaderProgram program : new ShaderProgram[]{
                predict, sortCount, scanBlocks, scanSums, sortReorder, lambda, delta, apply,
                finalizeStep, viscosity, queryRay, queryCount, queryRemove, compact, recycle, stats,
                spawnLift, dry, entityProbe, impulse, quench, drain, escape
        }) {
            program.close();
        }
    }
}
