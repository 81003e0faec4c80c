package dev.bravelin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.bravelin.client.fluid.FluidManager;
import dev.bravelin.client.fluid.FluidSimulation;
import dev.bravelin.client.fluid.LavaManager;
import dev.bravelin.client.fluid.WorldVoxelVolume;
import dev.bravelin.water.FluidContacts;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL45C;

/**
 * Test-only client mod: {@code /testsim water|lava x1 y1 z1 x2 y2 z2} prints the particles in those blocks
 * (both corners included) with their mean speed, fast count and mean height above y1, as the mod's
 * DevSession logs them; {@code /testsim solid x y z} the byte the water simulation's solid texture holds
 * for a block, read back from the GPU (-1 without a simulation); {@code /testsim hand} the server
 * player's held item and inventory; {@code /testsim item} the server's items and how many ticks items were wet.
 */
public class TestSim implements ClientModInitializer {
	private static final String[] NAMES = {"x1", "y1", "z1", "x2", "y2", "z2"};
	/** Server ticks on which an item had a water contact from a client report. */
	private static int wetTicks;
	/** The highest y and the farthest horizontal move from where it was first seen, of any item. */
	private static double top = -1e9, far;
	private static final java.util.Map<Integer, Vec3> FIRST = new java.util.HashMap<>();

	@Override
	public void onInitializeClient() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			for (Entity entity : server.overworld().getEntities()) {
				FluidContacts.Contact contact = FluidContacts.get(entity);
				if (entity instanceof ItemEntity) {
					wetTicks += contact != null && contact.water().height() > 0 ? 1 : 0;
					Vec3 first = FIRST.computeIfAbsent(entity.getId(), id -> entity.position());
					top = Math.max(top, entity.getY());
					far = Math.max(far, Math.hypot(entity.getX() - first.x, entity.getZ() - first.z));
				}
			}
		});
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
			ClientCommands.literal("testsim")
				.then(ClientCommands.literal("water").then(box(false)))
				.then(ClientCommands.literal("lava").then(box(true)))
				.then(ClientCommands.literal("solid").then(TestEntities.ints(ctx -> {
					BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "y1"),
						IntegerArgumentType.getInteger(ctx, "z1"));
					ctx.getSource().sendFeedback(Component.literal("[test] solid=" + solid(pos)));
					return 1;
				}, "x1", "y1", "z1")))
				.then(ClientCommands.literal("hand").executes(ctx -> {
					var server = ctx.getSource().getClient().getSingleplayerServer();
					server.execute(() -> {
						var player = server.getPlayerList().getPlayers().get(0);
						System.out.println("[test] hand=" + id(player.getItemInHand(InteractionHand.MAIN_HAND)) + " inventory="
							+ player.getInventory().items.stream().filter(s -> !s.isEmpty()).map(TestSim::id).collect(Collectors.joining(",")));
					});
					return 1;
				}))
				.then(ClientCommands.literal("item").executes(ctx -> {
					var server = ctx.getSource().getClient().getSingleplayerServer();
					server.execute(() -> server.overworld().getEntities().stream().filter(e -> e instanceof ItemEntity).forEach(e ->
						System.out.printf(Locale.ROOT, "[test] item y=%.3f wet=%d top=%.3f far=%.3f%n", e.getY(), wetTicks, top, far)));
					return 1;
				}))));
	}

	private static String id(ItemStack stack) {
		return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
	}

	private static RequiredArgumentBuilder<FabricClientCommandSource, Integer> box(boolean lava) {
		return TestEntities.ints(ctx -> {
			int[] v = new int[6];
			for (int i = 0; i < 6; i++) {
				v[i] = IntegerArgumentType.getInteger(ctx, NAMES[i]);
			}
			Vec3 min = new Vec3(v[0], v[1], v[2]);
			Vec3 max = new Vec3(v[3] + 1, v[4] + 1, v[5] + 1);
			float[] s = lava ? LavaManager.motionStats(min, max) : FluidManager.motionStats(min, max);
			ctx.getSource().sendFeedback(Component.literal(String.format(Locale.ROOT, "[test] %s particles=%d mean=%.3f fast=%d height=%.2f",
				lava ? "lava" : "water", (int) s[2], s[0], (int) s[1], s[3])));
			return 1;
		}, NAMES);
	}

	private static int solid(BlockPos pos) {
		try {
			Field field = FluidManager.class.getDeclaredField("simulation");
			field.setAccessible(true);
			FluidSimulation simulation = (FluidSimulation) field.get(null);
			if (simulation == null) {
				return -1;
			}
			WorldVoxelVolume volume = simulation.volume();
			Field texture = WorldVoxelVolume.class.getDeclaredField("texture");
			texture.setAccessible(true);
			BlockPos origin = volume.origin();
			ByteBuffer texel = BufferUtils.createByteBuffer(4);
			GL45C.glGetTextureSubImage(texture.getInt(volume), 0, pos.getX() - origin.getX(), pos.getY() - origin.getY(),
				pos.getZ() - origin.getZ(), 1, 1, 1, GL45C.GL_RED, GL45C.GL_UNSIGNED_BYTE, texel);
			return texel.get(0) & 0xFF;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
