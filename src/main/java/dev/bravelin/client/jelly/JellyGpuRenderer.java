/*
 * Draws jelly meshes onto the game's main render target in two GPU passes. Each render call
 * uploads the mesher's vertices and indices, snapshots the opaque scene's depth and color into
 * owned textures, then draws back faces into an offscreen float target and front faces into the
 * main target, sampling both snapshots and the back depth. Offscreen textures and framebuffers are
 * rebuilt whenever the target size or its texture ids change. A framebuffer that fails its
 * completeness check marks the renderer broken, and every later render call returns without
 * drawing.
 */
package dev.bravelin.client.jelly;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.bravelin.BraveLin;
import dev.bravelin.client.gl.GlStateGuard;
import dev.bravelin.client.gl.ShaderProgram;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.system.MemoryUtil;

/**
 * The two-pass jelly renderer: back faces write their depth first, front
 * faces shade against it.
 */
public final class JellyGpuRenderer implements AutoCloseable {
	/**
	 * Units 16 to 18 are bound for the front pass, and the cleanup loop in render walks from
	 * UNIT_SCENE to UNIT_BACK_DEPTH, so these three must stay contiguous.
	 */
	private static final int UNIT_SCENE = 16;
	private static final int UNIT_SCENE_DEPTH = 17;
	private static final int UNIT_BACK_DEPTH = 18;

	/** Everything the pass needs from the current frame. */
	public record Frame(Matrix4fc projection, Matrix4fc view, Matrix3f viewRotation, Vector3f sunDirWorld, Vector3f skyColor, Vector3f horizonColor, float daylight, float time) {
	}

	private final ShaderProgram backProgram;
	private final ShaderProgram frontProgram;

	private final int vertexArray;
	private final int vertexBuffer;
	private final int indexBuffer;
	private final int nearestSampler;
	private final int linearSampler;

	/**
	 * Off-heap staging buffers start at 65,536 elements each; upload replaces them when a mesh
	 * needs more, and close frees them.
	 */
	private FloatBuffer vertexData = MemoryUtil.memAllocFloat(16_384 * 4);
	private IntBuffer indexData = MemoryUtil.memAllocInt(16_384 * 4);

	/** The owned offscreen targets, sized to the main target. */
	private int width;
	private int height;
	/**
	 * Starting at -1 ensures the first ensureTargets call never matches a real texture id, so
	 * targets are always built on first render.
	 */
	private int boundColor = -1;
	private int boundDepth = -1;

	private int sceneCopyTex;
	private int depthCopyTex;
	private int backDepthTex;
	private int backDepthBufferTex;

	private int mainColorFbo;
	private int sceneCopyFbo;
	private int backFbo;
	private int drawFbo;

	/**
	 * Set only by ensureTargets when a framebuffer is incomplete, and never cleared.
	 */
	private boolean broken;

	public JellyGpuRenderer() {
		backProgram = ShaderProgram.graphics("jelly/jelly.vert", "jelly/jelly_back.frag");
		frontProgram = ShaderProgram.graphics("jelly/jelly.vert", "jelly/jelly_front.frag");

		vertexBuffer = GL46C.glCreateBuffers();
		indexBuffer = GL46C.glCreateBuffers();

		vertexArray = GL46C.glCreateVertexArrays();
		// Four vec3 attributes per vertex
		int stride = 48;
		GL46C.glVertexArrayVertexBuffer(vertexArray, 0, vertexBuffer, 0L, stride);
		GL46C.glVertexArrayElementBuffer(vertexArray, indexBuffer);
		for (int attr = 0; attr < 4; attr++) {
			GL46C.glEnableVertexArrayAttrib(vertexArray, attr);
			GL46C.glVertexArrayAttribFormat(vertexArray, attr, 3, GL46C.GL_FLOAT, false, attr * 12);
			GL46C.glVertexArrayAttribBinding(vertexArray, attr, 0);
		}

		nearestSampler = createSampler(GL46C.GL_NEAREST);
		linearSampler = createSampler(GL46C.GL_LINEAR);
	}

	/**
	 * Compare mode is off so depth textures bound with these samplers return raw depth values
	 * rather than comparison results.
	 */
	private static int createSampler(int filter) {
		int sampler = GL46C.glCreateSamplers();
		GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_MIN_FILTER, filter);
		GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_MAG_FILTER, filter);
		GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_WRAP_S, GL46C.GL_CLAMP_TO_EDGE);
		GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_WRAP_T, GL46C.GL_CLAMP_TO_EDGE);
		GL46C.glSamplerParameteri(sampler, GL46C.GL_TEXTURE_COMPARE_MODE, GL46C.GL_NONE);
		return sampler;
	}

	public void render(RenderTarget target, Frame frame, JellyMesher mesher) {
		int indexCount = mesher.indexCount();
		if (indexCount == 0 || broken) {
			return;
		}

		// glId yields -1 for a texture that is not an OpenGL texture, and the frame is skipped.
		int colorTex = glId(target.getColorTexture());
		int depthTex = glId(target.getDepthTexture());
		if (colorTex < 0 || depthTex < 0) {
			return;
		}

		try (GlStateGuard ignored = new GlStateGuard()) {
			// False here means the rebuild failed and the renderer is now broken.
			if (!ensureTargets(target.width, target.height, colorTex, depthTex)) {
				return;
			}
			upload(mesher);

			// Snapshot the opaque scene's depth and color.
			GL46C.glCopyImageSubData(depthTex, GL46C.GL_TEXTURE_2D, 0, 0, 0, 0,
				depthCopyTex, GL46C.GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
			// Both snapshots must be taken before pass 2, because pass 2 writes into the main
			// color and depth while the front shader samples the copies.
			GL46C.glBlitNamedFramebuffer(mainColorFbo, sceneCopyFbo,
				0, 0, width, height, 0, 0, width, height,
				GL46C.GL_COLOR_BUFFER_BIT, GL46C.GL_NEAREST);

			Matrix4fc view = frame.view();

			GL46C.glViewport(0, 0, width, height);
			GL46C.glBindVertexArray(vertexArray);
			GlStateManager._disableScissorTest();
			GlStateManager._colorMask(15);
			GlStateManager._disableBlend(0);
			GlStateManager._depthMask(true);
			GlStateManager._enableDepthTest();
			// Pass 1 clears its depth to 0, so GL_GREATER keeps the fragment with the largest
			// depth value at each pixel; pass 2 applies the same comparison against the main depth
			// buffer.
			GlStateManager._depthFunc(GL46C.GL_GREATER);
			GlStateManager._enableCull();

			// ---- Pass 1: back faces into the back-depth target ---------------------------
			GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, backFbo);
			GL46C.glClearNamedFramebufferfv(backFbo, GL46C.GL_COLOR, 0, new float[]{0f, 0f, 0f, 0f});
			GL46C.glClearNamedFramebufferfv(backFbo, GL46C.GL_DEPTH, 0, new float[]{0f});

			// Culling front faces leaves only back faces in pass 1.
			GL46C.glCullFace(GL46C.GL_FRONT);
			backProgram.setMat4("uView", view);
			backProgram.setMat4("uProj", frame.projection());
			backProgram.use();
			GL46C.glDrawElements(GL46C.GL_TRIANGLES, indexCount, GL46C.GL_UNSIGNED_INT, 0L);

			// ---- Pass 2: front faces over the main target --------------------------------
			GlStateManager._glBindFramebuffer(GL46C.GL_FRAMEBUFFER, drawFbo);
			// drawFbo attaches the main color and depth, so front faces are tested against the
			// scene depth and land directly in the main image.
			GL46C.glCullFace(GL46C.GL_BACK);

			bindTexture(UNIT_SCENE, sceneCopyTex, linearSampler);
			bindTexture(UNIT_SCENE_DEPTH, depthCopyTex, nearestSampler);
			bindTexture(UNIT_BACK_DEPTH, backDepthTex, nearestSampler);

			ShaderProgram program = frontProgram;
			program.setMat4("uView", view);
			program.setMat4("uProj", frame.projection());
			// The projection is copied before invert, which mutates in place, leaving the frame's
			// matrix unchanged for uProj.
			program.setMat4("uInvProj", new Matrix4f(frame.projection()).invert());
			program.setMat3("uViewRot", frame.viewRotation());
			program.setVec3("uSunDir", frame.sunDirWorld());
			program.setVec3("uSkyColor", frame.skyColor());
			program.setVec3("uHorizonColor", frame.horizonColor());
			program.setFloat("uDaylight", frame.daylight());
			program.setFloat("uTime", frame.time());
			program.use();
			GL46C.glDrawElements(GL46C.GL_TRIANGLES, indexCount, GL46C.GL_UNSIGNED_INT, 0L);

			GlStateManager._disableCull();

			// Clears the texture and sampler from each of the three units used by pass 2.
			for (int unit = UNIT_SCENE; unit <= UNIT_BACK_DEPTH; unit++) {
				GL46C.glBindTextureUnit(unit, 0);
				GL46C.glBindSampler(unit, 0);
			}

		}
	}

	/**
	 * Grows a buffer to the larger of the needed size and twice its capacity; for example,
	 * capacity 65,536 with 70,000 needed gives 131,072. flip sets the limit to the element count,
	 * so glNamedBufferData uploads exactly the mesh and not the whole buffer.
	 */
	private void upload(JellyMesher mesher) {
		int floats = mesher.vertexCount() * JellyMesher.FLOATS_PER_VERTEX;
		if (vertexData.capacity() < floats) {
			MemoryUtil.memFree(vertexData);
			vertexData = MemoryUtil.memAllocFloat(Math.max(floats, vertexData.capacity() * 2));
		}
		if (indexData.capacity() < mesher.indexCount()) {
			MemoryUtil.memFree(indexData);
			indexData = MemoryUtil.memAllocInt(Math.max(mesher.indexCount(), indexData.capacity() * 2));
		}
		vertexData.clear();
		vertexData.put(mesher.vertices(), 0, floats).flip();
		indexData.clear();
		indexData.put(mesher.indices(), 0, mesher.indexCount()).flip();

		GL46C.glNamedBufferData(vertexBuffer, vertexData, GL46C.GL_STREAM_DRAW);
		GL46C.glNamedBufferData(indexBuffer, indexData, GL46C.GL_STREAM_DRAW);
	}

	private static void bindTexture(int unit, int texture, int sampler) {
		GL46C.glBindTextureUnit(unit, texture);
		GL46C.glBindSampler(unit, sampler);
	}

	private static int glId(GpuTexture texture) {
		return texture instanceof GlTexture glTexture ? glTexture.glId() : -1;
	}

	/**
	 * Targets are reused only when size and both main texture ids match the cached values; any
	 * change deletes and recreates all four textures and four framebuffers.
	 */
	private boolean ensureTargets(int newWidth, int newHeight, int colorTex, int depthTex) {
		if (newWidth == width && newHeight == height && colorTex == boundColor && depthTex == boundDepth) {
			return true;
		}
		deleteTargets();
		width = newWidth;
		height = newHeight;
		boundColor = colorTex;
		boundDepth = depthTex;

		// The depth copy takes the main depth texture's internal format so glCopyImageSubData
		// copies between matching formats.
		int depthFormat = GL46C.glGetTextureLevelParameteri(depthTex, 0, GL46C.GL_TEXTURE_INTERNAL_FORMAT);

		sceneCopyTex = createTexture(GL46C.GL_RGBA8);
		depthCopyTex = createTexture(depthFormat);
		backDepthTex = createTexture(GL46C.GL_R32F);
		backDepthBufferTex = createTexture(GL46C.GL_DEPTH_COMPONENT32F);

		try {
			mainColorFbo = createFramebuffer(colorTex, 0);
			sceneCopyFbo = createFramebuffer(sceneCopyTex, 0);
			backFbo = createFramebuffer(backDepthTex, backDepthBufferTex);
			// mainColorFbo is only the blit source, while drawFbo pairs the same color texture
			// with the main depth for pass 2.
			drawFbo = createFramebuffer(colorTex, depthTex);
			return true;
		} catch (IllegalStateException e) {
			BraveLin.LOGGER.error("Jelly cannot draw into the main target", e);
			broken = true;
			return false;
		}
	}

	private int createTexture(int internalFormat) {
		int texture = GL46C.glCreateTextures(GL46C.GL_TEXTURE_2D);
		// Storage is sized from the width and height fields, so ensureTargets must assign them
		// before calling this.
		GL46C.glTextureStorage2D(texture, 1, internalFormat, width, height);
		GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MIN_FILTER, GL46C.GL_NEAREST);
		GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MAG_FILTER, GL46C.GL_NEAREST);
		return texture;
	}

	/**
	 * A depthTex of 0 builds a color-only framebuffer; an incomplete one throws
	 * IllegalStateException, which ensureTargets catches.
	 */
	private static int createFramebuffer(int colorTex, int depthTex) {
		int fbo = GL46C.glCreateFramebuffers();
		GL46C.glNamedFramebufferTexture(fbo, GL46C.GL_COLOR_ATTACHMENT0, colorTex, 0);
		if (depthTex != 0) {
			GL46C.glNamedFramebufferTexture(fbo, GL46C.GL_DEPTH_ATTACHMENT, depthTex, 0);
		}
		GL46C.glNamedFramebufferDrawBuffer(fbo, GL46C.GL_COLOR_ATTACHMENT0);
		GL46C.glNamedFramebufferReadBuffer(fbo, GL46C.GL_COLOR_ATTACHMENT0);
		int status = GL46C.glCheckNamedFramebufferStatus(fbo, GL46C.GL_FRAMEBUFFER);
		if (status != GL46C.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("Incomplete jelly framebuffer: 0x" + Integer.toHexString(status));
		}
		return fbo;
	}

	/**
	 * A width of 0 means no targets exist; resetting it afterwards forces the next ensureTargets
	 * call to rebuild.
	 */
	private void deleteTargets() {
		if (width == 0) {
			return;
		}
		GL46C.glDeleteFramebuffers(new int[]{mainColorFbo, sceneCopyFbo, backFbo, drawFbo});
		GL46C.glDeleteTextures(new int[]{sceneCopyTex, depthCopyTex, backDepthTex, backDepthBufferTex});
		width = 0;
		height = 0;
	}

	/**
	 * Releases the targets, buffers, vertex array, samplers, both shader programs and the off-heap
	 * staging memory.
	 */
	@Override
	public void close() {
		deleteTargets();
		GL46C.glDeleteBuffers(new int[]{vertexBuffer, indexBuffer});
		GL46C.glDeleteVertexArrays(vertexArray);
		GL46C.glDeleteSamplers(nearestSampler);
		GL46C.glDeleteSamplers(linearSampler);
		backProgram.close();
		frontProgram.close();
		MemoryUtil.memFree(vertexData);
		MemoryUtil.memFree(indexData);
	}
}
