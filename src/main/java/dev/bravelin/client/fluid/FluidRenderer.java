package dev.bravelin.client.fluid;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.bravelin.client.gl.GlStateGuard;
import dev.bravelin.client.gl.GpuTimer;
import dev.bravelin.client.gl.ShaderProgram;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL46C;

/**
 * Renders the water into the main target. Three paths are available: an iso-surface mesh
 * built from the density fields, a screen-space fluid surface (particle sprites splatted to
 * a depth and an accumulated-thickness buffer, the depth blurred, then composited over a
 * copy of the scene), and plain particle spheres. When the camera is underwater a
 * full-screen underwater pass is drawn instead.
 */
public final class FluidRenderer implements AutoCloseable {
    public enum Mode {
        /** Iso-surface meshes of the density fields, composited over the scene. */
        MESH,
        /** Sprites -> blurred depth + thickness -> refracted composite. */
        FLUID,
        /** Plain particle spheres. */
        SPHERES,
    }

    /** Sprite radius of the depth and sphere passes relative to the simulation spacing. */
    private static final float DEPTH_RADIUS = 1.0f * FluidSimulation.WATER_SPACING;
    private static final float THICKNESS_RADIUS = 0.9f * FluidSimulation.WATER_SPACING;
    private static final float THICKNESS_SCALE = 3.0f * FluidSimulation.WATER_SPACING;
    /** World-space radius of the depth blur. */
    private static final float BLUR_WORLD_RADIUS = 3.5f * FluidSimulation.WATER_SPACING;
    private static final float BLUR_DEPTH_FALLOFF = 8.0f;
    /** Growth factor for sparse particles in the point shaders. */
    private static final float SPARSE_GROWTH = 0.8f;
    /** Horizontal + vertical blur passes over the particle-depth buffer. */
    private static final int BLUR_ITERATIONS = 3;
    private static final float REFRACTION = 0.04f;
    private static final float CAUSTIC_STRENGTH = 0.9f;

    // Texture units used by the fluid passes; all are unbound again after rendering.
    private static final int UNIT_A = 16;
    private static final int UNIT_B = 17;
    private static final int UNIT_C = 18;
    private static final int UNIT_D = 19;
    private static final int UNIT_DENSITY = 20;
    private static final int UNIT_SOLID = 21;
    private static final int MESH_VERTEX_BINDING = 13;
    /** Density level at which the mesh surface is extracted. */
    private static final float MESH_ISO = 0.3f;
    /** Inset in metres applied to the density grid bounds. */
    private static final float MESH_SEAM_INSET = 0.5f;

    private final ShaderProgram depthProgram = ShaderProgram.graphics("fluid/points.vert", "fluid/depth.frag");
    private final ShaderProgram thicknessProgram = ShaderProgram.graphics("fluid/points.vert", "fluid/thickness.frag");
    private final ShaderProgram sphereProgram = ShaderProgram.graphics("fluid/points.vert", "fluid/sphere.frag");
    private final ShaderProgram blurProgram = ShaderProgram.graphics("fluid/fullscreen.vert", "fluid/blur.frag");
    private final ShaderProgram compositeProgram = ShaderProgram.graphics("fluid/fullscreen.vert", "fluid/composite.frag");
    private final ShaderProgram underwaterProgram = ShaderProgram.graphics("fluid/fullscreen.vert", "fluid/underwater.frag");
    private final ShaderProgram meshFrontProgram = ShaderProgram.graphics("fluid/mesh.vert", "fluid/mesh_front.frag");
    private final ShaderProgram meshBackProgram = ShaderProgram.graphics("fluid/mesh.vert", "fluid/mesh_back.frag");
    private final ShaderProgram meshCompositeProgram = ShaderProgram.graphics("fluid/fullscreen.vert", "fluid/mesh_composite.frag");
    /** Surface meshes of the near, mid and far density fields; created lazily on the first mesh frame. */
    private FluidSurfaceMesh nearMesh;
    private FluidSurfaceMesh midMesh;
    private FluidSurfaceMesh farMesh;
    /**
     * The draws here fetch no vertex attributes, but a core profile still needs a bound vertex
     * array.
     */
    private final int emptyVao = GL46C.glCreateVertexArrays();
    private final int nearestSampler;
    private final int linearSampler;

    private int width, height, boundMainColor = -1;
    private int fluidDepthTex, blurTex, thicknessTex, sharedDepthTex, sceneCopyTex;
    private int depthFbo, thicknessFbo, blurToTmpFbo, blurToDepthFbo;
    private int sceneCopyFbo, mainColorFbo, sphereFbo;
    private int surfaceTex, backDepthTex, surfaceFbo, backFbo;

    private Mode mode = Mode.MESH;

    /**
     * Field initialisers and these sampler calls issue GL calls, so construction needs a current
     * GL context.
     */
    public FluidRenderer() {
        this.nearestSampler = createSampler(GL46C.GL_NEAREST);
        this.linearSampler = createSampler(GL46C.GL_LINEAR);
    }

    /**
     * Clamp-to-edge makes lookups past the screen border read the edge texel instead of wrapping
     * to the opposite side.
     */
    private static int createSampler(final int filter) {
        final int sampler = GL46C.glCreateSamplers();
        GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_MIN_FILTER, filter);
        GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_MAG_FILTER, filter);
        GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_WRAP_S, GL46C.GL_CLAMP_TO_EDGE);
        GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_WRAP_T, GL46C.GL_CLAMP_TO_EDGE);
        // No depth comparison, so depth textures sampled through this sampler return depth values.
        GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_COMPARE_MODE, GL46C.GL_NONE);
        return sampler;
    }

    public Mode mode() {
        return mode;
    }

    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    /** Immutable per-frame inputs for rendering, bundled so the render signature stays sane. */
    public record FrameInputs(
            Matrix4fc projection, Matrix4fc view, Matrix3f inverseViewRotation,
            Vector3f sunDirView, Vector3f sunDirWorld, Vector3f skyColor, Vector3f horizonColor,
            float daylight, float skyVisibility, Vector3f cameraLocal, float time,
            boolean underwater,
            /** Near-field density grid. */
            FluidDensityField density,
            /** Mid surface LOD density grid. */
            FluidDensityField midDensity,
            /** Far surface LOD density grid. */
            FluidDensityField farDensity,
            WorldVoxelVolume solids,
            /** Player capsule {feetLocal, radius} for the underwater effect. */
            Vector4f collider,
            /** Player capsule height for the underwater effect. */
            float colliderHeight) { }

    /**
     * Render the fluid into the main colour/depth targets. particleBuffer holds the particle
     * positions and densityBuffer the particle densities; both are bound as storage buffers.
     */
    public void render(final RenderTarget mainTarget, final int particleBuffer, final int densityBuffer,
                       final int particleCount, final FrameInputs in) {
        // With no particles the method returns before any GL state is touched, so the mesh and
        // underwater passes are skipped too.
        if (particleCount == 0) {
            return;
        }
        final int mainColor = glId(mainTarget.getColorTexture());
        final int mainDepth = glId(mainTarget.getDepthTexture());
        // glId gives -1 for a texture that is not a GlTexture. In that case the frame draws
        // nothing rather than binding an invalid id.
        if (mainColor < 0 || mainDepth < 0) {
            return;
        }
        try (GlStateGuard guard = new GlStateGuard()) {
            // Targets must exist at the current size before the viewport below uses this.width and
            // this.height.
            ensureTargets(mainTarget.width, mainTarget.height, mainColor);
            GL46C.glViewport(0, 0, this.width, this.height);
            GL46C.glBindVertexArray(this.emptyVao);
            // particle positions
            GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 1, particleBuffer);
            // particle densities
            GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 17, densityBuffer);
            // Make the solver's SSBO writes visible to the particle-read vertex shaders.
            GL46C.glMemoryBarrier(GL46C.GL_SHADER_STORAGE_BARRIER_BIT);
            GlStateManager._disableScissorTest();
            GlStateManager._disableCull();
            // A mask of 15 sets all four colour-channel bits, so R, G, B and A are all written.
            GlStateManager._colorMask(15);
            GlStateManager._disableBlend(0);
            // This is the projection's Y scale times the viewport height. With a 90° vertical
            // field of view m11 is 1, so at 1080 rows pointScale is 1080.
            final float pointScale = in.projection().m11() * this.height;
            bindTexture(UNIT_B, mainDepth, this.nearestSampler);
            in.density().bind(UNIT_DENSITY);
            in.solids().bind(UNIT_SOLID);
            // Being underwater takes precedence over the selected mode, and none of the mesh,
            // sphere or point passes run then.
            if (in.underwater()) {
                renderUnderwater(mainDepth, in);
            } else if (this.mode == Mode.MESH) {
                renderMesh(mainDepth, in);
            } else if (this.mode == Mode.SPHERES) {
                GL46C.glEnable(GL46C.GL_PROGRAM_POINT_SIZE);
                renderSpheres(particleCount, pointScale, in);
            } else {
                GL46C.glEnable(GL46C.GL_PROGRAM_POINT_SIZE);
                renderFluid(particleCount, pointScale, mainDepth, in);
            }
            // This unbinds units 16 to 21 in one range, which relies on UNIT_A to UNIT_SOLID being
            // contiguous. A unit added outside this range stays bound after rendering.
            for (int unit = UNIT_A; unit <= UNIT_SOLID; unit++) {
                GL46C.glBindTextureUnit(unit, 0);
                GL46C.glBindSampler(unit, 0);
            }
        }
    }

    private void renderSpheres(final int particleCount, final float pointScale, final FrameInputs in) {
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.sphereFbo);
        // A depth clear honours the depth mask, so writes are enabled before clearing.
        GlStateManager._depthMask(true);
        // Clear only the sphere depth (reverse-Z: 0 is the far plane); the colour goes straight
        // into the main colour texture.
        GL46C.glClearNamedFramebufferfv(this.sphereFbo, GL46C.GL_DEPTH, 0, new float[]{0.0f});
        GlStateManager._enableDepthTest();
        // Under reverse-Z a larger depth is nearer, so GL_GREATER against a clear of 0 keeps the
        // closest sphere.
        GlStateManager._depthFunc(GL46C.GL_GREATER);
        setPointUniforms(this.sphereProgram, in, DEPTH_RADIUS, pointScale);
        this.sphereProgram.setVec3("uSunDirView", in.sunDirView());
        this.sphereProgram.setFloat("uDaylight", in.daylight());
        this.sphereProgram.use();
        GL46C.glDrawArrays(GL46C.GL_POINTS, 0, particleCount);
    }

    private void renderFluid(final int particleCount, final float pointScale, final int mainDepth, final FrameInputs in) {
        // Particle view-depth into the fluid depth texture, depth-tested (reverse-Z).
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.depthFbo);
        // A depth clear honours the depth mask, so writes are enabled before clearing.
        GlStateManager._depthMask(true);
        // Pixels that no sprite covers keep the cleared value of 0.
        GL46C.glClearNamedFramebufferfv(this.depthFbo, GL46C.GL_COLOR, 0, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        GL46C.glClearNamedFramebufferfv(this.depthFbo, GL46C.GL_DEPTH, 0, new float[]{0.0f});
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL46C.GL_GREATER);
        setPointUniforms(this.depthProgram, in, DEPTH_RADIUS, pointScale);
        this.depthProgram.use();
        GL46C.glDrawArrays(GL46C.GL_POINTS, 0, particleCount);
        // Accumulated thickness: additive blend over every particle, no depth test
        // so overlapping sprites add and the body reads thicker than the surface.
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.thicknessFbo);
        // The thickness target has no depth attachment. Each sprite adds to the colour, so the
        // value grows with the number of overlapping particles.
        GL46C.glClearNamedFramebufferfv(this.thicknessFbo, GL46C.GL_COLOR, 0, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._enableBlend(0);
        GlStateManager._blendEquationSeparate(GL46C.GL_FUNC_ADD, GL46C.GL_FUNC_ADD);
        GlStateManager._blendFuncSeparate(GL46C.GL_ONE, GL46C.GL_ONE, GL46C.GL_ONE, GL46C.GL_ONE);
        setPointUniforms(this.thicknessProgram, in, THICKNESS_RADIUS, pointScale);
        this.thicknessProgram.setFloat("uThicknessScale", THICKNESS_SCALE);
        this.thicknessProgram.use();
        GL46C.glDrawArrays(GL46C.GL_POINTS, 0, particleCount);
        // Blending must be off before the blur and composite passes, or they would add onto their
        // targets.
        GlStateManager._disableBlend(0);

        // The remaining passes are full-screen triangles, not points.
        GL46C.glDisable(GL46C.GL_PROGRAM_POINT_SIZE);

        this.blurProgram.setFloat("uWorldRadius", BLUR_WORLD_RADIUS);
        this.blurProgram.setFloat("uPointScale", pointScale);
        this.blurProgram.setFloat("uDepthFalloff", BLUR_DEPTH_FALLOFF);
        this.blurProgram.use();
        // Each iteration blurs horizontally from fluidDepthTex into blurTex, then vertically back
        // into fluidDepthTex, so the result always ends in fluidDepthTex. Three iterations make
        // six passes, and no pass reads the texture it writes.
        for (int iteration = 0; iteration < BLUR_ITERATIONS; iteration++) {
            GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.blurToTmpFbo);
            bindTexture(UNIT_A, this.fluidDepthTex, this.nearestSampler);
            this.blurProgram.setIVec2("uDirection", 1, 0);
            // Three vertices form one triangle that covers the whole viewport.
            GL46C.glDrawArrays(GL46C.GL_TRIANGLES, 0, 3);
            GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.blurToDepthFbo);
            bindTexture(UNIT_A, this.blurTex, this.nearestSampler);
            this.blurProgram.setIVec2("uDirection", 0, 1);
            GL46C.glDrawArrays(GL46C.GL_TRIANGLES, 0, 3);
        }

        // Snapshot the opaque scene for refraction, then composite into the main target.
        GL46C.glBlitNamedFramebuffer(this.mainColorFbo, this.sceneCopyFbo,
            0, 0, this.width, this.height, 0, 0, this.width, this.height,
            GL46C.GL_COLOR_BUFFER_BIT, GL46C.GL_NEAREST);
        // The composite writes into mainColor, so the scene is read from sceneCopyTex. The blit
        // must come first, because sampling mainColor while it is attached would be a feedback
        // loop.
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.mainColorFbo);
        // UNIT_B held the main depth until now. It is rebound to thickness here, and the main
        // depth moves to UNIT_D.
        bindTexture(UNIT_A, this.fluidDepthTex, this.nearestSampler);
        bindTexture(UNIT_B, this.thicknessTex, this.nearestSampler);
        // Only the scene copy uses linear filtering. Depth, thickness and surface data are read
        // unfiltered.
        bindTexture(UNIT_C, this.sceneCopyTex, this.linearSampler);
        bindTexture(UNIT_D, mainDepth, this.nearestSampler);
        final ShaderProgram p = this.compositeProgram;
        setShadingUniforms(p, in);
        // These match the mesh composite's values. Changing only one makes the two modes tint
        // water differently.
        p.setVec3("uAbsorption", 0.9f, 0.28f, 0.3f);
        p.setVec3("uScatterColor", 0.04f, 0.18f, 0.15f);
        p.setFloat("uRefraction", REFRACTION);
        p.use();
        GL46C.glDrawArrays(GL46C.GL_TRIANGLES, 0, 3);
    }

    /**
     * Iso-mesh path: the near, mid and far surface meshes are rebuilt, their front faces drawn
     * into the surface texture and their back faces into the back-depth texture, then both are
     * composited over a copy of the scene.
     */
    private void renderMesh(final int mainDepth, final FrameInputs in) {
        // Only nearMesh is tested because all three are created together here. The meshes keep the
        // fields passed on the first mesh frame, and later FrameInputs fields are not used to
        // build them.
        if (this.nearMesh == null) {
            this.nearMesh = new FluidSurfaceMesh(in.density(), MESH_ISO);
            this.midMesh = new FluidSurfaceMesh(in.midDensity(), MESH_ISO);
            this.farMesh = new FluidSurfaceMesh(in.farDensity(), MESH_ISO);
        }
        try (GpuTimer.Section meshTime = GpuTimer.section("mesh.near")) {
            this.nearMesh.build();
        }
        try (GpuTimer.Section meshTime = GpuTimer.section("mesh.mid")) {
            this.midMesh.build();
        }
        try (GpuTimer.Section meshTime = GpuTimer.section("mesh.far")) {
            this.farMesh.build();
        }
        // The near density field is rebound after the three builds, so UNIT_DENSITY holds it when
        // the mesh passes sample it.
        in.density().bind(UNIT_DENSITY);
        bindTexture(UNIT_D, mainDepth, this.nearestSampler);
        // Front-face pass into the surface texture.
        GlStateManager._depthMask(true);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL46C.GL_GREATER);
        GlStateManager._enableCull();
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.surfaceFbo);
        GL46C.glClearNamedFramebufferfv(this.surfaceFbo, GL46C.GL_COLOR, 0, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        GL46C.glClearNamedFramebufferfv(this.surfaceFbo, GL46C.GL_DEPTH, 0, new float[]{0.0f});
        GL46C.glCullFace(GL46C.GL_BACK);
        setShadingUniforms(this.meshFrontProgram, in);
        this.meshFrontProgram.setMat4("uView", in.view());
        this.meshFrontProgram.use();
        drawMeshes(this.meshFrontProgram, in);
        // Back-face pass into the back-depth texture.
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.backFbo);
        GL46C.glClearNamedFramebufferfv(this.backFbo, GL46C.GL_COLOR, 0, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        GL46C.glClearNamedFramebufferfv(this.backFbo, GL46C.GL_DEPTH, 0, new float[]{0.0f});
        // The back pass shares sharedDepthTex with the front pass and was just cleared again.
        // With front faces culled and GL_GREATER, it keeps the nearest back face per pixel,
        // independent of the front depth.
        GL46C.glCullFace(GL46C.GL_FRONT);
        this.meshBackProgram.setMat4("uView", in.view());
        this.meshBackProgram.setMat4("uProj", in.projection());
        this.meshBackProgram.use();
        drawMeshes(this.meshBackProgram, in);
        // Cull face is set back to GL_BACK before culling is disabled.
        GL46C.glCullFace(GL46C.GL_BACK);
        GlStateManager._disableCull();
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        // Snapshot the opaque scene for refraction, then composite into the main target.
        GL46C.glBlitNamedFramebuffer(this.mainColorFbo, this.sceneCopyFbo,
            0, 0, this.width, this.height, 0, 0, this.width, this.height,
            GL46C.GL_COLOR_BUFFER_BIT, GL46C.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.mainColorFbo);
        // Core-profile compose needs a bound VAO even for the 3-vertex fullscreen triangle.
        GL46C.glBindVertexArray(this.emptyVao);
        bindTexture(UNIT_A, this.surfaceTex, this.nearestSampler);
        bindTexture(UNIT_B, this.backDepthTex, this.nearestSampler);
        bindTexture(UNIT_C, this.sceneCopyTex, this.linearSampler);
        bindTexture(UNIT_D, mainDepth, this.nearestSampler);
        final ShaderProgram p = this.meshCompositeProgram;
        setShadingUniforms(p, in);
        // These match the fluid composite's values. Changing only one makes the two modes tint
        // water differently.
        p.setVec3("uAbsorption", 0.9f, 0.28f, 0.3f);
        p.setVec3("uScatterColor", 0.04f, 0.18f, 0.15f);
        p.setFloat("uRefraction", REFRACTION);
        p.use();
        GL46C.glDrawArrays(GL46C.GL_TRIANGLES, 0, 3);
    }

    /** Draws the near, mid and far meshes through {@code program}, each limited by its keep/skip boxes. */
    private void drawMeshes(final ShaderProgram program, final FrameInputs in) {
        final Vector3f[] near = meshBox(in.density());
        final Vector3f[] mid = meshBox(in.midDensity());
        // Inverted box (min > max): contains nothing.
        final Vector3f[] noKeep = {new Vector3f(1.0f), new Vector3f(-1.0f)};
        // near: its own box; mid: its box minus the near box; far: everything outside the mid box.
        drawShell(program, this.nearMesh, near, noKeep);
        drawShell(program, this.midMesh, mid, near);
        drawShell(program, this.farMesh, noKeep, mid);
    }

    /** Loads one mesh's keep and skip boxes into the shader and draws the mesh. */
    private static void drawShell(final ShaderProgram program, final FluidSurfaceMesh mesh,
                                  final Vector3f[] keep, final Vector3f[] skip) {
        program.setVec3("uKeepMin", keep[0]);
        program.setVec3("uKeepMax", keep[1]);
        program.setVec3("uSkipMin", skip[0]);
        program.setVec3("uSkipMax", skip[1]);
        mesh.draw(MESH_VERTEX_BINDING);
    }

    /** Bounds of a density field's grid ({min, max}), inset by 0.5 on every axis. */
    private static Vector3f[] meshBox(final FluidDensityField field) {
        // The box runs from origin to origin + dims * cell, shrunk by 0.5 per side. For example,
        // origin 0, 64 cells of 0.5 gives min 0.5 and max 31.5. An extent under 1 on an axis makes
        // min exceed max.
        final Vector3f min = new Vector3f(field.origin()).add(MESH_SEAM_INSET, MESH_SEAM_INSET, MESH_SEAM_INSET);
        final Vector3f max = new Vector3f(field.dimX(), field.dimY(), field.dimZ()).mul(field.cell())
            .add(field.origin()).sub(MESH_SEAM_INSET, MESH_SEAM_INSET, MESH_SEAM_INSET);
        return new Vector3f[]{min, max};
    }

    private void renderUnderwater(final int mainDepth, final FrameInputs in) {
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GL46C.glBlitNamedFramebuffer(this.mainColorFbo, this.sceneCopyFbo,
            0, 0, this.width, this.height, 0, 0, this.width, this.height,
            GL46C.GL_COLOR_BUFFER_BIT, GL46C.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, this.mainColorFbo);
        // This path uses only the scene copy and the main depth. UNIT_A and UNIT_B are not rebound
        // here.
        bindTexture(UNIT_C, this.sceneCopyTex, this.linearSampler);
        bindTexture(UNIT_D, mainDepth, this.nearestSampler);
        final ShaderProgram p = this.underwaterProgram;
        setShadingUniforms(p, in);
        p.setVec3("uSunDirWorld", in.sunDirWorld());
        // The collider's x, y and z hold the feet position, and w holds the radius.
        p.setVec3("uColliderFeet", in.collider().x, in.collider().y, in.collider().z);
        p.setFloat("uColliderRadius", in.collider().w);
        p.setFloat("uColliderHeight", in.colliderHeight());
        p.setVec3("uAbsorption", 0.3f, 0.07f, 0.085f);
        p.setVec3("uWaterColor", 0.1f, 0.36f, 0.33f);
        p.use();
        GL46C.glDrawArrays(GL46C.GL_TRIANGLES, 0, 3);
    }

    /** Uniforms shared by the fluid shaders. */
    private static void setShadingUniforms(final ShaderProgram p, final FrameInputs in) {
        p.setMat4("uProj", in.projection());
        // This inverts a fresh copy, because JOML's invert() changes the matrix it is called on
        // and in.projection() must stay unchanged.
        p.setMat4("uInvProj", new Matrix4f(in.projection()).invert());
        p.setMat3("uInvViewRot", in.inverseViewRotation());
        p.setVec3("uSunDirView", in.sunDirView());
        p.setVec3("uSkyColor", in.skyColor());
        p.setVec3("uHorizonColor", in.horizonColor());
        p.setFloat("uDaylight", in.daylight());
        p.setFloat("uSkyVisibility", in.skyVisibility());
        p.setVec3("uCamLocal", in.cameraLocal());
        p.setFloat("uTime", in.time());
        // Grid uniforms always come from the near density field, even for programs that draw the
        // mid and far meshes.
        p.setVec3("uGridOrigin", in.density().origin());
        in.density().setGridUniforms(p);
        p.setFloat("uCausticStrength", CAUSTIC_STRENGTH);
    }

    private void setPointUniforms(final ShaderProgram p, final FrameInputs in,
                                  final float radius, final float pointScale) {
        setShadingUniforms(p, in);
        p.setMat4("uView", in.view());
        p.setFloat("uRadius", radius);
        p.setFloat("uPointScale", pointScale);
        p.setFloat("uSparseGrowth", SPARSE_GROWTH);
    }

    private static void bindTexture(final int unit, final int tex, final int sampler) {
        GL46C.glBindTextureUnit(unit, tex);
        GL46C.glBindSampler(unit, sampler);
    }

    private static int glId(final GpuTexture texture) {
        // Any texture not backed by GL maps to -1, which render treats as a reason to skip the
        // frame.
        return texture instanceof GlTexture glTexture ? glTexture.glId() : -1;
    }

    private void ensureTargets(final int w, final int h, final int mainColor) {
        // The framebuffers mainColorFbo and sphereFbo attach the main colour texture by its id, so
        // targets are rebuilt when that id changes as well as when the size changes.
        if (w == this.width && h == this.height && mainColor == this.boundMainColor) {
            return;
        }
        // The first call deletes nothing, because width is still 0.
        deleteTargets();
        this.width = w;
        this.height = h;
        this.boundMainColor = mainColor;
        // Single-channel float targets for the particle depth and its blur ping-pong buffer.
        this.fluidDepthTex = createTexture(GL46C.GL_R32F);
        this.blurTex = createTexture(GL46C.GL_R32F);
        this.thicknessTex = createTexture(GL46C.GL_R16F);
        // Depth attachment shared by the point and mesh passes.
        this.sharedDepthTex = createTexture(GL46C.GL_DEPTH_COMPONENT32F);
        this.sceneCopyTex = createTexture(GL46C.GL_RGBA8);
        this.depthFbo = createFramebuffer(this.fluidDepthTex, this.sharedDepthTex);
        this.thicknessFbo = createFramebuffer(this.thicknessTex, 0);
        this.blurToTmpFbo = createFramebuffer(this.blurTex, 0);
        this.blurToDepthFbo = createFramebuffer(this.fluidDepthTex, 0);
        this.sceneCopyFbo = createFramebuffer(this.sceneCopyTex, 0);
        this.mainColorFbo = createFramebuffer(mainColor, 0);
        this.sphereFbo = createFramebuffer(mainColor, this.sharedDepthTex);
        // Mesh-path targets: front-surface colour and back-face depth, both sharing the depth attachment.
        this.surfaceTex = createTexture(GL46C.GL_RGBA32F);
        this.backDepthTex = createTexture(GL46C.GL_R32F);
        this.surfaceFbo = createFramebuffer(this.surfaceTex, this.sharedDepthTex);
        this.backFbo = createFramebuffer(this.backDepthTex, this.sharedDepthTex);
    }

    private int createTexture(final int internalFormat) {
        final int texture = GL46C.glCreateTextures(GL46C.GL_TEXTURE_2D);
        // This reads this.width and this.height, so it must only run after ensureTargets has
        // stored the new size.
        GL46C.glTextureStorage2D(texture, 1, internalFormat, this.width, this.height);
        // When a sampler object is bound to the unit, its filter and wrap settings override these
        // texture parameters.
        GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MIN_FILTER, GL46C.GL_NEAREST);
        GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MAG_FILTER, GL46C.GL_NEAREST);
        return texture;
    }

    private static int createFramebuffer(final int colorTex, final int depthTex) {
        final int fbo = GL46C.glCreateFramebuffers();
        GL46C.glNamedFramebufferTexture(fbo, GL46C.GL_COLOR_ATTACHMENT0, colorTex, 0);
        // A depth texture of 0 means a colour-only framebuffer.
        if (depthTex != 0) {
            GL46C.glNamedFramebufferTexture(fbo, GL46C.GL_DEPTH_ATTACHMENT, depthTex, 0);
        }
        GL46C.glNamedFramebufferDrawBuffer(fbo, GL46C.GL_COLOR_ATTACHMENT0);
        GL46C.glNamedFramebufferReadBuffer(fbo, GL46C.GL_COLOR_ATTACHMENT0);
        final int status = GL46C.glCheckNamedFramebufferStatus(fbo, GL46C.GL_FRAMEBUFFER);
        if (status != GL46C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete fluid framebuffer: 0x" + Integer.toHexString(status));
        }
        return fbo;
    }

    private void deleteTargets() {
        // A width of 0 means no targets exist, so a second call after deleting does nothing.
        if (this.width == 0) {
            return;
        }
        GL46C.glDeleteFramebuffers(new int[]{this.depthFbo, this.thicknessFbo, this.blurToTmpFbo,
            this.blurToDepthFbo, this.sceneCopyFbo, this.mainColorFbo, this.sphereFbo,
            this.surfaceFbo, this.backFbo});
        GL46C.glDeleteTextures(new int[]{this.fluidDepthTex, this.blurTex, this.thicknessTex,
            this.sharedDepthTex, this.sceneCopyTex, this.surfaceTex, this.backDepthTex});
        // Resetting the size makes the next ensureTargets call rebuild every target.
        this.width = 0;
        this.height = 0;
    }

    @Override
    public void close() {
        deleteTargets();
        GL46C.glDeleteVertexArrays(this.emptyVao);
        GL46C.glDeleteSamplers(this.nearestSampler);
        GL46C.glDeleteSamplers(this.linearSampler);
        for (final ShaderProgram program : new ShaderProgram[]{this.depthProgram, this.thicknessProgram,
                this.sphereProgram, this.blurProgram, this.compositeProgram, this.underwaterProgram,
                this.meshFrontProgram, this.meshBackProgram, this.meshCompositeProgram}) {
            program.close();
        }
        // Only nearMesh is tested because the three meshes are created together on the first mesh
        // frame.
        if (this.nearMesh != null) {
            this.nearMesh.close();
            this.midMesh.close();
            this.farMesh.close();
        }
    }
}
