/*
 * Builds a triangle mesh of the stored water and lava cells on the CPU and draws it with its own
 * OpenGL program into the main render target. render() compares the cell-map versions, the
 * blocksChanged flag set by onBlockChanged and the camera distance against the last build. When
 * they differ, it calls build, which fills the shared static vertex and index arrays with lava
 * first and then water, and marks them for upload. draw uploads lazily, then draws lava opaque and
 * water blended; with a shader pack, render stores a Frame that renderDeferred draws later. All
 * state is static and shared across these calls.
 */
package dev.bravelin.client.fluid;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.bravelin.BraveLin;
import dev.bravelin.client.compat.IrisCompat;
import dev.bravelin.client.config.BraveLinConfig;
import dev.bravelin.client.gl.GlStateGuard;
import dev.bravelin.client.gl.GpuTimer;
import dev.bravelin.client.gl.LevelProjection;
import dev.bravelin.client.gl.ShaderProgram;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders the stored water and lava cells as a mesh built on the CPU from the cell maps.
 *
 * <p>Vertex positions are relative to a mesh origin near the camera; the mesh is rebuilt when the stored fluids
 * change, a block next to a fluid cell changes, or the camera moves too far from the origin.
 */
public final class StoredFluidRenderer {

  private static final int FLOATS_PER_VERTEX = 9; // vec3 position, vec3 normal, vec3 material/sky light/block light
  /**
   * Cells farther than this from the mesh origin on any axis are skipped; the horizontal limit is
   * further capped by the configured render reach.
   */
  private static final int DRAW_RADIUS = 160;
  /**
   * closerThan is strict, so a camera block 32 or more blocks from meshOrigin triggers a rebuild.
   */
  private static final int REBUILD_DISTANCE = 32;
  /**
   * Three seconds in nanoseconds: the delay before the one follow-up rebuild after a change.
   */
  private static final long SETTLE_NANOS = 3_000_000_000L;
  /**
   * Cells filled to less than 1/16 of a block count as empty and produce no faces; neighbouring
   * faces treat them the same way.
   */
  private static final float MIN_FRACTION = 0.0625F;

  /**
   * Horizontal neighbour offsets as {dx, dz}: +x, -x, +z, -z.
   */
  private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

  private static ShaderProgram program;
  private static int vertexArray;
  private static int vertexBuffer;
  private static int indexBuffer;
  /**
   * Latched on an initialization failure, so setup is not retried every frame.
   */
  private static boolean failed;

  /**
   * Reused across rebuilds and doubled by face() when full; only the first vertexCount *
   * FLOATS_PER_VERTEX floats are meaningful.
   */
  private static float[] vertices = new float[16 * 1024];
  private static int[] indices = new int[8 * 1024];
  private static int vertexCount;
  /**
   * Lava indices occupy [0, lavaIndexCount) and water indices follow them, so each can be drawn as
   * its own range.
   */
  private static int lavaIndexCount;
  private static int waterIndexCount;
  /**
   * Set by build and consumed by the next draw, which performs the GL upload.
   */
  private static boolean uploadPending;

  /**
   * All vertex positions are relative to this block, which keeps the floats small near the camera.
   */
  private static BlockPos meshOrigin = BlockPos.ZERO;

  /**
   * Cell-map versions the current mesh was built from, compared against the live versions on each
   * render.
   */
  private static int builtWaterVersion = -1;
  private static int builtLavaVersion = -1;
  private static long builtNanos;
  /**
   * False after a change-triggered rebuild until the follow-up rebuild has run.
   */
  private static boolean settled = true;
  /**
   * Set by onBlockChanged and cleared after each rebuild.
   */
  private static boolean blocksChanged;

  /**
   * GL texture ids currently attached to drawFbo; -1 forces the framebuffer to be created on the
   * first draw.
   */
  private static int boundColor = -1;
  private static int boundDepth = -1;
  private static int drawFbo;

  /**
   * Per-frame uniform values captured in render, so drawing can happen later in renderDeferred
   * with the same camera and sky.
   */
  private record Frame(
      Matrix4f projection,
      Matrix4f view,
      Vector3f offset,
      Vector3f patternOrigin,
      Vector3f sunWorld,
      Vector3f skyColor,
      Vector3f horizonColor,
      float daylight,
      float time) {}

  private static Frame deferredFrame;
  private static RenderTarget deferredTarget;

  /**
   * Reference point for the uTime uniform, in seconds since class initialization.
   */
  private static final long startNanos = System.nanoTime();

  private StoredFluidRenderer() {}

  /**
   * Creates the program, buffers and vertex array on first use. Any RuntimeException sets failed,
   * after which render returns early on every frame.
   */
  private static boolean ensureInitialized() {
    if (program != null) return true;
    if (failed) return false;
    try (GlStateGuard ignored = new GlStateGuard()) {
      program = ShaderProgram.graphics("fluid/stored.vert", "fluid/stored.frag");
      vertexBuffer = GL46C.glCreateBuffers();
      indexBuffer = GL46C.glCreateBuffers();
      vertexArray = GL46C.glCreateVertexArrays();
      // Stride is 9 floats, or 36 bytes, per vertex at binding 0.
      GL46C.glVertexArrayVertexBuffer(vertexArray, 0, vertexBuffer, 0, FLOATS_PER_VERTEX * Float.BYTES);
      GL46C.glVertexArrayElementBuffer(vertexArray, indexBuffer);
      // Three vec3 attributes at byte offsets 0, 12 and 24: position, normal, and
      // material/sky/block light, matching the layout written by vertex().
      for (int attribute = 0; attribute < 3; attribute++) {
        GL46C.glEnableVertexArrayAttrib(vertexArray, attribute);
        GL46C.glVertexArrayAttribFormat(
            vertexArray, attribute, 3, GL46C.GL_FLOAT, false, attribute * 3 * Float.BYTES);
        GL46C.glVertexArrayAttribBinding(vertexArray, attribute, 0);
      }
      return true;
    } catch (RuntimeException e) {
      failed = true;
      BraveLin.LOGGER.error("Failed to initialize the kept fluid renderer", e);
      return false;
    }
  }

  public static void render(LevelRenderContext context) {
    Minecraft client = Minecraft.getInstance();
    Long2LongOpenHashMap water = StoredFluids.get(RealisticFluid.WATER).cells();
    Long2LongOpenHashMap lava = StoredFluids.get(RealisticFluid.LAVA).cells();
    // A non-zero vertexCount keeps going even when both maps are empty. The changed versions then
    // cause one rebuild that yields zero vertices, clearing the old mesh.
    if (client.level == null
        || (water.isEmpty() && lava.isEmpty() && vertexCount == 0)
        || !ensureInitialized()) {
      return;
    }

    CameraRenderState camera = context.levelState().cameraRenderState;
    BlockPos cameraBlock = BlockPos.containing(camera.pos);

    int waterVersion = StoredFluids.get(RealisticFluid.WATER).version();
    int lavaVersion = StoredFluids.get(RealisticFluid.LAVA).version();
    long now = System.nanoTime();
    boolean changed =
        waterVersion != builtWaterVersion
            || lavaVersion != builtLavaVersion
            || blocksChanged
            || !cameraBlock.closerThan(meshOrigin, REBUILD_DISTANCE);
    // After a change, rebuild once more when SETTLE_NANOS have passed, then stay settled until the next change.
    if (changed || (!settled && now - builtNanos > SETTLE_NANOS)) {
      build(client.level, cameraBlock, water, lava);
      builtWaterVersion = waterVersion;
      builtLavaVersion = lavaVersion;
      builtNanos = now;
      // A change-triggered build leaves settled false. For example, with a change at t=0 and none
      // after, the build at t>3s runs with changed false and sets settled true.
      settled = !changed;
      blocksChanged = false;
    }
    // An empty mesh skips drawing and leaves any deferred frame from a previous render untouched.
    if (vertexCount == 0) return;

    SkyRenderState sky = context.levelState().skyRenderState;
    float sunAngle = sky.sunAngle;
    // Sun direction in the x/y plane: angle 0 gives (0, 1, 0), straight up.
    Vector3f sunWorld = new Vector3f((float) -Math.sin(sunAngle), (float) Math.cos(sunAngle), 0.0F);
    // Maps sun height to brightness: y=0 at the horizon gives 0.4; y at or above 0.3 gives 1; y at
    // or below -0.16 clamps to 0.08.
    float daylight = Math.clamp(sunWorld.y * 2.0F + 0.4F, 0.08F, 1.0F);
    Vector3f skyColor =
        sky.skyColor != null ? new Vector3f(sky.skyColor) : new Vector3f(0.47F, 0.65F, 1.0F);
    Vector3f horizonColor =
        new Vector3f(skyColor).mul(1.1F).add(0.08F * daylight, 0.08F * daylight, 0.08F * daylight);

    // offset is meshOrigin minus the camera position, so mesh-local vertex positions plus offset
    // are camera-relative.
    Frame frame = new Frame(
        new Matrix4f(LevelProjection.get(camera)),
        new Matrix4f(camera.viewRotationMatrix),
        new Vector3f(
            (float) (meshOrigin.getX() - camera.pos.x),
            (float) (meshOrigin.getY() - camera.pos.y),
            (float) (meshOrigin.getZ() - camera.pos.z)),
        // Mesh origin wrapped into [0, 4096) for the shader's surface pattern.
        new Vector3f(Math.floorMod(meshOrigin.getX(), 4096), Math.floorMod(meshOrigin.getY(), 4096), Math.floorMod(meshOrigin.getZ(), 4096)),
        sunWorld,
        skyColor,
        horizonColor,
        daylight,
        (now - startNanos) / 1.0E9F);

    RenderTarget target = context.gameRenderer().mainRenderTarget();
    // With a shader pack in use, drawing is deferred until renderDeferred() is called.
    if (IrisCompat.shaderPackInUse()) {
      // Only the latest frame is kept; a second render before renderDeferred replaces it.
      deferredFrame = frame;
      deferredTarget = target;
    } else {
      draw(target, frame);
    }
  }

  /** Marks the mesh for rebuild when a block at or next to a stored fluid cell changes. */
  public static void onBlockChanged(BlockPos pos) {
    // Once a rebuild is already pending, further lookups are skipped until the next build clears
    // the flag.
    if (blocksChanged) return;
    for (RealisticFluid fluid : RealisticFluid.values()) {
      Long2LongOpenHashMap cells = StoredFluids.get(fluid).cells();
      if (cells.isEmpty()) continue;
      // Tests the changed position and its six face neighbours against each fluid's cell map.
      long at = pos.asLong();
      if (cells.containsKey(at)
          || cells.containsKey(BlockPos.offset(at, 1, 0, 0))
          || cells.containsKey(BlockPos.offset(at, -1, 0, 0))
          || cells.containsKey(BlockPos.offset(at, 0, 1, 0))
          || cells.containsKey(BlockPos.offset(at, 0, -1, 0))
          || cells.containsKey(BlockPos.offset(at, 0, 0, 1))
          || cells.containsKey(BlockPos.offset(at, 0, 0, -1))) {
        blocksChanged = true;
        return;
      }
    }
  }

  /** Draws the frame deferred by {@link #render}, if there is one. */
  public static void renderDeferred() {
    // Clears the stored frame before drawing, so each deferred frame is drawn at most once.
    Frame frame = deferredFrame;
    RenderTarget target = deferredTarget;
    deferredFrame = null;
    deferredTarget = null;
    if (frame != null && vertexCount > 0) draw(target, frame);
  }

  // --- Mesh extraction ---------------------------------------------------

  private static void build(
      ClientLevel level, BlockPos center, Long2LongOpenHashMap water, Long2LongOpenHashMap lava) {
    // The origin must be set before meshing, because mesh() uses it for the distance check and for
    // local coordinates.
    meshOrigin = center;
    vertexCount = 0;
    int indexCount = 0;
    // Lava is meshed first, with material 1, so its indices form the front of the array; water,
    // with material 0, continues from lavaIndexCount.
    indexCount = mesh(level, lava, 1, FluidSimulation.LAVA.particlesPerBucket(), indexCount);
    lavaIndexCount = indexCount;
    indexCount = mesh(level, water, 0, FluidSimulation.WATER.particlesPerBucket(), indexCount);
    waterIndexCount = indexCount - lavaIndexCount;
    uploadPending = true;
  }

  private static float height(
      Long2LongOpenHashMap cells, long pos, int perBlock) {
    // A stored value of 0 is treated as no cell.
    long value = cells.get(pos);
    if (value == 0L) return 0.0F;
    float fraction = (float) FluidCellList.amount(value) / perBlock;
    if (fraction < MIN_FRACTION) return 0.0F;
    // Any cell directly above makes this cell full height. For example, with 60 per block, an
    // amount of 30 gives 0.5, while an amount of 3 gives 0.05, which is below MIN_FRACTION, so it
    // gives 0.
    return cells.containsKey(BlockPos.offset(pos, 0, 1, 0)) ? 1.0F : Math.min(fraction, 1.0F);
  }

  private static int mesh(
      ClientLevel level,
      Long2LongOpenHashMap cells,
      int material,
      int perBlock,
      int indexCount) {
    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    int radius = Math.min(DRAW_RADIUS, BraveLinConfig.renderReach());
    for (var entry : cells.long2LongEntrySet()) {
      long pos = entry.getLongKey();
      int x = BlockPos.getX(pos);
      int y = BlockPos.getY(pos);
      int z = BlockPos.getZ(pos);
      // A box test around the origin, with cells in unloaded chunks skipped.
      if (Math.abs(x - meshOrigin.getX()) > radius
          || Math.abs(y - meshOrigin.getY()) > DRAW_RADIUS
          || Math.abs(z - meshOrigin.getZ()) > radius
          || !level.hasChunk(x >> 4, z >> 4)) continue;
      float h = height(cells, pos, perBlock);
      if (h == 0.0F) continue;

      cursor.set(x, y, z);
      // Light levels 0..15 at the cell, normalized to 0..1.
      float sky = level.getBrightness(LightLayer.SKY, cursor) / 15.0F;
      float block = level.getBrightness(LightLayer.BLOCK, cursor) / 15.0F;
      float lx = x - meshOrigin.getX();
      float ly = y - meshOrigin.getY();
      float lz = z - meshOrigin.getZ();
      float[] extra = {material, sky, block};

      // Corner heights are mesh-local y, shared by the top face and the upper edges of the side
      // faces so that they meet.
      float h00 = ly + corner(cells, pos, 0, 0, h, perBlock);
      float h10 = ly + corner(cells, pos, 1, 0, h, perBlock);
      float h11 = ly + corner(cells, pos, 1, 1, h, perBlock);
      float h01 = ly + corner(cells, pos, 0, 1, h, perBlock);

      // The top face needs no visible fluid above, and a full cell under an occluding block also
      // gets none. cursor is moved here, after the light lookups that needed it at the cell
      // itself.
      if (height(cells, BlockPos.offset(pos, 0, 1, 0), perBlock) == 0.0F
          && !(h >= 1.0F && solid(level, cursor.set(x, y + 1, z)))) {
        // Normal from the slope between corners. For example, h00=h01=0.5 and h10=h11=1 give
        // normalX=0.5 and a length of about 1.118, so the normal is about (-0.447, 0.894, 0),
        // tilted away from the higher side.
        float normalX = (h10 + h11 - h00 - h01) * 0.5F;
        float normalZ = (h01 + h11 - h00 - h10) * 0.5F;
        float length = (float) Math.sqrt(normalX * normalX + 1.0F + normalZ * normalZ);
        indexCount = face(
            indexCount,
            lx, h00, lz,
            lx, h01, lz + 1, lx + 1, h11, lz + 1, lx + 1, h10, lz,
            -normalX / length, 1.0F / length, -normalZ / length,
            extra);
      }
      // The bottom face is emitted only when no visible fluid lies below and the block below does
      // not occlude.
      if (height(cells, BlockPos.offset(pos, 0, -1, 0), perBlock) == 0.0F
          && !solid(level, cursor.set(x, y - 1, z))) {
        indexCount = face(
            indexCount,
            lx, ly, lz, lx + 1, ly, lz, lx + 1, ly, lz + 1, lx, ly, lz + 1,
            0.0F, -1.0F, 0.0F,
            extra);
      }
      for (int[] side : SIDES) {
        // A side is hidden by a neighbour holding visible fluid of the same kind or by an
        // occluding block; otherwise it is a wall from the cell floor up to the two corner
        // heights.
        if (height(cells, BlockPos.offset(pos, side[0], 0, side[1]), perBlock) > 0.0F
            || solid(level, cursor.set(x + side[0], y, z + side[1]))) continue;
        if (side[0] == 1) {
          indexCount = face(
              indexCount,
              lx + 1, ly, lz, lx + 1, h10, lz, lx + 1, h11, lz + 1, lx + 1, ly, lz + 1,
              1.0F, 0.0F, 0.0F,
              extra);
        } else if (side[0] == -1) {
          indexCount = face(
              indexCount,
              lx, ly, lz, lx, ly, lz + 1, lx, h01, lz + 1, lx, h00, lz,
              -1.0F, 0.0F, 0.0F,
              extra);
        } else if (side[1] == 1) {
          indexCount = face(
              indexCount,
              lx, ly, lz + 1, lx + 1, ly, lz + 1, lx + 1, h11, lz + 1, lx, h01, lz + 1,
              0.0F, 0.0F, 1.0F,
              extra);
        } else {
          indexCount = face(
              indexCount,
              lx, ly, lz, lx, h00, lz, lx + 1, h10, lz, lx + 1, ly, lz,
              0.0F, 0.0F, -1.0F,
              extra);
        }
      }
    }
    return indexCount;
  }

  private static float corner(
      Long2LongOpenHashMap cells,
      long pos,
      int cornerX,
      int cornerZ,
      float own,
      int perBlock) {
    // A full cell keeps all corners at 1.
    if (own >= 1.0F) return 1.0F;
    float sum = own;
    int count = 1;
    // Visits the 2x2 cells that share this corner. For example, corner (1,1) checks offsets (0,1),
    // (1,0) and (1,1). With own 0.5, (1,0) at 0.25 and the rest empty, the result is (0.5+0.25)/2
    // = 0.375. Any full neighbour pins the corner to 1.
    for (int dx = cornerX - 1; dx <= cornerX; dx++) {
      for (int dz = cornerZ - 1; dz <= cornerZ; dz++) {
        if (dx == 0 && dz == 0) continue;
        float h = height(cells, BlockPos.offset(pos, dx, 0, dz), perBlock);
        if (h >= 1.0F) return 1.0F;
        if (h > 0.0F) {
          sum += h;
          count++;
        }
      }
    }
    return sum / count;
  }

  private static boolean solid(ClientLevel level, BlockPos pos) {
    return level.getBlockState(pos).canOcclude();
  }

  private static int face(
      int indexCount,
      float ax, float ay, float az,
      float bx, float by, float bz,
      float cx, float cy, float cz,
      float dx, float dy, float dz,
      float nx, float ny, float nz,
      float[] extra) {
    // Doubling always leaves room, since one quad needs only 36 floats and 6 indices.
    if ((vertexCount + 4) * FLOATS_PER_VERTEX > vertices.length) {
      vertices = Arrays.copyOf(vertices, vertices.length * 2);
    }
    if (indexCount + 6 > indices.length) {
      indices = Arrays.copyOf(indices, indices.length * 2);
    }
    int first = vertexCount;
    vertex(ax, ay, az, nx, ny, nz, extra);
    vertex(bx, by, bz, nx, ny, nz, extra);
    vertex(cx, cy, cz, nx, ny, nz, extra);
    vertex(dx, dy, dz, nx, ny, nz, extra);
    // Two triangles, (a,b,c) and (a,c,d). The indices use the global vertexCount, so water indices
    // point past the lava vertices in the same buffer.
    indices[indexCount++] = first;
    indices[indexCount++] = first + 1;
    indices[indexCount++] = first + 2;
    indices[indexCount++] = first;
    indices[indexCount++] = first + 2;
    indices[indexCount++] = first + 3;
    return indexCount;
  }

  private static void vertex(
      float x, float y, float z, float nx, float ny, float nz, float[] extra) {
    int at = vertexCount++ * FLOATS_PER_VERTEX;
    vertices[at] = x;
    vertices[at + 1] = y;
    vertices[at + 2] = z;
    vertices[at + 3] = nx;
    vertices[at + 4] = ny;
    vertices[at + 5] = nz;
    vertices[at + 6] = extra[0];
    vertices[at + 7] = extra[1];
    vertices[at + 8] = extra[2];
  }

  // --- Drawing -----------------------------------------------------------

  private static void upload() {
    // The sizes are kept at least one so the off-heap allocation is never empty. The memory is
    // freed afterwards, since glNamedBufferData copies the data during the call.
    FloatBuffer vertexData =
        MemoryUtil.memAllocFloat(Math.max(1, vertexCount * FLOATS_PER_VERTEX));
    IntBuffer indexData = MemoryUtil.memAllocInt(Math.max(1, lavaIndexCount + waterIndexCount));
    try {
      vertexData.put(vertices, 0, vertexCount * FLOATS_PER_VERTEX).flip();
      indexData.put(indices, 0, lavaIndexCount + waterIndexCount).flip();
      GL46C.glNamedBufferData(vertexBuffer, vertexData, GL46C.GL_STATIC_DRAW);
      GL46C.glNamedBufferData(indexBuffer, indexData, GL46C.GL_STATIC_DRAW);
    } finally {
      MemoryUtil.memFree(vertexData);
      MemoryUtil.memFree(indexData);
    }
  }

  private static void draw(RenderTarget target, Frame frame) {
    // Targets whose textures are not GL textures give -1, and the draw is skipped.
    int color = glId(target.getColorTexture());
    int depth = glId(target.getDepthTexture());
    if (color < 0 || depth < 0) return;
    try (GpuTimer.Section s = GpuTimer.section("stored.render");
         GlStateGuard ignored = new GlStateGuard()) {
      // Recreate the framebuffer only when the target's textures change.
      if (color != boundColor || depth != boundDepth) {
        // The old framebuffer is deleted before the replacement is created, so only one exists at
        // a time.
        if (drawFbo != 0) GL46C.glDeleteFramebuffers(drawFbo);
        drawFbo = GL46C.glCreateFramebuffers();
        GL46C.glNamedFramebufferTexture(drawFbo, GL46C.GL_COLOR_ATTACHMENT0, color, 0);
        GL46C.glNamedFramebufferTexture(drawFbo, GL46C.GL_DEPTH_ATTACHMENT, depth, 0);
        GL46C.glNamedFramebufferDrawBuffer(drawFbo, GL46C.GL_COLOR_ATTACHMENT0);
        boundColor = color;
        boundDepth = depth;
      }
      // The upload happens here, inside the GL state guard on the drawing path, rather than during
      // build.
      if (uploadPending) {
        upload();
        uploadPending = false;
      }

      GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, drawFbo);
      GL46C.glViewport(0, 0, target.width, target.height);
      GL46C.glBindVertexArray(vertexArray);
      GlStateManager._disableScissorTest();
      GlStateManager._colorMask(15);
      GlStateManager._enableDepthTest();
      // Passes fragments with a greater depth value than the stored one, so the projection is
      // expected to map nearer points to larger depth.
      GlStateManager._depthFunc(GL46C.GL_GREATER);
      GlStateManager._enableCull();

      ShaderProgram p = program;
      p.setMat4("uView", frame.view());
      p.setMat4("uProj", frame.projection());
      p.setVec3("uOffset", frame.offset());
      p.setVec3("uPatternOrigin", frame.patternOrigin());
      p.setVec3("uSunDir", frame.sunWorld());
      p.setVec3("uSkyColor", frame.skyColor());
      p.setVec3("uHorizonColor", frame.horizonColor());
      p.setFloat("uDaylight", frame.daylight());
      p.setFloat("uTime", frame.time());
      p.use();

      // Lava is drawn opaque with depth writes first, so the water drawn after it is depth-tested
      // against lava.
      if (lavaIndexCount > 0) {
        GlStateManager._disableBlend(0);
        GlStateManager._depthMask(true);
        GL46C.glDrawElements(GL46C.GL_TRIANGLES, lavaIndexCount, GL46C.GL_UNSIGNED_INT, 0L);
      }
      if (waterIndexCount > 0) {
        // Water is blended without writing depth; alpha uses separate factors so the target's
        // alpha accumulates coverage.
        GlStateManager._depthMask(false);
        GlStateManager._enableBlend(0);
        GlStateManager._blendFuncSeparate(
            GL46C.GL_SRC_ALPHA, GL46C.GL_ONE_MINUS_SRC_ALPHA, GL46C.GL_ONE, GL46C.GL_ONE_MINUS_SRC_ALPHA);
        GL46C.glDrawElements(
            GL46C.GL_TRIANGLES,
            waterIndexCount,
            GL46C.GL_UNSIGNED_INT,
            (long) lavaIndexCount * Integer.BYTES);
        GlStateManager._disableBlend(0);
        GlStateManager._depthMask(true);
      }
      GlStateManager._disableCull();
    }
  }

  private static int glId(GpuTexture texture) {
    // Any texture that is not a GlTexture yields -1, which draw treats as unusable.
    return texture instanceof GlTexture glTexture ? glTexture.glId() : -1;
  }

}
