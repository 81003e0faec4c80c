// Stand-in for the game's GameRenderer (net.minecraft.client.renderer), written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.backend.opengl.GlBackend;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.sdl.SDLEvents;

/**
 * Draws each frame into the main render target and shows it in the SDL window. For the game loop,
 * all on the client thread:
 * <ul>
 * <li>{@link #openWindow}: once, before ClientLifecycleEvents.CLIENT_STARTED. GlBackend.createWindow
 * (GL 3.3 core attributes, SDL window), then GlBackend.createDevice (GlDevice: the GL context, made
 * current), then the main target, reverse-Z clip control.</li>
 * <li>{@link #render}: each frame. Clears to the sky colour and depth 0, draws solid blocks near the
 * camera as untextured cubes (depth GL_GREATER), extracts block-entity render states in view, fires
 * LevelRenderEvents.END_MAIN and END, blits the target to the window and swaps. Without a level only the
 * clear and the blit run.</li>
 * <li>{@link #close}: at shutdown.</li>
 * </ul>
 */
public class GameRenderer implements AutoCloseable {
    private static final SubmitNodeCollector NO_SUBMITS = new SubmitNodeCollector() { };
    private static final int CUBE_RADIUS = 48;
    private static final int CUBE_HEIGHT = 32;
    private static final int REMESH_FRAMES = 20;
    private static final String VERTEX = """
        #version 330 core
        layout(location = 0) in vec3 aPos;
        layout(location = 1) in vec3 aColor;
        uniform mat4 uViewProj;
        uniform vec3 uOffset;
        uniform float uLight;
        out vec3 vColor;
        void main() {
            vColor = aColor * uLight;
            gl_Position = uViewProj * vec4(aPos + uOffset, 1.0);
        }
        """;
    private static final String FRAGMENT = """
        #version 330 core
        in vec3 vColor;
        out vec4 fragColor;
        void main() {
            fragColor = vec4(vColor, 1.0);
        }
        """;

    private final Minecraft minecraft;
    private final LevelRenderState levelState = new LevelRenderState();
    private GlDevice device;
    private RenderTarget mainTarget;
    private int program;
    private int vao;
    private int vbo;
    private int vertexCount;
    private BlockPos meshOrigin;
    private int framesSinceMesh;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The target the level is drawn into; null until the window is open. */
    public RenderTarget mainRenderTarget() {
        return mainTarget;
    }

    /**
     * Here the renderer makes the SDL window, the device and the main target itself, and close
     * frees them. In the game, the client's Window class owns the window, and the main render
     * target is reached through Minecraft rather than through GameRenderer.
     */
    public void openWindow(String title, int width, int height) {
        GlBackend backend = new GlBackend();
        long window = backend.createWindow(title, width, height);
        device = backend.createDevice(window);
        mainTarget = new RenderTarget(width, height);
        GL45C.glClipControl(GL45C.GL_LOWER_LEFT, GL45C.GL_ZERO_TO_ONE);
        program = GL45C.glCreateProgram();
        int vs = compile(GL45C.GL_VERTEX_SHADER, VERTEX);
        int fs = compile(GL45C.GL_FRAGMENT_SHADER, FRAGMENT);
        GL45C.glAttachShader(program, vs);
        GL45C.glAttachShader(program, fs);
        GL45C.glLinkProgram(program);
        GL45C.glDeleteShader(vs);
        GL45C.glDeleteShader(fs);
        vao = GL45C.glCreateVertexArrays();
        vbo = GL45C.glCreateBuffers();
        GL45C.glVertexArrayVertexBuffer(vao, 0, vbo, 0, 6 * Float.BYTES);
        for (int attribute = 0; attribute < 2; attribute++) {
            GL45C.glEnableVertexArrayAttrib(vao, attribute);
            GL45C.glVertexArrayAttribFormat(vao, attribute, 3, GL45C.GL_FLOAT, false, attribute * 3 * Float.BYTES);
            GL45C.glVertexArrayAttribBinding(vao, attribute, 0);
        }
    }

    private static int compile(int type, String source) {
        int shader = GL45C.glCreateShader(type);
        GL45C.glShaderSource(shader, source);
        GL45C.glCompileShader(shader);
        if (GL45C.glGetShaderi(shader, GL45C.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("Cube shader: " + GL45C.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void render(float partialTick) {
        if (mainTarget == null) {
            return;
        }
        SDLEvents.SDL_PumpEvents();
        SDLEvents.SDL_FlushEvents(SDLEvents.SDL_EVENT_FIRST, SDLEvents.SDL_EVENT_LAST);
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        boolean inWorld = level != null && player != null;
        if (inWorld) {
            extractCamera(player, partialTick);
            extractSky(level);
        }
        Vector3f sky = levelState.skyRenderState.skyColor != null ? levelState.skyRenderState.skyColor
            : new Vector3f();
        int fbo = mainTarget.framebuffer();
        GlStateManager._glBindFramebuffer(GL45C.GL_FRAMEBUFFER, fbo);
        GL45C.glViewport(0, 0, mainTarget.width, mainTarget.height);
        GlStateManager._disableScissorTest();
        GlStateManager._colorMask(15);
        GlStateManager._depthMask(true);
        GL45C.glClearNamedFramebufferfv(fbo, GL45C.GL_COLOR, 0, new float[] {sky.x, sky.y, sky.z, 1.0F});
        GL45C.glClearNamedFramebufferfv(fbo, GL45C.GL_DEPTH, 0, new float[] {0.0F});
        if (inWorld) {
            drawCubes(level);
            extractBlockEntities(level, partialTick);
            LevelRenderContext context = new LevelRenderContext(levelState, this);
            LevelRenderEvents.END_MAIN.invoker().endMain(context);
            LevelRenderEvents.END.invoker().end(context);
        }
        GlStateManager._disableScissorTest();
        GL45C.glBlitNamedFramebuffer(fbo, 0, 0, 0, mainTarget.width, mainTarget.height,
            0, 0, mainTarget.width, mainTarget.height, GL45C.GL_COLOR_BUFFER_BIT, GL45C.GL_NEAREST);
        device.swap();
    }

    private void extractCamera(LocalPlayer player, float partialTick) {
        CameraRenderState camera = levelState.cameraRenderState;
        camera.pos = player.getPosition(partialTick).add(0.0, player.getEyeHeight(), 0.0);
        camera.viewRotationMatrix.rotationX((float) Math.toRadians(player.getXRot()))
            .rotateY((float) Math.toRadians(player.getYRot() + 180.0F));
        camera.fov = minecraft.options.fov().get();
        // Near and far swapped: depth 1 at the near plane, 0 at the far plane (reverse-Z).
        camera.projectionMatrix.setPerspective((float) Math.toRadians(camera.fov),
            (float) mainTarget.width / mainTarget.height, camera.far, camera.near, true);
    }

    /** The sun is overhead at day time 6000 (angle 0) and below the horizon from 12000 to 24000. */
    private void extractSky(ClientLevel level) {
        SkyRenderState sky = levelState.skyRenderState;
        sky.sunAngle = (float) ((level.getDayTime() % 24000L / 24000.0 - 0.25) * 2.0 * Math.PI);
        float daylight = Math.clamp((float) Math.cos(sky.sunAngle) * 2.0F + 0.5F, 0.05F, 1.0F);
        sky.skyColor = new Vector3f(0.47F, 0.65F, 1.0F).mul(daylight);
    }

    private void drawCubes(ClientLevel level) {
        CameraRenderState camera = levelState.cameraRenderState;
        BlockPos eye = BlockPos.containing(camera.pos);
        if (meshOrigin == null || ++framesSinceMesh >= REMESH_FRAMES || !meshOrigin.closerThan(eye, 16.0)) {
            mesh(level, eye);
        }
        Matrix4f viewProj = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL45C.GL_GREATER);
        GlStateManager._disableBlend(0);
        GlStateManager._disableCull();
        GL45C.glUseProgram(program);
        GL45C.glProgramUniformMatrix4fv(program, GL45C.glGetUniformLocation(program, "uViewProj"), false,
            viewProj.get(new float[16]));
        GL45C.glProgramUniform3f(program, GL45C.glGetUniformLocation(program, "uOffset"),
            (float) (meshOrigin.getX() - camera.pos.x), (float) (meshOrigin.getY() - camera.pos.y),
            (float) (meshOrigin.getZ() - camera.pos.z));
        Vector3f sky = levelState.skyRenderState.skyColor;
        GL45C.glProgramUniform1f(program, GL45C.glGetUniformLocation(program, "uLight"),
            Math.max(0.2F, sky.z));
        GL45C.glBindVertexArray(vao);
        GL45C.glDrawArrays(GL45C.GL_TRIANGLES, 0, vertexCount);
        GL45C.glBindVertexArray(0);
        GL45C.glUseProgram(0);
    }

    /** Builds the faces of solid blocks around the eye that touch a non-solid neighbour. */
    private void mesh(ClientLevel level, BlockPos eye) {
        meshOrigin = eye;
        framesSinceMesh = 0;
        FloatArrayList vertices = new FloatArrayList();
        // down to the bottom of the world, so the ground shows from high up too
        int minY = level.getMinY();
        for (int x = -CUBE_RADIUS; x <= CUBE_RADIUS; x++) {
            for (int z = -CUBE_RADIUS; z <= CUBE_RADIUS; z++) {
                for (int y = minY - eye.getY(); y <= CUBE_HEIGHT; y++) {
                    BlockPos pos = new BlockPos(eye.getX() + x, eye.getY() + y, eye.getZ() + z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !state.canOcclude()) {
                        continue;
                    }
                    int hash = state.getBlock().getDescriptionId().hashCode();
                    for (Direction face : Direction.values()) {
                        if (!level.getBlockState(pos.relative(face)).canOcclude()) {
                            addFace(vertices, x, y, z, face, hash);
                        }
                    }
                }
            }
        }
        vertexCount = vertices.size() / 6;
        GL45C.glNamedBufferData(vbo, vertices.toFloatArray(), GL45C.GL_DYNAMIC_DRAW);
    }

    private static void addFace(FloatArrayList out, int x, int y, int z, Direction face, int hash) {
        int[] c = switch (face) {
            case DOWN -> new int[] {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1};
            case UP -> new int[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
            case NORTH -> new int[] {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0};
            case SOUTH -> new int[] {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1};
            case WEST -> new int[] {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0};
            case EAST -> new int[] {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1};
        };
        float shade = switch (face) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
        // Each block kind gets its own grey-ish tint from its id, so shapes stay readable.
        float r = shade * (0.45F + 0.4F * (hash & 0xFF) / 255.0F);
        float g = shade * (0.45F + 0.4F * (hash >>> 8 & 0xFF) / 255.0F);
        float b = shade * (0.45F + 0.4F * (hash >>> 16 & 0xFF) / 255.0F);
        for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
            out.add(x + c[corner * 3]);
            out.add(y + c[corner * 3 + 1]);
            out.add(z + c[corner * 3 + 2]);
            out.add(r);
            out.add(g);
            out.add(b);
        }
    }

    /** Runs each registered renderer's state extraction for block entities within its view distance. */
    private void extractBlockEntities(ClientLevel level, float partialTick) {
        Vec3 camera = levelState.cameraRenderState.pos;
        for (BlockEntity blockEntity : level.getChunks().stream().flatMap(c -> c.blockEntities.values().stream()).toList()) {
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = BlockEntityRenderers.get(blockEntity.getType());
            int reach = renderer == null ? 0 : renderer.getViewDistance();
            if (renderer != null && Vec3.atCenterOf(blockEntity.getBlockPos()).distanceToSqr(camera) <= (double) reach * reach) {
                BlockEntityRenderState state = renderer.createRenderState();
                renderer.extractRenderState(blockEntity, state, partialTick, camera, null);
                renderer.submit(state, new PoseStack(), NO_SUBMITS, levelState.cameraRenderState);
            }
        }
    }

    @Override
    public void close() {
        if (mainTarget != null) {
            GL45C.glDeleteProgram(program);
            GL45C.glDeleteVertexArrays(vao);
            GL45C.glDeleteBuffers(vbo);
            mainTarget.close();
            device.close();
            mainTarget = null;
        }
    }
}
