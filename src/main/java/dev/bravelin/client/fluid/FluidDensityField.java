package dev.bravelin.client.fluid;

import static org.lwjgl.opengl.GL46C.*;

import dev.bravelin.client.gl.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.lwjgl.system.MemoryStack;

/**
 * A density grid splatted from the fluid particles, resolved into a 3D
 * texture and probed asynchronously. The factory methods build the water and
 * lava tiers; each field owns its own buffers, texture and origin.
 */
public final class FluidDensityField implements AutoCloseable {
    /**
     * Probes per read-back; the probe buffer holds exactly this many floats.
     */
    public static final int MAX_PROBES = 32;
    private static final int BRICK = 8;
    private final ShaderProgram splat = ShaderProgram.compute("fluid/density_splat.comp");
    private final ShaderProgram resolve = ShaderProgram.compute("fluid/density_resolve.comp");
    private final ShaderProgram probe = ShaderProgram.compute("fluid/density_probe.comp");

    private final float cell;
    private final int dimX;
    private final int dimY;
    private final int dimZ;
    private final int countBuffer;
    private final int probeBuffer;
    private final int brickBuffer;
    private final int texture;
    private final int sampler;
    private final Vector3f origin = new Vector3f();
    /**
     * Margin kept around the focus bounds when {@link #update} re-fits the
     * snapped origin so the focused region stays inside the grid.
     */
    private static final float FOCUS_MARGIN = 2.0f;

    private final Vector3f focusMin = new Vector3f();
    private final Vector3f focusMax = new Vector3f();
    private boolean focused;
    /**
     * A grid this one must enclose; {@link #update} picks a whole-cell origin
     * that keeps the inner grid inside this one when such an origin exists.
     */
    private FluidDensityField inner;
    // Pins the origin at the volume corner instead of following the camera.
    private boolean wholeDomain;

    private final float[] probeResults = new float[MAX_PROBES];
    private long probeFence;


    /**
     * Grid size in metres is dim * cell. Near is 32x16x32, mid 48x24x48, far 96x48x96, lavaNear
     * 32x16x32, lavaFar 64x32x64. lavaOuter at 1 m cells matches the 128x96x128 volume.
     */
    public static FluidDensityField near() {
        return new FluidDensityField(0.125f, 256, 128, 256,
                FluidSimulation.WATER_PARTICLES_PER_BUCKET);
    }

    public static FluidDensityField mid() {
        return new FluidDensityField(0.25f, 192, 96, 192,
                FluidSimulation.WATER_PARTICLES_PER_BUCKET);
    }

    public static FluidDensityField far() {
        return new FluidDensityField(0.5f, 192, 96, 192,
                FluidSimulation.WATER_PARTICLES_PER_BUCKET);
    }

    public static FluidDensityField lavaNear() {
        return new FluidDensityField(0.25f, 128, 64, 128,
                FluidSimulation.LAVA.particlesPerBucket());
    }

    public static FluidDensityField lavaFar() {
        return new FluidDensityField(0.5f, 128, 64, 128,
                FluidSimulation.LAVA.particlesPerBucket());
    }

    /**
     * The outer lava field: 1 m cells with the origin fixed at the volume
     * corner instead of following the camera.
     */
    public static FluidDensityField lavaOuter() {
        FluidDensityField field = new FluidDensityField(1.0f, 128, 96, 128,
                FluidSimulation.LAVA.particlesPerBucket());
        field.wholeDomain = true;
        return field;
    }

    private FluidDensityField(float cell, int dimX, int dimY, int dimZ, int particlesPerBlock) {
        this.cell = cell;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;

        this.countBuffer = glCreateBuffers();
        // One uint counter per cell. Near has 256*128*256 = 8,388,608 cells, which is 32 MiB.
        glNamedBufferStorage(this.countBuffer, cellCount() * 4L, GL_DYNAMIC_STORAGE_BIT);
        this.probeBuffer = glCreateBuffers();
        glNamedBufferStorage(this.probeBuffer, MAX_PROBES * 4L, GL_DYNAMIC_STORAGE_BIT);

        // One counter per brick of BRICK^3 cells.
        long bricks = (long) ceilDiv(dimX, BRICK) * ceilDiv(dimY, BRICK) * ceilDiv(dimZ, BRICK);
        this.brickBuffer = glCreateBuffers();
        // Near has 32*16*32 = 16384 bricks; mid has 24*12*24 = 6912.
        glNamedBufferStorage(this.brickBuffer, bricks * 4L, GL_DYNAMIC_STORAGE_BIT);

        this.texture = glCreateTextures(GL_TEXTURE_3D);
        glTextureStorage3D(this.texture, 1, GL_R16F, dimX, dimY, dimZ);
        this.sampler = glCreateSamplers();
        glSamplerParameteri(this.sampler, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glSamplerParameteri(this.sampler, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        for (int pname : new int[] {GL_TEXTURE_WRAP_S, GL_TEXTURE_WRAP_T, GL_TEXTURE_WRAP_R}) {
            // Border wrapping with a zero border colour makes samples outside the grid read as
            // zero density instead of repeating edge cells.
            glSamplerParameteri(this.sampler, pname, GL_CLAMP_TO_BORDER);
        }
        glSamplerParameterfv(this.sampler, GL_TEXTURE_BORDER_COLOR, new float[] {0f, 0f, 0f, 0f});

        for (ShaderProgram grid : new ShaderProgram[] {this.splat, this.resolve, this.probe}) {
            setGridUniforms(grid);
        }
        // Reciprocal of the weight the resolve treats as a full cell.
        float fullWeight = 64.0f * particlesPerBlock * cell * cell * cell;
        // At cell 0.125, cell^3 = 1/512, so the full weight is particlesPerBlock / 8.
        this.resolve.setFloat("uInvFullCount", 1f / fullWeight);
        this.resolve.setIVec3("uVolumeSize", WorldVoxelVolume.SIZE_X, WorldVoxelVolume.SIZE_Y, WorldVoxelVolume.SIZE_Z);
    }

    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    public float cell() {
        return this.cell;
    }

    public int dimX() {
        return this.dimX;
    }

    public int dimY() {
        return this.dimY;
    }

    public int dimZ() {
        return this.dimZ;
    }

    public long cellCount() {
        return (long) this.dimX * this.dimY * this.dimZ;
    }

    /**
     * Sets the volume-local bounds that {@link #update} keeps inside the grid
     * with a margin, still snapping the origin to whole cells.
     */
    public void focusOn(Vector3fc min, Vector3fc max) {
        this.focused = true;
        this.focusMin.set(min);
        this.focusMax.set(max);
    }

    /**
     * Widens the focus bounds to include {@code point}. No-op while no focus is set.
     */
    public void focusInclude(Vector3fc point) {
        if (this.focused) {
            this.focusMin.min(point);
            this.focusMax.max(point);
        }
    }

    /** Forgets the last focus. */
    public void clearFocus() {
        this.focused = false;
    }

    /**
     * Makes {@link #update} keep the given grid inside this one.
     */
    public void nestAround(FluidDensityField inner) {
        this.inner = inner;
    }

    /**
     * Valid origins run from hi (the far end still covers boundMax + margin) up to lo (the grid
     * still starts before boundMin - margin). When the focus is wider than the grid, hi > lo and
     * the origin is clamped between them instead. Example with cell 0.25, dim 192 (48 m) and focus
     * 10..20: lo = 8, hi = -26, so an origin of 12 becomes 8.
     */
    private float fit(float originV, float boundMin, float boundMax, int dim) {
        float lo = boundMin - FOCUS_MARGIN;
        float hi = boundMax + FOCUS_MARGIN - dim * this.cell;
        float origin = (hi <= lo)
                ? Math.clamp(originV, hi, lo)
                : Math.clamp(originV, lo, hi);
        return (float) Math.floor(origin / this.cell) * this.cell;
    }

    /**
     * Clamps to a whole-cell origin that keeps the inner grid inside this one;
     * when no such origin exists the given origin is kept.
     */
    private float enclose(float originV, float innerMin, float innerSize, int dim) {
        // lo is the lowest whole-cell origin whose far end reaches the inner far end; hi is the
        // highest one at or below the inner start. For 0.5 m x 192 around an inner grid at 10 that
        // is 48 m long, that gives lo = -38 and hi = 10.
        float lo = (float) Math.ceil((innerMin + innerSize - dim * this.cell) / this.cell) * this.cell;
        float hi = (float) Math.floor(innerMin / this.cell) * this.cell;
        return lo <= hi ? Math.clamp(originV, lo, hi) : originV;
    }

    /**
     * The grid's volume-local corner, snapped to whole cells.
     */
    public Vector3fc origin() {
        return this.origin;
    }

    public void setGridUniforms(ShaderProgram grid) {
        grid.setIVec3("uGridDims", this.dimX, this.dimY, this.dimZ);
        grid.setFloat("uGridCell", this.cell);
    }

    /**
     * Rebuilds the density volume from the current particle buffer and kicks an
     * async probe read-back. Skips the read-back and keeps the last results
     * while a previous one is still in flight (see {@link #pollProbes}).
     */
    public void update(int positionBuffer, int densityBuffer, int particleCount,
                       WorldVoxelVolume solids, Vector3fc cameraLocal, float[] probesLocal) {
        // Default origin centres the camera in X and Z and places it 3/4 of the way up in Y. Near
        // with camera y 40 gives 40/0.125 - 96 = 224 cells, so the origin is 28 m: 12 m below and
        // 4 m above the camera.
        this.origin.set(
                (float) Math.floor(cameraLocal.x() / this.cell - this.dimX / 2.0) * this.cell,
                (float) Math.floor(cameraLocal.y() / this.cell - this.dimY * 0.75) * this.cell,
                (float) Math.floor(cameraLocal.z() / this.cell - this.dimZ / 2.0) * this.cell);
        if (this.wholeDomain) {
            this.origin.set(0f, 0f, 0f);
        } else {
            if (this.focused) {
                this.origin.set(
                        fit(this.origin.x, this.focusMin.x, this.focusMax.x, this.dimX),
                        fit(this.origin.y, this.focusMin.y, this.focusMax.y, this.dimY),
                        fit(this.origin.z, this.focusMin.z, this.focusMax.z, this.dimZ));
            }
            // This reads the inner grid's origin as it is now, so the inner field must be updated
            // first in a frame. Enclosing runs after fitting, so it wins over the focus.
            if (this.inner != null && !this.wholeDomain) {
                FluidDensityField in = this.inner;
                this.origin.set(
                        enclose(this.origin.x, in.origin.x, in.dimX * in.cell, this.dimX),
                        enclose(this.origin.y, in.origin.y, in.dimY * in.cell, this.dimY),
                        enclose(this.origin.z, in.origin.z, in.dimZ * in.cell, this.dimZ));
            }
        }
        // All three passes must agree on the origin, or splat, resolve and probe index different
        // cells.
        for (ShaderProgram grid : new ShaderProgram[] {this.splat, this.resolve, this.probe}) {
            grid.setVec3("uGridOrigin", this.origin);
        }
        // Splat accumulates into these counters, so they are zeroed on every update.
        glClearNamedBufferData(this.countBuffer, GL_R32UI, GL_RED_INTEGER, GL_UNSIGNED_INT, (ByteBuffer) null);
        glClearNamedBufferData(this.brickBuffer, GL_R32UI, GL_RED_INTEGER, GL_UNSIGNED_INT, (ByteBuffer) null);

        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, positionBuffer);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 11, this.countBuffer);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 17, densityBuffer);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 18, this.brickBuffer);
        this.splat.setUint("uParticleCount", particleCount);
        this.splat.dispatch(particleCount, 256);
        // Resolve reads the splat counters, so their writes must be visible first.
        glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);

        glBindImageTexture(0, this.texture, 0, true, 0, GL_WRITE_ONLY, GL_R16F);
        solids.bind(16);
        this.resolve.dispatch3D(this.dimX, this.dimY, this.dimZ, 4);
        // Makes the image writes visible to later sampling of the texture through bind().
        glMemoryBarrier(GL_TEXTURE_FETCH_BARRIER_BIT);
        glBindImageTexture(0, 0, 0, false, 0, GL_READ_ONLY, GL_R8);
        glBindTextureUnit(16, 0);

        // Probes are xyz triples; 10 floats give 3 probes, and the count is capped at 32. While a
        // read-back is pending, no new probe runs and pollProbes keeps the old results.
        if (this.probeFence == 0 && probesLocal.length > 0) {
            int count = Math.min(probesLocal.length / 3, MAX_PROBES);
            this.probe.setVec3Array("uProbes", probesLocal);
            this.probe.setInt("uProbeCount", count);
            bind(20);
            glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 12, this.probeBuffer);
            // 32 invocations in groups of 32 is a single group; uProbeCount limits which
            // invocations do work.
            this.probe.dispatch(MAX_PROBES, MAX_PROBES);
            glMemoryBarrier(GL_BUFFER_UPDATE_BARRIER_BIT);
            glBindTextureUnit(20, 0);
            glBindSampler(20, 0);
            this.probeFence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        }
    }

    /**
     * @return whether the in-flight probe read-back just landed
     */
    public boolean pollProbes(float[] out) {
        if (this.probeFence == 0) {
            return false;
        }
        // This is a non-blocking check, as in FluidCells.poll().
        int status = glClientWaitSync(this.probeFence, 0, 0);
        if (status != GL_ALREADY_SIGNALED && status != GL_CONDITION_SATISFIED) {
            return false;
        }
        glDeleteSync(this.probeFence);
        this.probeFence = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer view = stack.mallocFloat(MAX_PROBES);
            glGetNamedBufferSubData(this.probeBuffer, 0, view);
            view.get(this.probeResults);
        }
        // All 32 slots are read back, but only the first min(out.length, 32) are copied out.
        System.arraycopy(this.probeResults, 0, out, 0, Math.min(out.length, MAX_PROBES));
        return true;
    }

    public void bind(int unit) {
        glBindTextureUnit(unit, this.texture);
        glBindSampler(unit, this.sampler);
    }

    @Override
    public void close() {
        if (this.probeFence != 0) {
            glDeleteSync(this.probeFence);
        }
        glDeleteBuffers(new int[] {this.countBuffer, this.probeBuffer, this.brickBuffer});
        glDeleteTextures(this.texture);
        glDeleteSamplers(this.sampler);
        this.splat.close();
        this.resolve.close();
        this.probe.close();
    }
}
