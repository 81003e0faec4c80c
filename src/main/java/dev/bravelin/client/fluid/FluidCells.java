package dev.bravelin.client.fluid;

import static org.lwjgl.opengl.GL46C.*;

import dev.bravelin.client.gl.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.joml.Vector3fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Measures the occupied fluid cells of the volume on the GPU and reads their
 * bounds and cell list back asynchronously through a fence.
 */
public final class FluidCells implements AutoCloseable {
    /**
     * Cap on the cell list read back, 16384 entries; any larger count from the shader is clamped
     * in poll().
     */
    public static final int MAX_CELLS = 1 << 14;
    private static final int HEADER_INTS = 8; // 3 min + 3 max + 1 count + pad

    /**
     * One occupancy int per voxel of the 128x96x128 volume (1,572,864 ints, 6 MiB). This must
     * match uVolumeSize below.
     */
    private static final int VOXELS = WorldVoxelVolume.SIZE_X * WorldVoxelVolume.SIZE_Y * WorldVoxelVolume.SIZE_Z;

    private final ShaderProgram program = ShaderProgram.compute("fluid/fluid_cells.comp");
    private final int occupancy;
    private final int result;
    private long fence;

    private final int[] boundsMin = new int[3];
    private final int[] boundsMax = new int[3];
    private int[] cells = new int[0];
    private boolean hasResult;

    public FluidCells(int filledCount) {
        occupancy = glCreateBuffers();
        glNamedBufferStorage(occupancy, VOXELS * 4L, GL_DYNAMIC_STORAGE_BIT);
        result = glCreateBuffers();
        // Layout: 8 header ints, then up to MAX_CELLS cell ints, so 32 + 65536 bytes.
        glNamedBufferStorage(result, HEADER_INTS * 4L + 4L * MAX_CELLS, GL_DYNAMIC_STORAGE_BIT);
        program.setIVec3("uVolumeSize", WorldVoxelVolume.SIZE_X, WorldVoxelVolume.SIZE_Y, WorldVoxelVolume.SIZE_Z);
        program.setUint("uMaxCells", MAX_CELLS);
        program.setUint("uFilledCount", filledCount);
    }

    public boolean busy() {
        return fence != 0;
    }

    /**
     * Dispatches the measure pass over {@code particleCount} positions.
     * Returns without dispatching while the previous read-back is in flight or
     * when there is nothing to measure.
     */
    public void measure(int positionBuffer, int particleCount) {
        // Only one read-back can be in flight. Dispatching again before poll() retires the fence
        // would overwrite the result buffer while it is still pending.
        if (fence != 0 || particleCount == 0) {
            return;
        }
        glClearNamedBufferData(occupancy, GL_R32UI, GL_RED_INTEGER, GL_UNSIGNED_INT, (ByteBuffer) null);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Min is seeded with MAX_VALUE and max with -1 so the shader's min/max start from
            // empty. A max that stays -1 is what hasFluid() reads as "no fluid".
            glNamedBufferSubData(result, 0, stack.ints(
                    Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    -1, -1, -1,
                    0, 0));
        }
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, positionBuffer);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 11, occupancy);
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 12, result);
        program.setUint("uParticleCount", particleCount);
        program.dispatch(particleCount, 256);
        // The barrier makes the shader writes visible to glGetNamedBufferSubData once the fence
        // signals.
        glMemoryBarrier(GL_BUFFER_UPDATE_BARRIER_BIT);
        fence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
    }

    /**
     * Reads back a finished measure pass into the bounds and the cell list.
     *
     * @return {@code true} when this call retired a fence
     */
    public boolean poll() {
        if (fence == 0) {
            return false;
        }
        // The timeout is zero, so this never blocks. Any status other than signalled, including a
        // failed wait, keeps the fence for a later poll.
        int status = glClientWaitSync(fence, 0, 0);
        if (status != GL_ALREADY_SIGNALED && status != GL_CONDITION_SATISFIED) {
            return false;
        }
        glDeleteSync(fence);
        fence = 0;

        int[] header = new int[HEADER_INTS];
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer view = stack.mallocInt(HEADER_INTS);
            glGetNamedBufferSubData(result, 0, view);
            view.get(header);
        }
        System.arraycopy(header, 0, boundsMin, 0, 3);
        System.arraycopy(header, 3, boundsMax, 0, 3);
        // The clamp keeps the list read inside the MAX_CELLS ints allocated after the header.
        int count = Math.min(header[6], MAX_CELLS);
        cells = new int[count];
        if (count > 0) {
            // Up to 64 KiB can be too large for the thread-local MemoryStack, so this uses a heap
            // allocation that is freed in finally.
            IntBuffer view = MemoryUtil.memAllocInt(count);
            try {
                glGetNamedBufferSubData(result, HEADER_INTS * 4L, view);
                view.get(cells);
            } finally {
                MemoryUtil.memFree(view);
            }
        }
        hasResult = true;
        return true;
    }

    /**
     * @return at least one occupied cell exists in the volume at this read-back
     */
    public boolean hasFluid() {
        // boundsMax[0] is still -1 when no cell was counted (see the seed in measure).
        return hasResult && boundsMax[0] >= 0;
    }

    /**
     * @return the distance from the volume-local point to the bounding box of
     *         the occupied cells (0 inside it or when there is no fluid)
     */
    public float distanceTo(Vector3fc point) {
        if (!hasFluid()) {
            return 0;
        }
        // A cell spans [min, max+1) on each axis. With min 10, max 12 and x 15, dx = max(-5, 2, 0)
        // = 2.
        float dx = Math.max(Math.max(boundsMin[0] - point.x(), point.x() - (boundsMax[0] + 1)), 0f);
        float dy = Math.max(Math.max(boundsMin[1] - point.y(), point.y() - (boundsMax[1] + 1)), 0f);
        float dz = Math.max(Math.max(boundsMin[2] - point.z(), point.z() - (boundsMax[2] + 1)), 0f);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * These return the live arrays; the next poll() overwrites them in place.
     */
    public int[] boundsMin() {
        return boundsMin;
    }

    public int[] boundsMax() {
        return boundsMax;
    }

    public int[] cells() {
        return cells;
    }

    /**
     * Forgets the last read-back.
     */
    public void reset() {
        // The fence is left alone, so a measure still in flight lands on the next poll().
        hasResult = false;
        cells = new int[0];
    }

    @Override
    public void close() {
        if (fence != 0) {
            glDeleteSync(fence);
        }
        glDeleteBuffers(new int[] {occupancy, result});
        program.close();
    }
}
