package dev.bravelin.client.fluid;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.bravelin.BraveLin;
import dev.bravelin.client.gl.GlStateGuard;
import dev.bravelin.client.gl.ShaderProgram;

import org.joml.Matrix3f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL46C;

/**
 * Draws the lava surface: each field's iso-surface is meshed and drawn as a shell into the main target, each shell
 * skipping the box that the finer field inside it covers. Orange self-lit material.
 */
public final class LavaRenderer implements AutoCloseable {
    /** Binding slot for the mesh's vertex SSBO. */
    private static final int MESH_VERTEX_BINDING = 13;
    /** Iso level of the lava surface. */
    private static final float MESH_ISO = 0.35f;
    /** Inset of a mesh box from its field's edges. */
    private static final float MESH_SEAM_INSET = 0.5f;
    /** Vertex capacity of the outer field's mesh. */
    private static final int OUTER_MAX_VERTICES = 262_144;

    private final ShaderProgram program;
    private FluidSurfaceMesh nearMesh, farMesh, outerMesh;
    private int framebuffer;
    /**
     * -1 never matches a real texture id because render returns first on a negative id, so the
     * first render always builds the framebuffer.
     */
    private int boundColor = -1, boundDepth = -1;
    /**
     * Sticky: set when the framebuffer cannot be completed, after which render always returns
     * early.
     */
    private boolean broken;

    /** One frame, CPU side: camera transforms, lighting, the focused fields, and the animation clock. */
    public record Frame(
        Matrix4fc projection, Matrix4fc view, Matrix3f inverseViewRotation, Vector3f sunDirView,
        float daylight, float time, FluidDensityField near, FluidDensityField far, FluidDensityField outer
    ) {}

    public LavaRenderer() {
        program = ShaderProgram.graphics("fluid/mesh.vert", "fluid/lava.frag");
    }

    /** Mesh the fields, then draw each layer shell into {@code target} - on top of the world, depth-tested against it. */
    public void render(RenderTarget target, Frame frame) {
        int color = glId(target.getColorTexture());
        int depth = glId(target.getDepthTexture());
        // Targets not backed by GL textures give -1 and are skipped.
        if (color < 0 || depth < 0 || broken) return;
        try (GlStateGuard ignored = new GlStateGuard()) {
            if (!ensureFramebuffer(color, depth)) return;
            // The meshes are bound to the first frame's fields; later frames must pass the same
            // field objects.
            if (nearMesh == null) {
                nearMesh = new FluidSurfaceMesh(frame.near(), MESH_ISO);
                farMesh = new FluidSurfaceMesh(frame.far(), MESH_ISO);
                outerMesh = new FluidSurfaceMesh(frame.outer(), MESH_ISO, OUTER_MAX_VERTICES);
            }
            // Rebuild the surface meshes from this frame's fields.
            nearMesh.build();
            farMesh.build();
            outerMesh.build();

            GL46C.glViewport(0, 0, target.width, target.height);
            GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, framebuffer);
            GlStateManager._disableScissorTest();
            GlStateManager._colorMask(15); // all four channels
            // Opaque: with blending off, the lava replaces whatever colour is already there.
            GlStateManager._disableBlend(0); // the lava writes itself over solid pixels
            GlStateManager._depthMask(true);
            GlStateManager._enableDepthTest();
            // Passes only where the fragment's depth value is greater than the one stored for the
            // world.
            GlStateManager._depthFunc(GL46C.GL_GREATER);
            GlStateManager._enableCull(); // back faces culled
            GL46C.glCullFace(GL46C.GL_BACK);

            ShaderProgram p = program;
            p.setMat4("uView", frame.view());
            p.setMat4("uProj", frame.projection());
            p.setMat3("uInvViewRot", frame.inverseViewRotation());
            p.setVec3("uSunDirView", frame.sunDirView());
            p.setFloat("uDaylight", frame.daylight());
            p.setFloat("uTime", frame.time());
            p.use();
            Vector3f[] nearBox = meshBox(frame.near());
            Vector3f[] farBox = meshBox(frame.far());
            // Min above max, so no point lies inside this box.
            Vector3f[] emptyBox = { new Vector3f(1f), new Vector3f(-1f) };
            // Each coarser shell skips the box the finer shell inside it covers.
            drawShell(p, nearMesh, nearBox, emptyBox);  // near: kept in its own box, no skip box
            drawShell(p, farMesh,  farBox, nearBox);  // far: skips the near box
            drawShell(p, outerMesh, emptyBox, farBox);  // outer: skips the far box
            GlStateManager._disableCull();
        }
    }

    /** Draws one mesh, limited to the keep box and leaving out the skip box. */
    private static void drawShell(ShaderProgram p, FluidSurfaceMesh mesh, Vector3f[] keep, Vector3f[] skip) {
        p.setVec3("uKeepMin", keep[0]);
        p.setVec3("uKeepMax", keep[1]);
        p.setVec3("uSkipMin", skip[0]);
        p.setVec3("uSkipMax", skip[1]);
        mesh.draw(MESH_VERTEX_BINDING);
    }

    /** The field's box inset by half a unit on every side, as [min, max]. */
    private static Vector3f[] meshBox(FluidDensityField field) {
        // Origin (0,0,0), 64 cells of size 1 per axis gives [0.5, 63.5] on each axis.
        Vector3f min = new Vector3f(field.origin()).add(MESH_SEAM_INSET, MESH_SEAM_INSET, MESH_SEAM_INSET);
        Vector3f max = new Vector3f(field.dimX(), field.dimY(), field.dimZ())
            .mul(field.cell()).add(field.origin()).sub(MESH_SEAM_INSET, MESH_SEAM_INSET, MESH_SEAM_INSET);
        return new Vector3f[] { min, max };
    }

    /**
     * The framebuffer is rebuilt only when the target's textures change, such as after a resize.
     */
    private boolean ensureFramebuffer(int color, int depth) {
        if (color == boundColor && depth == boundDepth) return true;
        if (framebuffer != 0) GL46C.glDeleteFramebuffers(framebuffer);
        framebuffer = GL46C.glCreateFramebuffers();
        GL46C.glNamedFramebufferTexture(framebuffer, GL46C.GL_COLOR_ATTACHMENT0, color, 0);
        GL46C.glNamedFramebufferTexture(framebuffer, GL46C.GL_DEPTH_ATTACHMENT, depth, 0);
        GL46C.glNamedFramebufferDrawBuffer(framebuffer, GL46C.GL_COLOR_ATTACHMENT0);
        int status = GL46C.glCheckNamedFramebufferStatus(framebuffer, GL46C.GL_FRAMEBUFFER);
        // An incomplete framebuffer turns lava drawing off for the life of this renderer.
        if (status != GL46C.GL_FRAMEBUFFER_COMPLETE) {
            BraveLin.LOGGER.error("Lava cannot draw into the main target: framebuffer status 0x{}", Integer.toHexString(status));
            broken = true;
            return false;
        }
        boundColor = color;
        boundDepth = depth;
        return true;
    }

    private static int glId(GpuTexture texture) {
        return texture instanceof GlTexture glTexture ? glTexture.glId() : -1;
    }

    @Override
    public void close() {
        if (framebuffer != 0) GL46C.glDeleteFramebuffers(framebuffer);
        program.close();
        // The three meshes are created together, so one check covers all of them.
        if (nearMesh != null) {
            nearMesh.close();
            farMesh.close();
            outerMesh.close();
        }
    }
}
