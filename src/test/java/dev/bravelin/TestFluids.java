package dev.bravelin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.bravelin.client.fluid.FluidManager;
import dev.bravelin.client.fluid.FluidSimulation;
import dev.bravelin.client.fluid.WorldVoxelVolume;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL45C;

/**
 * Test-only client mod: {@code /testfluid x1 y1 z1 x2 y2 z2} prints the water particles in those blocks
 * (both corners included) with their mean speed and fast count, as the mod's DevSession logs them;
 * {@code /testfluid solid x y z} prints the byte the water simulation's solid texture holds for a block,
 * read back from the GPU (-1 without a simulation).
 */
public class TestFluids implements ClientModInitializer {
	private static final String[] NAMES = {"x1", "y1", "z1", "x2", "y2", "z2"};
	private static final IntegerArgumentType ANY = IntegerArgumentType.integer(-30_000_000, 30_000_000);

	@Override
	public void onInitializeClient() {
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> box = ints(5, ctx -> {
			int[] v = new int[6];
			for (int i = 0; i < 6; i++) {
				v[i] = IntegerArgumentType.getInteger(ctx, NAMES[i]);
			}
			float[] s = FluidManager.motionStats(new Vec3(v[0], v[1], v[2]), new Vec3(v[3] + 1, v[4] + 1, v[5] + 1));
			ctx.getSource().sendFeedback(Component.literal(String.format(Locale.ROOT,
				"[test] particles=%d mean=%.3f fast=%d", (int) s[2], s[0], (int) s[1])));
			return 1;
		});
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> solid = ints(2, ctx -> {
			BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "y1"),
				IntegerArgumentType.getInteger(ctx, "z1"));
			ctx.getSource().sendFeedback(Component.literal("[test] solid=" + solid(pos)));
			return 1;
		});
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
			ClientCommands.literal("testfluid").then(box).then(ClientCommands.literal("solid").then(solid))));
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

	/** Integer arguments x1 .. NAMES[last] in order; the last one runs the command. */
	private static RequiredArgumentBuilder<FabricClientCommandSource, Integer> ints(int last,
			com.mojang.brigadier.Command<FabricClientCommandSource> command) {
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> node = ClientCommands.argument(NAMES[last], ANY).executes(command);
		for (int i = last - 1; i >= 0; i--) {
			node = ClientCommands.argument(NAMES[i], ANY).then(node);
		}
		return node;
	}
}
