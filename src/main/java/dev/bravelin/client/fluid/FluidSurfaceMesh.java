package dev.bravelin.client.fluid;

import dev.bravelin.client.gl.ShaderProgram;

import org.lwjgl.opengl.GL46C;

/**
 * Extracts a surface mesh from a density field on the GPU with three compute passes. The
 * counter buffer doubles as the indirect draw command, so the CPU never reads back the size.
 * The isolevel is chosen per instance.
 */
public final class FluidSurfaceMesh implements AutoCloseable {
    /** Default vertex capacity. */
    public static final int MAX_VERTICES = 1 << 20;
    /**
     * Six indices per vertex, matching the constructor's own sizing.
     */
    public static final int MAX_INDICES = MAX_VERTICES * 6;
    private static final int VERTEX_BYTES = 32;
    /** Texture unit the density field is bound to. */
    private static final int DENSITY_UNIT = 20;
    // Shader storage binding points used by the passes.
    private static final int BINDING_VERTICES = 13;
    private static final int BINDING_CELLS = 14;
    private static final int BINDING_COUNTERS = 15;
    private static final int BINDING_INDICES = 16;

    private final FluidDensityField field;
    private final ShaderProgram vertices = ShaderProgram.compute("fluid/mesh_vertices.comp");
    private final ShaderProgram quads = ShaderProgram.compute("fluid/mesh_quads.comp");
    private final ShaderProgram finish = ShaderProgram.compute("fluid/mesh_finish.comp");
    private final int vertexBuffer;
    private final int indexBuffer;
    private final int cellBuffer;
    private final int counterBuffer;
    private final int vertexArray;

    public FluidSurfaceMesh(FluidDensityField field, float iso) {
        this(field, iso, MAX_VERTICES);
    }

    /** maxVertices sizes the vertex buffer; the index buffer holds six indices per vertex. */
    public FluidSurfaceMesh(FluidDensityField field, float iso, int maxVertices) {
        this.field = field;
        int maxIndices = maxVertices * 6;
        vertexBuffer = GL46C.glCreateBuffers();
        GL46C.glNamedBufferStorage(vertexBuffer, (long) maxVertices * VERTEX_BYTES, 0);
        indexBuffer = GL46C.glCreateBuffers();
        GL46C.glNamedBufferStorage(indexBuffer, (long) maxIndices * Integer.BYTES, 0);
        cellBuffer = GL46C.glCreateBuffers();
        GL46C.glNamedBufferStorage(cellBuffer, (long) field.cellCount() * Integer.BYTES, 0);
        counterBuffer = GL46C.glCreateBuffers();
        // Holds eight ints and is the only buffer created with dynamic storage, which build needs
        // to reset it from the CPU; the other buffers are written only on the GPU.
        GL46C.glNamedBufferStorage(counterBuffer, 32, GL46C.GL_DYNAMIC_STORAGE_BIT);

        // The vertex array carries only the index buffer; draw binds the vertex buffer as shader
        // storage instead of vertex attributes.
        vertexArray = GL46C.glCreateVertexArrays();
        GL46C.glVertexArrayElementBuffer(vertexArray, indexBuffer);

        // Both extraction passes share the field's grid parameters and the isolevel.
        for (ShaderProgram program : new ShaderProgram[]{vertices, quads}) {
            field.setGridUniforms(program);
            program.setFloat("uIso", iso);
        }
        vertices.setUint("uMaxVertices", maxVertices);
        quads.setUint("uMaxIndices", maxIndices);
        finish.setUint("uMaxIndices", maxIndices);
    }

    /** Rebuilds the mesh from the field's current density. */
    public void build() {
        FluidDensityField density = field;
        // Reset the counters; the second word is the indirect draw's instance count and starts at one.
        GL46C.glNamedBufferSubData(counterBuffer, 0, new int[]{0, 1, 0, 0, 0, 0, 0, 0});

        density.bind(DENSITY_UNIT);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, BINDING_VERTICES, vertexBuffer);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, BINDING_CELLS, cellBuffer);
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, BINDING_COUNTERS, counterBuffer);
        vertices.setVec3("uGridOrigin", density.origin());
        // Cells lie between density samples, hence one fewer per axis.
        vertices.dispatch3D(density.dimX() - 1, density.dimY() - 1, density.dimZ() - 1, 4);
        // Makes the vertex and cell writes visible to the quad pass.
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT);

        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, BINDING_INDICES, indexBuffer);
        quads.dispatch3D(density.dimX(), density.dimY(), density.dimZ(), 4);
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT);

        // Finalize the indirect draw command from the counters.
        finish.dispatch(1, 1);
        // The command and element array bits let the indirect draw read the count and indices
        // written here.
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT | GL46C.GL_COMMAND_BARRIER_BIT
                | GL46C.GL_ELEMENT_ARRAY_BARRIER_BIT);
    }

    /** Draws the last built mesh, binding its vertex buffer to {@code vertexBinding} for the shader. */
    public void draw(int vertexBinding) {
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, vertexBinding, vertexBuffer);
        GL46C.glBindVertexArray(vertexArray);
        GL46C.glBindBuffer(GL46C.GL_DRAW_INDIRECT_BUFFER, counterBuffer);
        GL46C.glDrawElementsIndirect(GL46C.GL_TRIANGLES, GL46C.GL_UNSIGNED_INT, 0);
        // Restores binding 0 so later draws do not read the counter buffer as their command.
        GL46C.glBindBuffer(GL46C.GL_DRAW_INDIRECT_BUFFER, 0);
    }

    @Override
    public void close() {
        GL46C.glDeleteBuffers(new int[]{vertexBuffer, indexBuffer, cellBuffer, counterBuffer});
        GL46C.glDeleteVertexArrays(vertexArray);
        vertices.close();
        quads.close();
        finish.close();
    }
}
