package dev.bravelin.client.jelly;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.bravelin.BraveLin;
import dev.bravelin.client.compat.IrisCompat;
import dev.bravelin.client.gl.GlStateGuard;
import dev.bravelin.client.gl.GpuTimer;
import dev.bravelin.client.gl.LevelProjection;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The level renderer calls into this once per frame; it decides whether
 * anything needs to be drawn at all and hands over to the GPU renderer.
 */
public final class JellyManager {
	/**
	 * One mesher is shared, so a deferred draw uses whatever the most recent build() produced.
	 */
	private static final JellyMesher mesher = new JellyMesher();
	/**
	 * uTime counts seconds from class load.
	 */
	private static final long startNanos = System.nanoTime();

	private static JellyGpuRenderer renderer;
	/**
	 * Never reset, so a failed initialization is not retried this session.
	 */
	private static boolean failed;

	private static JellyGpuRenderer.Frame deferredFrame;
	private static RenderTarget deferredTarget;

	private JellyManager() {
	}

	/**
	 * Creates the renderer on first use. A failure is final for the session:
	 * later calls return false without retrying.
	 */
	private static boolean ensureInitialized() {
		if (renderer != null) {
			return true;
		}
		if (failed) {
			return false;
		}
		try (GlStateGuard ignored = new GlStateGuard()) {
			renderer = new JellyGpuRenderer();
			return true;
		} catch (RuntimeException e) {
			failed = true;
			BraveLin.LOGGER.error("Failed to initialize the jelly renderer", e);
			return false;
		}
	}

	/** Meshes the frame's jelly and renders it onto the main target, or queues it while a shader pack is in use. */
	public static void render(LevelRenderContext context) {
		try {
			Minecraft client = Minecraft.getInstance();
			// Returning here still clears the scene in the finally block.
			if (JellyScene.count() == 0 || client.level == null || !ensureInitialized()) {
				return;
			}

			CameraRenderState camera = context.levelState().cameraRenderState;
			SkyRenderState sky = context.levelState().skyRenderState;
			float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);

			try (GpuTimer.Section ignored = GpuTimer.section("jelly.mesh")) {
				mesher.build(client.level, camera.pos.x, camera.pos.y, camera.pos.z, partialTick);
			}

			float sunAngle = sky.sunAngle;
			// Angle 0 gives (0, 1, 0), straight up. Angle π/2 gives (-1, 0, 0).
			Vector3f sunWorld = new Vector3f((float) -Math.sin(sunAngle), (float) Math.cos(sunAngle), 0f);
			// Sun height 1 gives 2.4, clamped to 1. Height 0 gives 0.4. From height -0.16 down it
			// stays at 0.08.
			float daylight = Math.clamp(sunWorld.y * 2f + 0.4f, 0.08f, 1f);

			Vector3f skyColor = sky.skyColor != null
				? new Vector3f(sky.skyColor)
				: new Vector3f(0.47f, 0.65f, 1f);
			// E.g. the fallback red 0.47 at daylight 1 becomes 0.47 * 1.1 + 0.08 = 0.597.
			Vector3f horizonColor = new Vector3f(skyColor).mul(1.1f).add(0.08f * daylight, 0.08f * daylight, 0.08f * daylight);

			JellyGpuRenderer.Frame frame = new JellyGpuRenderer.Frame(
				new Matrix4f(LevelProjection.get(camera)),
				new Matrix4f(camera.viewRotationMatrix),
				new Matrix3f(camera.viewRotationMatrix),
				sunWorld,
				skyColor,
				horizonColor,
				daylight,
				(System.nanoTime() - startNanos) / 1.0E9f);

			RenderTarget mainTarget = context.gameRenderer().mainRenderTarget();

			if (IrisCompat.shaderPackInUse()) {
				// With a shader pack active, the frame is drawn later from renderDeferred().
				deferredFrame = frame;
				deferredTarget = mainTarget;
				return;
			}

			draw(mainTarget, frame);
		} finally {
			// Runs on every path, including early returns and exceptions, so scene entries never
			// carry over to the next frame.
			JellyScene.clear();
		}
	}

	/** Draws the frame queued by {@link #render} while a shader pack was in use. */
	public static void renderDeferred() {
		// Taking and clearing the queued frame first means it is drawn at most once. A newer
		// render() call overwrites it.
		JellyGpuRenderer.Frame frame = deferredFrame;
		RenderTarget target = deferredTarget;
		deferredFrame = null;
		deferredTarget = null;
		// renderer stays null if initialization never succeeded.
		if (frame == null || renderer == null) {
			return;
		}
		draw(target, frame);
	}

	private static void draw(RenderTarget target, JellyGpuRenderer.Frame frame) {
		try (GpuTimer.Section ignored = GpuTimer.section("jelly.render")) {
			renderer.render(target, frame, mesher);
		}
	}
}
