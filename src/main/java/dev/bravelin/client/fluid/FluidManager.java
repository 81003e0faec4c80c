package dev.bravelin.client.fluid;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.bravelin.BraveLin;
import dev.bravelin.client.BraveLinClient;
import dev.bravelin.client.compat.IrisCompat;
import dev.bravelin.client.config.BraveLinConfig;
import dev.bravelin.client.gl.GlStateGuard;
import dev.bravelin.client.gl.GpuTimer;
import dev.bravelin.client.gl.LevelProjection;
import dev.bravelin.client.jelly.JellyField;
import dev.bravelin.client.jelly.JellyManager;
import dev.bravelin.network.FluidClearPayload;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.FluidContacts;
import dev.bravelin.water.RealisticFluid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side owner of the realistic-water {@link FluidSimulation}, its
 * {@link FluidRenderer} and density fields: {@link #tick} runs sources, drains
 * and the simulation step, and {@link #render} advances the simulation, updates
 * the density fields and draws the water surface.
 */
public final class FluidManager {

    /** Extra radius (blocks) added to the player's collider half-width. */
    private static final float COLLIDER_MARGIN = 0.05f;

    /** Radius of the blast shockwave, as a multiple of the blast radius. */
    private static final float EXPLOSION_REACH = 1.5f;

    /** Shockwave kick speed, as a multiple of the blast radius. */
    private static final float EXPLOSION_SPEED = 3.0f;

    private static FluidSimulation simulation;
    private static FluidRenderer renderer;

    /**
     * The near, mid and far density fields; each coarser field is nested around
     * the next finer one. See {@link FluidDensityField}.
     */
    private static FluidDensityField densityField, midField, farField;

    /**
     * Tracks which cells hold water; drives the density fields' focus and the
     * camera-distance gate in {@link #render}.
     */
    private static FluidCells waterCells;

    /** Minimum time between particle measurements for {@link #waterCells}. */
    private static final long MEASURE_INTERVAL_NANOS = 100_000_000L;
    private static long lastMeasureNanos;

    /** Simulation origin the density fields were focused against; a change clears the focus. */
    private static BlockPos focusOrigin = BlockPos.ZERO;

    /** Blocks changed since the last tick; the simulation re-checks them. */
    private static final Set<BlockPos> changedBlocks = new HashSet<>();

    /** Scratch for {@link FluidSimulation#pollQuench}: three coordinates per quench spot. */
    private static final float[] quenchSpots = new float[48];

    /** How long, in game ticks, a quench spot stays silent after fizzing. */
    private static final int FIZZ_COOLDOWN_TICKS = 8;

    /** Max fizz effects played per rendered frame. */
    private static final int MAX_FIZZES_PER_FRAME = 3;

    /** Game time until which each block's fizz stays on cooldown. */
    private static final Map<BlockPos, Long> fizzCooldowns = new HashMap<>();

    /** Time anchor for the shader's animation clock. */
    private static final long startNanos = System.nanoTime();

    /** Set if GPU init fails; disables the feature for the session. */
    private static boolean failed;

    /** Wall-clock timestamp of the previous rendered frame, for dt. */
    private static long lastFrameNanos;

    /** Smoothed 0..1 sky-light blend at the player's eyes. */
    private static float skyVisibility = 1.0f;

    /** Whether GPU pass timing is enabled. */
    private static boolean profiling;

    /**
     * Frame inputs captured during {@link #render} while a shader pack is in use;
     * they are drawn later in {@link #renderDeferred}.
     */
    private static FluidRenderer.FrameInputs deferredFrame;
    private static RenderTarget deferredTarget;

    /** Water contact probes; the player's flow feeds {@link #installContacts}. */
    private static final FluidEntityProbes entityProbes = new FluidEntityProbes(
            RealisticFluid.WATER,
            FluidSimulation.WATER_PARTICLES_PER_BUCKET,
            player -> WaterContact.waterHeight());

    private FluidManager() {
    }

    /**
     * Registers the local player's water and lava contact with {@link FluidContacts};
     * other entities get none.
     */
    public static void installContacts() {
        FluidContacts.setLocalPlayerSource(entity -> {
            Minecraft m = Minecraft.getInstance();
            if (entity != m.player) {
                return null;
            }
            double waterHeight = WaterContact.waterHeight();
            FluidContacts.Part water = waterHeight > 0
                    ? new FluidContacts.Part(
                            waterHeight,
                            WaterContact.eyesInWater(),
                            entityProbes.player().flow())
                    : FluidContacts.Part.NONE;
            return new FluidContacts.Contact(water, LavaManager.playerContact());
        });
    }

    /** Pours one bucket of the given fluid at {@code target}. */
    public static void pour(RealisticFluid fluid, BlockPos target) {
        if (fluid == RealisticFluid.LAVA) {
            LavaManager.pour(target);
        } else {
            pour(target);
        }
    }

    /** Enables or disables GPU pass timing. */
    public static void setProfiling(boolean on) {
        profiling = on;
        GpuTimer.setEnabled(on);
    }

    public static boolean isProfiling() {
        return profiling;
    }

    /** One-line summary of particle counts, motion stats and GPU times. */
    public static String profileSummary() {
        String motion = "";
        if (simulation != null) {
            try (GlStateGuard unused = new GlStateGuard()) {
                float[] stats = simulation.motionStats();
                motion = String.format(" meanSpeed=%.3fm/s fast=%d", stats[0], (int) stats[1]);
            }
        }
        return String.format(
                "particles=%d lava=%d%s %s",
                particleCount(),
                LavaManager.particleCount(),
                motion,
                GpuTimer.summary());
    }

    /**
     * Motion statistics of the particles inside a world-space box (see
     * {@link FluidSimulation#motionStats(Vec3, Vec3)}). Zeros when no simulation.
     */
    public static float[] motionStats(Vec3 min, Vec3 max) {
        if (simulation == null) {
            return new float[] {0f, 0f, 0f, 0f};
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            return simulation.motionStats(min, max);
        }
    }

    /** Translated line with water and lava particle counts and their GPU milliseconds. */
    public static Component performanceLine() {
        return Component.translatable(
                "bravelin.performance",
                particleCount(),
                String.format(Locale.ROOT, "%.1f", GpuTimer.total("water.")),
                LavaManager.particleCount(),
                String.format(Locale.ROOT, "%.1f", GpuTimer.total("lava.")));
    }

    /** Prints {@link #profileSummary} to the log. */
    public static void logProfile() {
        BraveLin.LOGGER.info("[fluid] {}", profileSummary());
    }

    /** World position relative to {@code origin}, as simulation-local floats. */
    private static Vector3f toLocal(Vec3 world, BlockPos origin) {
        return new Vector3f(
                (float) (world.x - origin.getX()),
                (float) (world.y - origin.getY()),
                (float) (world.z - origin.getZ()));
    }

    /** Creates the GL state lazily on the first fluid; returns false if unavailable. */
    private static boolean ensureInitialized() {
        if (simulation != null) {
            return true;
        }
        if (failed) {
            return false;
        }
        if (!BraveLinClient.isComputeSupported()) {
            failed = true;
            BraveLin.LOGGER.error("Realistic water needs OpenGL 4.3 compute shaders, which this GPU context does not provide");
            return false;
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            simulation = new FluidSimulation(FluidSimulation.WATER);
            renderer = new FluidRenderer();
            densityField = FluidDensityField.near();
            midField = FluidDensityField.mid();
            farField = FluidDensityField.far();
            midField.nestAround(densityField);
            farField.nestAround(midField);
            waterCells = new FluidCells(Integer.MAX_VALUE);
            return true;
        } catch (RuntimeException e) {
            // Disable realistic water for the session rather than failing on every call.
            failed = true;
            BraveLin.LOGGER.error("Failed to initialize the fluid simulation", e);
            if (simulation != null) {
                simulation.close();
                simulation = null;
            }
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
            return false;
        }
    }

    /**
     * Clears the simulation, recentres it on {@code center} and fills every box
     * (given as min and max corner) with water. Returns {@code false} without a
     * level or if GPU init failed.
     */
    public static boolean fillRegions(BlockPos center, List<BlockPos[]> boxes) {
        Minecraft m = Minecraft.getInstance();
        if (m.level == null || !ensureInitialized()) {
            return false;
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            simulation.clear();
            unfocus();
            simulation.recenter(m.level, center);
            for (BlockPos[] box : boxes) {
                FluidSimulation.PourResult r = simulation.fillBox(m.level, box[0], box[1]);
                if (r != FluidSimulation.PourResult.POURED) {
                    BraveLin.LOGGER.warn("Could not fill {} -> {}: {}", box[0], box[1], r);
                }
            }
        }
        return true;
    }

    /** Sets the simulation's water loop, if a simulation exists. */
    public static void setLoop(FluidSimulation.WaterLoop loop) {
        if (simulation != null) {
            simulation.setLoop(loop);
        }
    }

    /**
     * Forwards a block change to lava, jelly and stored fluids, and queues it for
     * the simulation's next tick.
     */
    public static void onBlockChanged(BlockPos pos) {
        LavaManager.onBlockChanged(pos);
        JellyField.onBlockChanged(pos);
        StoredFluidRenderer.onBlockChanged(pos);
        if (simulation != null) {
            // A set, so repeated notifications for one block cause one recheck per tick.
            changedBlocks.add(pos.immutable());
        }
    }

    /**
     * Pours one bucket of water at {@code target}, creating the simulation on the
     * first use. A no-op without a player or level; init failure, an out-of-range
     * target and a full simulation are reported to the player.
     */
    public static void pour(BlockPos target) {
        Minecraft m = Minecraft.getInstance();
        if (m.level == null || m.player == null) {
            return;
        }
        if (!ensureInitialized()) {
            m.player.sendOverlayMessage(Component.literal("Realistic water is unavailable (see log)"));
            return;
        }
        FluidSimulation.PourResult result;
        try (GlStateGuard unused = new GlStateGuard()) {
            result = simulation.pour(m.level, target, densityField);
            if (result == FluidSimulation.PourResult.OUT_OF_RANGE && FluidZone.online()) {
                // Too far from the existing water: move the zone toward the target and retry.
                FluidZone.WATER.moveTo(m.level, simulation, FluidZone.centreFor(target));
                result = simulation.pour(m.level, target, densityField);
            }
        }
        switch (result) {
            case OUT_OF_RANGE ->
                m.player.sendOverlayMessage(Component.literal("Too far from the existing realistic water"));
            case FULL ->
                m.player.sendOverlayMessage(Component.literal("Realistic water particle limit reached"));
            case POURED -> {
                // Extend every field's focus over the target block's opposite corners.
                BlockPos origin = simulation.origin();
                for (int corner = 0; corner < 2; corner++) {
                    Vector3f p = new Vector3f(
                            target.getX() - origin.getX() + corner,
                            target.getY() - origin.getY() + corner,
                            target.getZ() - origin.getZ() + corner);
                    for (FluidDensityField field : new FluidDensityField[] {densityField, midField, farField}) {
                        field.focusInclude(p);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** True when the simulation holds water particles. */
    public static boolean hasWater() {
        return simulation != null && simulation.particleCount() > 0;
    }

    /**
     * Tries to pick up water along the ray; {@code false} when there is no water
     * or the simulation picked up nothing.
     */
    public static boolean tryPickup(Vec3 eye, Vec3 direction, double maxDistance) {
        if (!hasWater()) {
            return false;
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            return simulation.tryPickup(eye, direction, maxDistance);
        }
    }

    /**
     * Removes every water particle and resets contacts, lava, water sources and
     * the water zone.
     */
    public static void clear() {
        if (simulation != null) {
            simulation.clear();
            unfocus();
        }
        WaterContact.reset();
        entityProbes.reset();
        FluidContacts.clearClient();
        LavaManager.clear();
        FluidSources.WATER.clear();
        FluidZone.WATER.reset();
    }

    /** Clears all fluid everywhere; see {@link #clearArea}. */
    public static void clearEverywhere() {
        clearArea(
                FluidClearPayload.EVERYWHERE.min(),
                FluidClearPayload.EVERYWHERE.max());
    }

    /**
     * Clears the local simulation, removes stored fluids inside the box and, when
     * online, asks the server to clear the box too.
     */
    public static void clearArea(BlockPos min, BlockPos max) {
        clear();
        for (RealisticFluid fluid : RealisticFluid.values()) {
            StoredFluids.get(fluid).removeBox(min, max);
        }
        if (FluidZone.online()) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                    new FluidClearPayload(min, max));
        }
    }

    /** Hands woken cells to the water zone, creating the simulation if needed. */
    public static void onWoken(FluidCellList woken) {
        Minecraft m = Minecraft.getInstance();
        if (m.level == null || !ensureInitialized()) {
            return;
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            FluidZone.WATER.onWoken(m.level, simulation, woken);
        }
    }

    /**
     * Applies an explosion's kick to lava and to the water particles within
     * {@link #EXPLOSION_REACH} times the blast radius.
     */
    public static void onExplosion(Vec3 center, float power) {
        LavaManager.onExplosion(center, power);
        if (!hasWater()) {
            return;
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            simulation.applyImpulse(center, power * EXPLOSION_REACH, power * EXPLOSION_SPEED);
        }
    }

    /**
     * Distance along the ray to the nearest water particle; {@link Float#MAX_VALUE}
     * when there is none.
     */
    public static float pickupDistance(Vec3 eye, Vec3 direction, double maxDistance) {
        if (!hasWater()) {
            return Float.MAX_VALUE;
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            return simulation.rayDistance(eye, direction, maxDistance);
        }
    }

    /** Number of live water particles; 0 until the first pour. */
    public static int particleCount() {
        return simulation == null ? 0 : simulation.particleCount();
    }

    /** The active rendering mode, or {@link FluidRenderer.Mode#MESH} before init. */
    public static FluidRenderer.Mode mode() {
        return renderer == null ? FluidRenderer.Mode.MESH : renderer.mode();
    }

    /** Switches the rendering mode at runtime. */
    public static void setMode(FluidRenderer.Mode mode) {
        if (ensureInitialized()) {
            renderer.setMode(mode);
        }
    }

    /**
     * Per-tick update: runs water sources and drains, the water zone, queued block
     * changes, the simulation step and the entity probes, and eases the sky-light
     * blend.
     */
    public static void tick(Minecraft m) {
        if (m.level == null || m.player == null) {
            return;
        }
        int radius = BraveLinConfig.get().waterDistance;
        // An unlimited distance is passed on as 0.
        int cap = BraveLinConfig.unlimited(radius) ? 0 : radius;
        // Sources may create the simulation; a source outside the zone pulls the zone along.
        if (FluidSources.WATER.any() && ensureInitialized()) {
            try (GlStateGuard unused = new GlStateGuard()) {
                FluidSources.WATER.tick(m.level, m.player.getEyePosition(), cap, simulation);
                BlockPos outside = FluidSources.WATER.outsideSource();
                if (outside != null) {
                    FluidZone.WATER.followSource(m.level, simulation, outside, m.player.blockPosition());
                }
            }
        }
        // Drains only tick while water exists.
        if (FluidDrains.any() && hasWater()) {
            try (GlStateGuard unused = new GlStateGuard()) {
                FluidDrains.tick(m.level, m.player.getEyePosition(), cap, simulation);
            }
        }
        // Start the simulation when the water zone wants it near the player.
        if (simulation == null && FluidZone.WATER.wanted(m.player)) {
            ensureInitialized();
        }
        if (simulation == null) {
            return;
        }
        try (GlStateGuard unused = new GlStateGuard()) {
            FluidZone.WATER.tick(m.level, m.player, simulation);
        }
        if (!changedBlocks.isEmpty()) {
            for (BlockPos p : changedBlocks) {
                simulation.blockChanged(m.level, p);
            }
            changedBlocks.clear();
        }
        simulation.tick(m.level);
        entityProbes.tick(m, hasWater());
        // Ease the sky-light blend toward the player's current sky light.
        float targetSky = m.level.getBrightness(LightLayer.SKY, BlockPos.containing(m.player.getEyePosition())) / 15.0f;
        skyVisibility += (targetSky - skyVisibility) * 0.15f;
    }

    /** Resets the water cell tracker and clears every density field's focus. */
    private static void unfocus() {
        waterCells.reset();
        for (FluidDensityField field : new FluidDensityField[] {densityField, midField, farField}) {
            field.clearFocus();
        }
    }

    /** Focuses every density field on the measured bounds of the water cells. */
    private static void focusFields() {
        int[] min = waterCells.boundsMin(), max = waterCells.boundsMax();
        Vector3f boxMin = new Vector3f(min[0], min[1], min[2]);
        Vector3f boxMax = new Vector3f(max[0] + 1, max[1] + 1, max[2] + 1);
        for (FluidDensityField field : new FluidDensityField[] {densityField, midField, farField}) {
            field.focusOn(boxMin, boxMax);
        }
    }

    /**
     * Plays the fizz effect at the block below up to {@link #MAX_FIZZES_PER_FRAME}
     * of the first {@code hot} quench spots, with a per-block cooldown. Only when
     * steam effects are enabled.
     */
    private static void fizz(Minecraft m, int hot) {
        if (m.level == null || !BraveLinConfig.get().steamEffects) {
            return;
        }
        long now = m.level.getGameTime();
        fizzCooldowns.values().removeIf(until -> until <= now);
        int fired = 0;
        for (int h = 0; h < hot && fired < MAX_FIZZES_PER_FRAME; h++) {
            BlockPos pool = BlockPos.containing(quenchSpots[h * 3], quenchSpots[h * 3 + 1] - 1.0, quenchSpots[h * 3 + 2]);
            if (fizzCooldowns.putIfAbsent(pool, now + FIZZ_COOLDOWN_TICKS) != null) {
                continue;
            }
            // Vanilla's lava fizz level event.
            m.level.levelEvent(null, 1501, pool, 0);
            fired++;
        }
    }

    /**
     * Advances the simulation, updates the density fields and draws the water for
     * this frame. While the water is beyond the configured reach it is neither
     * simulated nor drawn.
     */
    public static void render(LevelRenderContext context) {
        if (!hasWater()) {
            lastFrameNanos = 0L;
            // Nothing in the volume can submerge the player now.
            WaterContact.reset();
            return;
        }

        Minecraft m = Minecraft.getInstance();
        long now = System.nanoTime();
        float dt = lastFrameNanos == 0L ? 0f : Math.min((now - lastFrameNanos) / 1_000_000_000f, 0.05f);
        lastFrameNanos = now;
        // Time stands still while the game is paused.
        if (m.isPaused()) {
            dt = 0f;
        }

        CameraRenderState camera = context.levelState().cameraRenderState;
        SkyRenderState sky = context.levelState().skyRenderState;
        BlockPos origin = simulation.origin();

        // The player's collider at their feet; cleared in spectator.
        float colliderRadius = 0f;
        LocalPlayer player = m.player;
        if (player != null && !player.isSpectator()) {
            colliderRadius = player.getBbWidth() / 2.0f + COLLIDER_MARGIN;
            Vec3 feet = player.getPosition(m.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            simulation.setCollider(feet, colliderRadius, player.getBbHeight());
        } else {
            simulation.clearCollider();
        }

        try (GlStateGuard unused = new GlStateGuard()) {
            // Fizz at the spots the compute pass reported as quenching.
            int hot = simulation.pollQuench(quenchSpots);
            if (hot > 0) {
                fizz(m, Math.min(hot, FluidSimulation.MAX_QUENCH_SPOTS));
            }
            // A moved simulation origin invalidates the fields' focus.
            if (!origin.equals(focusOrigin)) {
                unfocus();
                focusOrigin = origin;
            }
            // Refocus the fields once a new measurement of the water cells is in.
            if (waterCells.poll() && waterCells.hasFluid()) {
                focusFields();
            }
            // Out of reach: skip simulating and drawing, only keep measuring periodically.
            if (waterCells.distanceTo(toLocal(camera.pos, origin))
                    > BraveLinConfig.reach(
                            BraveLinConfig.get().waterDistance)) {
                lastFrameNanos = 0L;
                WaterContact.reset();
                if (now - lastMeasureNanos >= MEASURE_INTERVAL_NANOS && !waterCells.busy()) {
                    waterCells.measure(simulation.positionBuffer(), simulation.particleCount());
                    lastMeasureNanos = now;
                }
                return;
            }

            try (GpuTimer.Section t = GpuTimer.section("water.sim")) {
                simulation.advance(dt, densityField);
            }

            // The player's touch points, shifted into simulation-local space.
            Vector3f cameraLocal = toLocal(camera.pos, origin);
            float[] touchPoints = player != null
                    ? WaterContact.probes(player, camera.pos, colliderRadius)
                    : new float[0];
            for (int t = 0; t < touchPoints.length; t += 3) {
                touchPoints[t] -= origin.getX();
                touchPoints[t + 1] -= origin.getY();
                touchPoints[t + 2] -= origin.getZ();
            }
            int positions = simulation.positionBuffer();
            int densities = simulation.densityBuffer();
            int count = simulation.particleCount();
            try (GpuTimer.Section t = GpuTimer.section("water.fieldNear")) {
                densityField.update(positions, densities, count, simulation.volume(), cameraLocal, touchPoints);
            }
            // The mid and far fields are only updated in mesh mode.
            if (renderer.mode() == FluidRenderer.Mode.MESH) {
                try (GpuTimer.Section t = GpuTimer.section("water.fieldMid")) {
                    midField.update(positions, densities, count, simulation.volume(), cameraLocal, new float[0]);
                }
                try (GpuTimer.Section t = GpuTimer.section("water.fieldFar")) {
                    farField.update(positions, densities, count, simulation.volume(), cameraLocal, new float[0]);
                }
            }

            try (GpuTimer.Section t = GpuTimer.section("water.probes")) {
                entityProbes.frame(simulation);
                LavaManager.quench(simulation);
                if (now - lastMeasureNanos >= MEASURE_INTERVAL_NANOS && !waterCells.busy()) {
                    waterCells.measure(positions, count);
                    lastMeasureNanos = now;
                }
            }
        }

        WaterContact.update(densityField);

        // World -> view matrix for simulation-local coordinates, shifted by (origin - camera).
        Matrix4f view = new Matrix4f(camera.viewRotationMatrix)
                .translate(
                        (float) (origin.getX() - camera.pos.x),
                        (float) (origin.getY() - camera.pos.y),
                        (float) (origin.getZ() - camera.pos.z));

        Matrix3f viewRotation = new Matrix3f(camera.viewRotationMatrix);
        Matrix3f inverseViewRotation = new Matrix3f(viewRotation).transpose();

        // Sun direction derived from the sky's sun angle.
        float sunAngle = sky.sunAngle;
        Vector3f sunWorld = new Vector3f((float) -Math.sin(sunAngle), (float) Math.cos(sunAngle), 0f);
        Vector3f sunView = viewRotation.transform(sunWorld, new Vector3f()).normalize();
        float daylight = Math.clamp(sunWorld.y * 2f + 0.4f, 0.08f, 1f);
        // Fallback colour when the sky state has no sky colour.
        Vector3f skyColor = sky.skyColor != null ? new Vector3f(sky.skyColor) : new Vector3f(0.47f, 0.65f, 1.00f);
        // Horizon: the sky colour brightened, plus a daylight-scaled lift.
        Vector3f horizonColor = new Vector3f(skyColor)
                .mul(1.1f)
                .add(0.08f * daylight, 0.08f * daylight, 0.08f * daylight);

        RenderTarget mainTarget = context.gameRenderer().mainRenderTarget();
        FluidRenderer.FrameInputs frame = new FluidRenderer.FrameInputs(
                new Matrix4f(LevelProjection.get(camera)),
                view,
                inverseViewRotation,
                sunView,
                sunWorld,
                skyColor,
                horizonColor,
                daylight,
                skyVisibility,
                toLocal(camera.pos, origin),
                (now - startNanos) / 1_000_000_000f,
                WaterContact.cameraUnderwater(),
                densityField,
                midField,
                farField,
                simulation.volume(),
                simulation.colliderLocal(),
                simulation.colliderHeight());

        if (IrisCompat.shaderPackInUse()) {
            // With a shader pack the frame is drawn later, in renderDeferred().
            deferredFrame = frame;
            deferredTarget = mainTarget;
        } else {
            renderFrame(mainTarget, frame);
        }
    }

    /**
     * Runs the deferred jelly, lava and stored-fluid renders, then draws the water
     * frame captured in {@link #render}, if any.
     */
    public static void renderDeferred() {
        JellyManager.renderDeferred();
        LavaManager.renderDeferred();
        StoredFluidRenderer.renderDeferred();
        FluidRenderer.FrameInputs frame = deferredFrame;
        RenderTarget target = deferredTarget;
        deferredFrame = null;
        deferredTarget = null;
        if (frame == null || !hasWater()) {
            return;
        }
        renderFrame(target, frame);
    }

    private static void renderFrame(RenderTarget mainTarget, FluidRenderer.FrameInputs frame) {
        try (GpuTimer.Section t = GpuTimer.section("water.render")) {
            // Hand the renderer the simulation's buffers and particle count.
            renderer.render(mainTarget, simulation.positionBuffer(), simulation.densityBuffer(), simulation.particleCount(), frame);
        }
    }
}
