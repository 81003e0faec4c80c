/*
 * Wires the mod's client side into the game when the client starts: it loads the config, then
 * registers key mappings, tick and level-render callbacks, network receivers, an options-screen
 * button, a block entity renderer, a bucket-use hook and the /fluid client command tree. Each
 * client tick runs key handling, the water, lava and jelly simulations, the test arena countdown
 * and the water-contact report. Each frame, the main-pass renderers run after GpuTimer.beginFrame,
 * and deferred fluid drawing runs at the end of level rendering. Joining or leaving a world clears
 * all simulation state on the client thread. The GPU probe at client start sets the flag that
 * isComputeSupported returns.
 */
package dev.bravelin.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.bravelin.BraveLin;
import dev.bravelin.block.FluidOutletBlock;
import dev.bravelin.client.config.BraveLinConfig;
import dev.bravelin.client.config.BraveLinConfigScreen;
import dev.bravelin.client.fluid.FluidDrains;
import dev.bravelin.client.fluid.FluidManager;
import dev.bravelin.client.fluid.FluidRenderer;
import dev.bravelin.client.fluid.FluidSources;
import dev.bravelin.client.fluid.LavaManager;
import dev.bravelin.client.fluid.StoredFluidRenderer;
import dev.bravelin.client.fluid.StoredFluids;
import dev.bravelin.client.fluid.WaterContact;
import dev.bravelin.client.gl.GpuTimer;
import dev.bravelin.client.jelly.JellyField;
import dev.bravelin.client.jelly.JellyManager;
import dev.bravelin.client.jelly.JellyRenderer;
import dev.bravelin.item.RealisticBucketItem;
import dev.bravelin.network.FillBucketPayload;
import dev.bravelin.network.FluidWokenPayload;
import dev.bravelin.network.InRealisticWaterPayload;
import dev.bravelin.network.StoredFluidPayload;
import dev.bravelin.registry.ModBlocks;
import dev.bravelin.water.RealisticFluid;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;

public class BraveLinClient implements ClientModInitializer {
	/**
	 * Both key mappings below share this category, registered under the bravelin namespace.
	 */
	private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
		Identifier.fromNamespaceAndPath("bravelin", "general"));

	/**
	 * Each press flips the fluid view between MESH and FLUID in handleKeys.
	 */
	private static final KeyMapping TOGGLE_VIEW = new KeyMapping(
		"key.bravelin.toggle_view",
		17,
		KEY_CATEGORY);

	/**
	 * Opens the config screen, but only while no other screen is shown.
	 */
	private static final KeyMapping OPEN_SETTINGS = new KeyMapping(
		"key.bravelin.settings",
		16,
		KEY_CATEGORY);

	private static final int PERFORMANCE_INTERVAL_TICKS = 20;
	/**
	 * Starts at zero, so the first tick with showPerformance on shows the line at once. It is then
	 * reset to 20 and counts down once per tick, giving one overlay line every 20 ticks.
	 */
	private static int performanceCountdown;

	/**
	 * Written only by probeGpu; it reads false until the client has started.
	 */
	private static boolean computeSupported;

	@Override
	public void onInitializeClient() {
		// The config is loaded before anything reads it, so profiling starts in the state the user
		// saved.
		BraveLinConfig.load();
		FluidManager.setProfiling(BraveLinConfig.get().showPerformance);

		KeyMappingHelper.registerKeyMapping(TOGGLE_VIEW);
		KeyMappingHelper.registerKeyMapping(OPEN_SETTINGS);
		ClientTickEvents.END_CLIENT_TICK.register(BraveLinClient::handleKeys);
		// The probe waits for client start, when the render thread has a GL context to query.
		ClientLifecycleEvents.CLIENT_STARTED.register(client -> probeGpu());
		FluidManager.installContacts();
		ClientTickEvents.END_CLIENT_TICK.register(FluidManager::tick);
		ClientTickEvents.END_CLIENT_TICK.register(LavaManager::tick);
		ClientTickEvents.END_CLIENT_TICK.register(JellyField::tick);
		ClientTickEvents.END_CLIENT_TICK.register(TestArena::tick);
		ClientTickEvents.END_CLIENT_TICK.register(BraveLinClient::reportWaterContact);
		// Joining and disconnecting both wipe the simulations, so no fluid carries over between
		// worlds.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clearAllOn(client));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAllOn(client));
		// Registered ahead of the renderers so the GPU timer's frame starts before any of them
		// draws.
		LevelRenderEvents.END_MAIN.register(context -> GpuTimer.beginFrame());
		LevelRenderEvents.END_MAIN.register(JellyManager::render);
		LevelRenderEvents.END_MAIN.register(LavaManager::render);
		LevelRenderEvents.END_MAIN.register(StoredFluidRenderer::render);
		LevelRenderEvents.END_MAIN.register(FluidManager::render);
		// With a shader pack in use the renderers above keep their frames; they are drawn here.
		LevelRenderEvents.END.register(context -> FluidManager.renderDeferred());
		// The payload's fluid chooses which StoredFluids store gets the cells; replace is passed
		// through unchanged.
		ClientPlayNetworking.registerGlobalReceiver(StoredFluidPayload.TYPE, (payload, context) ->
			StoredFluids.get(payload.fluid()).accept(payload.replace(), payload.cells()));
		ClientPlayNetworking.registerGlobalReceiver(FluidWokenPayload.TYPE, (payload, context) -> {
			// Wake-ups for lava go to LavaManager; every other fluid goes to FluidManager.
			if (payload.fluid() == RealisticFluid.LAVA) {
				LavaManager.onWoken(payload.cells());
			} else {
				FluidManager.onWoken(payload.cells());
			}
		});
		DevSession.registerIfEnabled();

		// Adds a 90x20 button at the top-left of each vanilla options screen; the config screen
		// gets that screen as its parent.
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			if (screen instanceof OptionsScreen) {
				Screens.getWidgets(screen).add(Button.builder(
						Component.translatable("bravelin.options.button"),
						button -> client.gui.setScreen(new BraveLinConfigScreen(screen, client.options)))
					.bounds(6, 6, 90, 20).build());
			}
		});

		RealisticBucketItem.setClientPourHandler(FluidManager::pour);
		// Outlet blocks call back with their kind and position so the matching client source or
		// drain keeps that position alive.
		FluidOutletBlock.setClientTicker((kind, pos) -> {
			switch (kind) {
				case WATER_SOURCE -> FluidSources.WATER.keepAlive(pos);
				case LAVA_SOURCE -> FluidSources.LAVA.keepAlive(pos);
				case DRAIN -> FluidDrains.keepAlive(pos);
			}
		});
		BlockEntityRenderers.register(ModBlocks.JELLY_ENTITY,
			context -> new JellyRenderer());
		UseItemCallback.EVENT.register(BraveLinClient::tryFillBucket);

		// Client-only /fluid tree: clear, stats, profile, view <mode>, arena [reset] and pour
		// <buckets>.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(
			ClientCommands.literal("fluid")
				.then(ClientCommands.literal("clear")
					.executes(ctx -> {
						FluidManager.clearEverywhere();
						ctx.getSource().sendFeedback(Component.literal("Realistic water and lava cleared"));
						return 1;
					}))
				.then(ClientCommands.literal("stats")
					.executes(ctx -> {
						// With profiling on, the full summary is shown; otherwise only the
						// particle count. Both are followed by the view mode in lower case.
						String timing = FluidManager.isProfiling()
							? FluidManager.profileSummary()
							: "particles=" + FluidManager.particleCount();
						ctx.getSource().sendFeedback(Component.literal(timing
							+ " | view: " + FluidManager.mode().name().toLowerCase()));
						return 1;
					}))
				.then(ClientCommands.literal("profile")
					.executes(ctx -> {
						FluidManager.setProfiling(!FluidManager.isProfiling());
						ctx.getSource().sendFeedback(Component.literal("Fluid profiling "
							+ (FluidManager.isProfiling() ? "on" : "off")));
						return 1;
					}))
				.then(ClientCommands.literal("view")
					.then(ClientCommands.literal("mesh").executes(ctx -> setMode(FluidRenderer.Mode.MESH)))
					.then(ClientCommands.literal("fluid").executes(ctx -> setMode(FluidRenderer.Mode.FLUID)))
					.then(ClientCommands.literal("spheres").executes(ctx -> setMode(FluidRenderer.Mode.SPHERES))))
				.then(ClientCommands.literal("arena")
					.executes(ctx -> {
						LocalPlayer player = ctx.getSource().getPlayer();
						TestArena.build(player, player.blockPosition().below());
						return 1;
					})
					.then(ClientCommands.literal("reset")
						.executes(ctx -> {
							// refill returns false when no arena has been built; returning 0 marks
							// the command as failed.
							if (!TestArena.refill()) {
								ctx.getSource().sendError(
									Component.literal("Build the arena first with /fluid arena"));
								return 0;
							}
							ctx.getSource().sendFeedback(Component.literal("Arena water refilled"));
							return 1;
						})))
				.then(ClientCommands.literal("pour")
					.then(ClientCommands.argument("buckets", IntegerArgumentType.integer(1, 64))
						.executes(ctx -> {
							int buckets = IntegerArgumentType.getInteger(ctx, "buckets");
							HitResult hitResult = ctx.getSource().getClient().hitResult;
							if (hitResult instanceof BlockHitResult hit
								&& hit.getType() == HitResult.Type.BLOCK) {
								for (int i = 0; i < buckets; i++) {
									// Pours a column starting in the cell on the hit face's side,
									// one bucket per block upward. For example, 3 buckets with
									// that cell at y=64 pour at y=64, 65 and 66.
									FluidManager.pour(hit.getBlockPos().relative(hit.getDirection()).above(i));
								}
								return buckets;
							}
							ctx.getSource().sendError(Component.literal("Look at a block to pour"));
							return 0;
						})))));
	}

	/** 进入或离开世界时：在客户端线程上清空本 mod 的全部模拟状态。 */
	private static void clearAllOn(Minecraft client) {
		// Connection events may fire off the client thread; if so, clearing is queued with execute
		// so it runs on the client thread.
		if (client.isSameThread()) clearAll();
		else client.execute(BraveLinClient::clearAll);
	}

	private static void clearAll() {
		FluidManager.clear();
		StoredFluids.clearAll();
		FluidDrains.clear();
		JellyField.clear();
	}

	/** 身体在真实水中时，每 tick 告诉服务端一次。 */
	private static void reportWaterContact(Minecraft client) {
		// Sent every tick the player is in realistic water, and only when the server can receive
		// this payload type.
		if (client.player != null
			&& WaterContact.waterHeight() > 0.0
			&& ClientPlayNetworking.canSend(InRealisticWaterPayload.TYPE)) {
			ClientPlayNetworking.send(InRealisticWaterPayload.INSTANCE);
		}
	}

	private static void handleKeys(Minecraft client) {
		// Clicks are drained in a loop so every press queued since the last tick is used up;
		// presses made while a screen is open are dropped.
		while (OPEN_SETTINGS.consumeClick()) {
			if (client.gui.screen() == null) {
				client.gui.setScreen(new BraveLinConfigScreen(null, client.options));
			}
		}
		if (BraveLinConfig.get().showPerformance && client.player != null
			&& --performanceCountdown <= 0) {
			performanceCountdown = PERFORMANCE_INTERVAL_TICKS;
			client.player.sendOverlayMessage(FluidManager.performanceLine());
		}
		while (TOGGLE_VIEW.consumeClick()) {
			// Only MESH leads to FLUID; FLUID and SPHERES both lead back to MESH.
			FluidRenderer.Mode next = FluidManager.mode() == FluidRenderer.Mode.MESH
				? FluidRenderer.Mode.FLUID : FluidRenderer.Mode.MESH;
			FluidManager.setMode(next);
			if (client.player != null) {
				client.player.sendOverlayMessage(Component.translatable(
					"message.bravelin.view." + next.name().toLowerCase(Locale.ROOT)));
			}
		}
	}

	/**
	 * Returns 1 so the view subcommands count as successful.
	 */
	private static int setMode(FluidRenderer.Mode mode) {
		FluidManager.setMode(mode);
		return 1;
	}

	/**
	 * 拿空桶兜真实水或岩浆：只在原版命中点之前寻找，近的赢；
	 * 本地先装起来，再告诉服务端。
	 */
	private static InteractionResult tryFillBucket(Player player, Level level, InteractionHand hand) {
		// The pickup runs only on the client side; PASS on the server leaves bucket use to
		// vanilla.
		if (!level.isClientSide()) {
			return InteractionResult.PASS;
		}
		ItemStack stack = player.getItemInHand(hand);
		// Only empty vanilla buckets are handled, and only while some realistic water or lava
		// exists.
		if (!stack.is(Items.BUCKET) || (!FluidManager.hasWater() && !LavaManager.hasLava())) {
			return InteractionResult.PASS;
		}

		double reach = player.blockInteractionRange();
		Vec3 eye = player.getEyePosition();
		Vec3 direction = player.getViewVector(1.0F);
		// The vanilla pick includes fluids, so a block or vanilla fluid in front limits how far
		// realistic fluid is searched. On a miss the full reach is used.
		HitResult vanillaHit = player.pick(reach, 1.0F, true);
		double maxDistance = vanillaHit.getType() == HitResult.Type.MISS
			? reach
			: vanillaHit.getLocation().distanceTo(eye);

		float water = FluidManager.pickupDistance(eye, direction, maxDistance);
		float lava = LavaManager.pickupDistance(eye, direction, maxDistance);
		// 近的赢；同样近就让水赢。
		RealisticFluid fluid = lava < water ? RealisticFluid.LAVA : RealisticFluid.WATER;

		// Only the nearer fluid's pickup is tried. If it fails, the other fluid is not tried and
		// the use falls through to vanilla.
		boolean picked = fluid == RealisticFluid.LAVA
			? LavaManager.tryPickup(eye, direction, maxDistance)
			: FluidManager.tryPickup(eye, direction, maxDistance);
		if (!picked) {
			return InteractionResult.PASS;
		}

		// The server is told only after the local pickup succeeded; CONSUME keeps vanilla from
		// also using the bucket.
		ClientPlayNetworking.send(new FillBucketPayload(hand, fluid));
		player.playSound(fluid == RealisticFluid.LAVA
			? SoundEvents.BUCKET_FILL_LAVA : SoundEvents.BUCKET_FILL, 1.0F, 1.0F);
		return InteractionResult.CONSUME;
	}

	private static void probeGpu() {
		try {
			GLCapabilities caps = GL.getCapabilities();
			// True only when the current context reports OpenGL 4.3.
			computeSupported = caps.OpenGL43;
			BraveLin.LOGGER.info("GPU: {} | {} | OpenGL {}",
				GL11.glGetString(GL11.GL_VENDOR),
				GL11.glGetString(GL11.GL_RENDERER),
				GL11.glGetString(GL11.GL_VERSION));
			BraveLin.LOGGER.info("Compute shaders (OpenGL 4.3): {}",
				computeSupported ? "SUPPORTED" : "NOT SUPPORTED");
		} catch (IllegalStateException e) {
			// No OpenGL context on this thread: compute shaders are treated as unsupported.
			computeSupported = false;
			BraveLin.LOGGER.warn("No OpenGL context on the render thread (non-OpenGL backend?): {}",
				e.getMessage());
		}
	}

	/**
	 * Stays false before probeGpu runs or when it found no GL context.
	 */
	public static boolean isComputeSupported() {
		return computeSupported;
	}
}
