package dev.bravelin.client.gl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.lwjgl.opengl.GL46C;

/**
 * A linked GLSL program loaded from {@code assets/bravelin/shaders/<path>} on the class path.
 *
 * <p>Uniforms are set with {@code glProgramUniform*}, so they work whether or not the program is
 * bound (callers set them in constructors and before dispatches). Locations are cached by name; a
 * uniform the compiler removed (location -1) is ignored, since callers push one set of uniforms to
 * programs that use only part of it. Samplers, images and buffers carry their bindings in the GLSL.
 */
public final class ShaderProgram {
    private static final String ROOT = "assets/bravelin/shaders/";

    private final int id;
    private final Map<String, Integer> locations = new HashMap<>();

    private ShaderProgram(int id) {
        this.id = id;
    }

    /**
     * Compiles and links a compute program.
     *
     * @throws RuntimeException when the file is missing or does not compile or link, with GL's log
     */
    public static ShaderProgram compute(String path) {
        return link(new String[] {path}, new int[] {GL46C.GL_COMPUTE_SHADER});
    }

    /**
     * Compiles and links a vertex and fragment program.
     *
     * @throws RuntimeException when a file is missing or does not compile or link, with GL's log
     */
    public static ShaderProgram graphics(String vert, String frag) {
        return link(new String[] {vert, frag}, new int[] {GL46C.GL_VERTEX_SHADER, GL46C.GL_FRAGMENT_SHADER});
    }

    private static ShaderProgram link(String[] paths, int[] types) {
        // Sources are read first, so a missing file creates no GL objects.
        String[] sources = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            sources[i] = read(paths[i]);
        }
        int program = GL46C.glCreateProgram();
        int[] shaders = new int[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                shaders[i] = GL46C.glCreateShader(types[i]);
                GL46C.glShaderSource(shaders[i], sources[i]);
                GL46C.glCompileShader(shaders[i]);
                if (GL46C.glGetShaderi(shaders[i], GL46C.GL_COMPILE_STATUS) == GL46C.GL_FALSE) {
                    throw new RuntimeException("Shader " + paths[i] + " does not compile: "
                            + GL46C.glGetShaderInfoLog(shaders[i]));
                }
                GL46C.glAttachShader(program, shaders[i]);
            }
            GL46C.glLinkProgram(program);
            if (GL46C.glGetProgrami(program, GL46C.GL_LINK_STATUS) == GL46C.GL_FALSE) {
                throw new RuntimeException("Shader program " + String.join(" + ", paths) + " does not link: "
                        + GL46C.glGetProgramInfoLog(program));
            }
        } catch (RuntimeException e) {
            GL46C.glDeleteProgram(program);
            throw e;
        } finally {
            // A linked program keeps working once its shaders are deleted.
            for (int shader : shaders) {
                if (shader != 0) {
                    GL46C.glDeleteShader(shader);
                }
            }
        }
        return new ShaderProgram(program);
    }

    private static String read(String path) {
        String name = ROOT + path;
        ClassLoader loader = ShaderProgram.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(name);
        if (in == null && Thread.currentThread().getContextClassLoader() != null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        }
        if (in == null) {
            throw new RuntimeException("Shader " + name + " is missing from the class path");
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read shader " + name, e);
        }
    }

    /** Binds the program for draws. */
    public void use() {
        GL46C.glUseProgram(id);
    }

    /**
     * Runs a compute program over {@code count} invocations in groups of {@code local} (the shader's
     * local size), then waits for its storage-buffer writes, so the next dispatch sees them.
     */
    public void dispatch(int count, int local) {
        GL46C.glUseProgram(id);
        GL46C.glDispatchCompute(Math.ceilDiv(count, local), 1, 1);
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT);
    }

    /** Runs a compute program over an x × y × z grid with a local size of {@code local} on each axis. */
    public void dispatch3D(int x, int y, int z, int local) {
        GL46C.glUseProgram(id);
        GL46C.glDispatchCompute(Math.ceilDiv(x, local), Math.ceilDiv(y, local), Math.ceilDiv(z, local));
        GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT);
    }

    private int location(String name) {
        return locations.computeIfAbsent(name, n -> GL46C.glGetUniformLocation(id, n));
    }

    /** Sets a {@code float}. */
    public void setFloat(String name, float value) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniform1f(id, location, value);
        }
    }

    /** Sets an {@code int} or {@code bool}. */
    public void setInt(String name, int value) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniform1i(id, location, value);
        }
    }

    /** Sets a {@code uint}; the int's bits are taken as unsigned. */
    public void setUint(String name, int value) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniform1ui(id, location, value);
        }
    }

    /** Sets an {@code ivec2}. */
    public void setIVec2(String name, int x, int y) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniform2i(id, location, x, y);
        }
    }

    /** Sets an {@code ivec3}. */
    public void setIVec3(String name, int x, int y, int z) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniform3i(id, location, x, y, z);
        }
    }

    /** Sets a {@code vec3}. */
    public void setVec3(String name, float x, float y, float z) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniform3f(id, location, x, y, z);
        }
    }

    /** Sets a {@code vec3}. */
    public void setVec3(String name, Vector3fc value) {
        setVec3(name, value.x(), value.y(), value.z());
    }

    /** Sets a {@code float[]} from its first element. */
    public void setFloatArray(String name, float[] values) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniform1fv(id, location, values);
        }
    }

    /** Sets a {@code vec3[]} from x, y, z triples; a trailing partial triple is left out. */
    public void setVec3Array(String name, float[] xyz) {
        int location = location(name);
        if (location >= 0 && xyz.length >= 3) {
            GL46C.glProgramUniform3fv(id, location, xyz);
        }
    }

    /** Sets a {@code mat3}. */
    public void setMat3(String name, Matrix3fc value) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniformMatrix3fv(id, location, false, value.get(new float[9]));
        }
    }

    /** Sets a {@code mat4}. */
    public void setMat4(String name, Matrix4fc value) {
        int location = location(name);
        if (location >= 0) {
            GL46C.glProgramUniformMatrix4fv(id, location, false, value.get(new float[16]));
        }
    }

    /** Deletes the program. */
    public void close() {
        GL46C.glDeleteProgram(id);
    }
}
