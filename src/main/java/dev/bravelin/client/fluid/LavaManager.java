package dev.bravelin.client.fluid;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.bravelin.BraveLin;
import dev.bravelin.client.BraveLinClient;
import dev.bravelin.client.compat.IrisCompat;
import dev.bravelin.client.config.BraveLinConfig;
import dev.bravelin.client.gl.GlStateGuard;
import dev.bravelin.client.gl.GpuTimer;
import dev.bravelin.client.gl.LevelProjection;
import dev.bravelin.network.LavaHeatPayload;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.FluidContacts;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The client engine of the lava mod: owns the simulation, its density fields, the light it gives off, and the render. */
public final class LavaManager {

    /** Extra radius added to the player's collider. */
    private static final float COLLIDER_MARGIN = 0.05f;

    /** Explosion impulse reach and speed, per unit of explosion radius. */
    private static final float EXPLOSION_REACH = 1.2f;
    private static final float EXPLOSION_SPEED = 1.0f;

    /** Stored cell amount from which lava gives off light. */
    private static final int GLOWING_PARTICLES = 4;

    /**
     * Game ticks between readback measures; tick counts it down and a measure starts only at 0
     * with no readback in flight.
     */
    private static final int MEASURE_INTERVAL_TICKS = 5;
    /**
     * Heat goes to the server every 20 game ticks while lava exists.
     */
    private static final int HEAT_REPORT_INTERVAL_TICKS = 20;
    /**
     * At most this many lit blocks are checked per heat report; above it, blocks are drawn at
     * random and may repeat.
     */
    private static final int HEAT_SAMPLES = 1024;
    /**
     * Packed BlockPos.asLong keys from the last readback. The set is replaced whole and never
     * changed in place, so code holding the old reference reads a stable set.
     */
    private static LongOpenHashSet lavaBlocks = new LongOpenHashSet();
    private static int ticksToHeatReport;

    /**
     * The light map is redone only when the data it depends on changed: a clear, a new readback, a change of the
     * stored lava version, or the lit blocks emptying.
     */
    private static boolean lightDirty;

    /**
     * Stored lava version the light was last built from; any difference marks the light dirty.
     */
    private static int seenStoredVersion = -1;

    private static FluidSimulation simulation;

    /** The near, far and outer density fields; the far field is nested around the near one. */
    private static FluidDensityField nearField, farField, outerField;

    private static LavaRenderer renderer;

    /** The GPU -> CPU readbacks; see {@link FluidCells}. */
    private static FluidCells cells;

    private static final FluidEntityProbes probes = new FluidEntityProbes(RealisticFluid.LAVA, FluidSimulation.LAVA.particlesPerBucket(), null);

    /**
     * A set, so repeated changes to one block within a tick reach the simulation once.
     */
    private static final Set<BlockPos> changedBlocks = new HashSet<>();
    /**
     * Base of the animation clock handed to each frame in seconds.
     */
    private static final long startNanos = System.nanoTime();

    /**
     * Sticky: once set, ensureInitialized never tries again.
     */
    private static boolean unsupported;
    /**
     * 0 means no previous frame, so the next frame advances by dt 0 instead of the whole gap.
     */
    private static long lastFrameNanos;
    private static int ticksToMeasure;

    /**
     * Origin that the readback and focus boxes refer to; a different simulation origin invalidates
     * both.
     */
    private static BlockPos focusOrigin = BlockPos.ZERO;

    /** The frame kept for a shader pack to draw later, plus the target to draw it into. */
    private static LavaRenderer.Frame deferredFrame;

    private static RenderTarget deferredTarget;

    private LavaManager() {}

    /**
     * Creates the simulation, fields, renderer and readbacks on first use. A failure is logged and
     * marks lava unsupported for good.
     */
    private static boolean ensureInitialized() {
        if (simulation != null) return true;
        if (unsupported || !BraveLinClient.isComputeSupported()) {
            unsupported = true;
            return false;
        }
        try (GlStateGuard ignored = new GlStateGuard()) {
            simulation = new FluidSimulation(FluidSimulation.LAVA);
            nearField = FluidDensityField.lavaNear();
            farField = FluidDensityField.lavaFar();
            outerField = FluidDensityField.lavaOuter();
            // Needs both fields to exist, so it runs after all three are created.
            farField.nestAround(nearField);
            renderer = new LavaRenderer();
            cells = new FluidCells(GLOWING_PARTICLES);
            return true;
        } catch (RuntimeException exception) {
            unsupported = true;
            BraveLin.LOGGER.error("Failed to initialize the lava simulation", exception);
            // Without the rest, a simulation left behind would pass every simulation != null check.
            if (simulation != null) {
                simulation.close();
                simulation = null;
            }
            return false;
        }
    }

    public static boolean hasLava() {
        return simulation != null && simulation.particleCount() > 0;
    }

    /** The simulated particle count, 0 before initialisation. */
    public static int particleCount() {
        return simulation == null ? 0 : simulation.particleCount();
    }

    public static void pour(BlockPos target) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        if (!ensureInitialized()) {
            minecraft.player.sendOverlayMessage(Component.literal("Realistic lava is unavailable (see log)"));
            return;
        }
        FluidSimulation.PourResult result;
        try (GlStateGuard ignored = new GlStateGuard()) {

            result = simulation.pour(minecraft.level, target, nearField);
            // One retry: the zone is moved to centre on the target and the pour repeated, only
            // while zones are online.
            if (result == FluidSimulation.PourResult.OUT_OF_RANGE && FluidZone.online()) {
                FluidZone.LAVA.moveTo(minecraft.level, simulation, FluidZone.centreFor(target));
                result = simulation.pour(minecraft.level, target, nearField);
            }
        }
        switch (result) {
            case OUT_OF_RANGE -> minecraft.player.sendOverlayMessage(Component.literal("Too far from the existing realistic lava"));
            case FULL -> minecraft.player.sendOverlayMessage(Component.literal("Realistic lava particle limit reached"));
            case POURED -> {
                // Read after the pour because moving the zone can change the origin.
                BlockPos origin = simulation.origin();
                // Corners 0 and 1 are the target block's low and high corners in simulation-local
                // space, so each focus box covers the whole block.
                for (int corner = 0; corner < 2; corner++) {
                    Vector3f targetCorner = new Vector3f(
                        target.getX() - origin.getX() + corner,
                        target.getY() - origin.getY() + corner,
                        target.getZ() - origin.getZ() + corner
                    );
                    nearField.focusInclude(targetCorner);
                    farField.focusInclude(targetCorner);
                    outerField.focusInclude(targetCorner);
                }
            }
            default -> {}
        }
    }

    /** The player's contact with the lava. */
    public static FluidContacts.Part playerContact() {
        return probes.player();
    }

    /**
     * Distance along a ray where it meets the lava, or {@link Float#MAX_VALUE} on a miss.
     */
    public static float pickupDistance(Vec3 eye, Vec3 direction, double maxDistance) {
        if (!hasLava()) return Float.MAX_VALUE;
        try (GlStateGuard ignored = new GlStateGuard()) {

            return simulation.rayDistance(eye, direction, maxDistance);
        }
    }

    /**
     * Takes lava into the bucket if the ray meets it.
     */
    public static boolean tryPickup(Vec3 eye, Vec3 direction, double maxDistance) {
        if (!hasLava()) return false;
        try (GlStateGuard ignored = new GlStateGuard()) {

            return simulation.tryPickup(eye, direction, maxDistance);
        }
    }

    /**
     * Motion statistics of the lava inside a world box; all zeros before initialisation.
     */
    public static float[] motionStats(Vec3 min, Vec3 max) {
        // Four zeros, matching the length the simulation returns.
        if (simulation == null) return new float[4];
        try (GlStateGuard ignored = new GlStateGuard()) {

            return simulation.motionStats(min, max);
        }
    }

    public static void clear() {
        // The fields and readbacks exist only alongside the simulation.
        if (simulation != null) {
            simulation.clear();
            cells.reset();
            nearField.clearFocus();
            farField.clearFocus();
            outerField.clearFocus();
        }
        probes.reset();
        FluidSources.LAVA.clear();
        FluidZone.LAVA.reset();
        FluidLight.clear(Minecraft.getInstance().level);
        // Replaced rather than cleared, keeping the rule that a stored set is never changed in
        // place.
        lavaBlocks = new LongOpenHashSet();
        // Stored cells may still glow, so the light is rebuilt next tick.
        lightDirty = true;
    }

    /**
     * Called when stored cells of this fluid wake: hands them to the lava zone.
     */
    public static void onWoken(FluidCellList woken) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || !ensureInitialized()) return;
        try (GlStateGuard ignored = new GlStateGuard()) {

            FluidZone.LAVA.onWoken(client.level, simulation, woken);
        }
    }

    /**
     * A world block changed: queued for the simulation on the next tick.
     */
    public static void onBlockChanged(BlockPos pos) {
        // Changes before initialisation are dropped; an immutable copy keeps a caller's mutable
        // position from changing in the queue.
        if (simulation != null) changedBlocks.add(pos.immutable());
    }

    /**
     * An explosion: pushes the lava outward, harder and farther with its radius. No fire here.
     */
    public static void onExplosion(Vec3 center, float power) {
        if (!hasLava()) return;
        try (GlStateGuard ignored = new GlStateGuard()) {

            // Power 4 gives a reach of 4.8 and a speed of 4.0.
            simulation.applyImpulse(center, power * EXPLOSION_REACH, power * EXPLOSION_SPEED);
        }
    }

    /** Lets the given water simulation quench against the lava's near and far fields. */
    public static void quench(FluidSimulation water) {
        if (hasLava()) water.quench(nearField, farField, simulation.origin());
    }

    /**
     * Game-tick work: sources, drains, the zone, block changes, probes, heat reports and light. The GPU advance runs
     * at frame rate in {@link #render}.
     */
    public static void tick(Minecraft minecraft) {
        // Order matters: sources can create the simulation, so they run before the zone, the block
        // changes and simulation.tick.
        if (minecraft.level == null || minecraft.player == null) return;
        BraveLinConfig config = BraveLinConfig.get();

        // Sources may bring the simulation into being; an unlimited distance is passed as 0.
        int distance = BraveLinConfig.unlimited(config.lavaDistance) ? 0 : config.lavaDistance;
        if (FluidSources.LAVA.any() && ensureInitialized()) {
            try (GlStateGuard ignored = new GlStateGuard()) {

                FluidSources.LAVA.tick(minecraft.level, minecraft.player.getEyePosition(), distance, simulation);
                // A source outside the zone makes the zone follow it.
                BlockPos outsideSource = FluidSources.LAVA.outsideSource();
                if (outsideSource != null) FluidZone.LAVA.followSource(minecraft.level, simulation, outsideSource, minecraft.player.blockPosition());
            }
        }
        // Drains only run while there is lava to drain.
        if (FluidDrains.any() && hasLava()) {
            try (GlStateGuard ignored = new GlStateGuard()) {

                FluidDrains.tick(minecraft.level, minecraft.player.getEyePosition(), distance, simulation);
            }
        }
        // A change of the stored lava means the light must be redone.
        int storedVersion = StoredFluids.get(RealisticFluid.LAVA).version();
        if (storedVersion != seenStoredVersion) {
            seenStoredVersion = storedVersion;
            lightDirty = true;
        }
        // The zone can want a simulation even with no sources.
        if (simulation == null && FluidZone.LAVA.wanted(minecraft.player)) ensureInitialized();
        // Without a simulation the stored cells can still glow, so their light is kept current.
        if (simulation == null) {
            if (lightDirty) {
                lightDirty = false;
                refreshLight(minecraft.level);
            }
            return;
        }
        try (GlStateGuard ignored = new GlStateGuard()) {
            FluidZone.LAVA.tick(minecraft.level, minecraft.player, simulation);
        }
        // Queued changes reach the simulation before it ticks.
        if (!changedBlocks.isEmpty()) {
            for (BlockPos pos : changedBlocks) simulation.blockChanged(minecraft.level, pos);
            changedBlocks.clear();
        }
        simulation.tick(minecraft.level);
        probes.tick(minecraft, hasLava());
        if (ticksToMeasure > 0) ticksToMeasure--;

        // With no lava left the lit blocks go; otherwise heat is reported periodically.
        if (!hasLava()) {
            // Emptied only once, so an empty lava set does not redo the light every tick.
            if (!lavaBlocks.isEmpty()) {
                lavaBlocks = new LongOpenHashSet();
                lightDirty = true;
            }
        } else if (--ticksToHeatReport <= 0) {
            ticksToHeatReport = HEAT_REPORT_INTERVAL_TICKS;
            reportHeat(minecraft.level);
        }
        if (lightDirty) {
            lightDirty = false;
            refreshLight(minecraft.level);
        }
    }

    /**
     * Updates the light the lava emits, from the blocks seen in the last readback plus the stored cells holding
     * enough lava. With lava light switched off the light is just cleared.
     */
    private static void refreshLight(ClientLevel level) {
        if (!BraveLinConfig.get().lavaLight) {
            FluidLight.clear(level);
            return;
        }
        // A copy, so adding stored cells leaves lavaBlocks untouched.
        LongOpenHashSet lit = new LongOpenHashSet(lavaBlocks);
        for (var entry : StoredFluids.get(RealisticFluid.LAVA).cells().long2LongEntrySet()) {
            if (FluidCellList.amount(entry.getLongValue()) >= GLOWING_PARTICLES) lit.add(entry.getLongKey());
        }
        FluidLight.update(level, lit);
    }

    /**
     * Sends the server the lava blocks that have something flammable nearby, sampled from the last readback.
     */
    private static void reportHeat(ClientLevel level) {
        // The field is read once; a readback replacing it mid-report does not affect this pass.
        LongOpenHashSet blocks = lavaBlocks;
        if (blocks.isEmpty() || !ClientPlayNetworking.canSend(LavaHeatPayload.TYPE)) return;
        long[] all = blocks.toLongArray();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<BlockPos> hot = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int samples = Math.min(all.length, HEAT_SAMPLES);
        // At most 1024 checks and at most 256 blocks sent per report.
        for (int s = 0; s < samples && hot.size() < LavaHeatPayload.MAX_BLOCKS; s++) {
            // Every block when few, random ones otherwise.
            long pos = all.length <= HEAT_SAMPLES ? all[s] : all[random.nextInt(all.length)];
            if (nearFlammable(level, BlockPos.of(pos), cursor)) hot.add(BlockPos.of(pos));
        }
        if (!hot.isEmpty()) ClientPlayNetworking.send(new LavaHeatPayload(hot));
    }

    /** Whether any block from one below to three above {@code pos}, one to each side, is ignited by lava. */
    private static boolean nearFlammable(ClientLevel level, BlockPos pos, BlockPos.MutableBlockPos cursor) {
        // A 3 x 5 x 3 box, 45 blocks per sampled position.
        for (int dy = -1; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    cursor.setWithOffset(pos, dx, dy, dz);
                    if (level.getBlockState(cursor).ignitedByLava()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the lava into the main target after rendering levels (no shader pack loaded).
     * With a pack loaded, {@link #render} saves the frame and drawing is deferred via {@link #renderDeferred()}.
     */
    public static void render(LevelRenderContext context) {
        if (!hasLava()) {
            // Reset so the first frame after lava returns advances by 0.
            lastFrameNanos = 0;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        // Capped at 0.05 s: a 120 ms frame advances only 0.05 s.
        float dt = lastFrameNanos == 0 ? 0f : Math.min((now - lastFrameNanos) / 1_000_000_000f, 0.05f);
        lastFrameNanos = now;
        // The simulation pauses with the game.
        if (minecraft.isPaused()) dt = 0f;

        CameraRenderState camera = context.levelState().cameraRenderState;
        BlockPos origin = simulation.origin();

        LocalPlayer player = minecraft.player;
        // Spectators do not push the lava.
        if (player != null && !player.isSpectator()) {
            Vec3 feet = player.getPosition(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            // Radius is half the box width plus the margin: a width of 0.6 gives 0.35.
            simulation.setCollider(feet, player.getBbWidth() / 2f + COLLIDER_MARGIN, player.getBbHeight());
        } else {
            simulation.clearCollider();
        }

        // Subtracted in double before the cast, so float precision holds far from world zero.
        Vector3f cameraLocal = new Vector3f(
            (float) (camera.pos.x - origin.getX()),
            (float) (camera.pos.y - origin.getY()),
            (float) (camera.pos.z - origin.getZ())
        );
        try (GlStateGuard ignored = new GlStateGuard()) {

            // The old readback and focus boxes are in the previous origin's frame, so they are
            // dropped.
            if (!origin.equals(focusOrigin)) {
                cells.reset();
                nearField.clearFocus();
                farField.clearFocus();
                outerField.clearFocus();
                focusOrigin = origin;
            }
            // Apply a finished readback.
            if (cells.poll()) applyCells(minecraft.level, origin);

            // Beyond the lava reach the advance is skipped; the measure keeps running so the lava is found again
            // when the camera comes back.
            if (cells.distanceTo(cameraLocal) > BraveLinConfig.reach(BraveLinConfig.get().lavaDistance)) {
                lastFrameNanos = 0;
                if (ticksToMeasure == 0 && !cells.busy()) {
                    cells.measure(simulation.positionBuffer(), simulation.particleCount());
                    ticksToMeasure = MEASURE_INTERVAL_TICKS;
                }
                return;
            }

            try (GpuTimer.Section s = GpuTimer.section("lava.sim")) {

                simulation.advance(dt, nearField);
            }

            int posBuf = simulation.positionBuffer();
            int densityBuf = simulation.densityBuffer();
            int count = simulation.particleCount();
            try (GpuTimer.Section s = GpuTimer.section("lava.fields")) {

                nearField.update(posBuf, densityBuf, count, simulation.volume(), cameraLocal, new float[0]);
                farField.update(posBuf, densityBuf, count, simulation.volume(), cameraLocal, new float[0]);
                outerField.update(posBuf, densityBuf, count, simulation.volume(), cameraLocal, new float[0]);
            }

            // Update the entity contact probes.
            probes.frame(simulation);
            // Measured after the advance, so the readback sees this frame's positions.
            if (ticksToMeasure == 0 && !cells.busy()) {
                cells.measure(posBuf, count);
                ticksToMeasure = MEASURE_INTERVAL_TICKS;
            }
        }

        // Translating by origin minus camera maps simulation-local coordinates into view space.
        Matrix4f view = new Matrix4f(camera.viewRotationMatrix).translate(
            (float) (origin.getX() - camera.pos.x),
            (float) (origin.getY() - camera.pos.y),
            (float) (origin.getZ() - camera.pos.z)
        );
        // Rotation-only part of the view; its transpose is the inverse rotation.
        Matrix3f viewRotation = new Matrix3f(camera.viewRotationMatrix);
        float sunAngle = context.levelState().skyRenderState.sunAngle; // full day cycle, 0 at noon
        // An angle of 0 puts the sun straight up at (0, 1, 0).
        Vector3f sunWorld = new Vector3f((float) -Math.sin(sunAngle), (float) Math.cos(sunAngle), 0f);
        Vector3f sunView = viewRotation.transform(sunWorld, new Vector3f()).normalize();
        // Sun height 1 gives 2.4, capped at 1; height 0 gives 0.4; height -0.5 gives -0.6, raised
        // to 0.08.
        float daylight = Math.clamp(sunWorld.y * 2f + 0.4f, 0.08f, 1f);

        // A value snapshot, so a deferred draw does not read level state from a later frame.
        LavaRenderer.Frame frame = new LavaRenderer.Frame(new Matrix4f(LevelProjection.get(camera)), view, new Matrix3f(viewRotation).transpose(), sunView, daylight, (now - startNanos) / 1_000_000_000f, nearField, farField, outerField);
        RenderTarget mainTarget = context.gameRenderer().mainRenderTarget();
        if (IrisCompat.shaderPackInUse()) {
            // Kept for renderDeferred while a shader pack is in use.
            deferredFrame = frame;
            deferredTarget = mainTarget;
        } else {
            try (GpuTimer.Section s = GpuTimer.section("lava.render")) {
                renderer.render(mainTarget, frame);
            }
        }
    }

    /** Installs a completed readback: moves the focus boxes to it and marks the blocks it found as lit. */
    private static void applyCells(ClientLevel level, BlockPos origin) {
        if (!cells.hasFluid()) return;
        int[] min = cells.boundsMin();
        int[] max = cells.boundsMax();
        Vector3f boxMin = new Vector3f(min[0], min[1], min[2]);
        // +1 so the box covers the whole last cell, not just its low corner.
        Vector3f boxMax = new Vector3f(max[0] + 1, max[1] + 1, max[2] + 1);
        nearField.focusOn(boxMin, boxMax);
        farField.focusOn(boxMin, boxMax);
        outerField.focusOn(boxMin, boxMax);
        int[] collected = cells.cells();
        LongOpenHashSet blocks = new LongOpenHashSet(collected.length);
        // A code is x + 128 z + 16384 y, with x and z in 0..127: 16513 decodes to (1, 1, 1).
        int gridX = 128, gridZ = 128; // readback indices are made on this grid
        for (int code : collected) {
            int x = code % gridX;
            int z = (code / gridX) % gridZ;
            int y = code / (gridX * gridZ);
            blocks.add(BlockPos.asLong(origin.getX() + x, origin.getY() + y, origin.getZ() + z));
        }
        lavaBlocks = blocks;
        lightDirty = true;
    }

    /** Draws the frame a shader pack deferred, if there is one and lava is left. */
    public static void renderDeferred() {
        LavaRenderer.Frame frame = deferredFrame;
        RenderTarget target = deferredTarget;
        // Taken and cleared before drawing, so a frame is drawn at most once; it is dropped if the
        // lava is gone by then.
        deferredFrame = null;
        deferredTarget = null;
        if (frame != null && hasLava()) {
            try (GpuTimer.Section s = GpuTimer.section("lava.render")) {
                renderer.render(target, frame);
            }
        }
    }
}
