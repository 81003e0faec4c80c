package dev.bravelin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.bravelin.client.fluid.StoredFluids;
import dev.bravelin.network.FluidSnapshotPayload;
import dev.bravelin.network.FluidStashPayload;
import dev.bravelin.network.FluidWakePayload;
import dev.bravelin.network.InRealisticWaterPayload;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Test-only client mod (src/test/resources/fabric.mod.json): a client command, {@code /testpayload},
 * that sends the mod's serverbound payloads with {@code ClientPlayNetworking.send}, as the mod's client
 * code does, and prints what the tests look at. Player input cannot trigger these payloads without
 * the GPU simulation, so the tests use this instead of a console word.
 */
public class TestPayloads implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
			ClientCommands.literal("testpayload")
				.then(ClientCommands.literal("in_water").executes(ctx -> {
					// the same check and send as BraveLinClient.reportWaterContact
					if (ClientPlayNetworking.canSend(InRealisticWaterPayload.TYPE)) {
						ClientPlayNetworking.send(InRealisticWaterPayload.INSTANCE);
					}
					return 1;
				}))
				.then(ClientCommands.literal("fall").executes(ctx -> {
					var client = ctx.getSource().getClient();
					client.getSingleplayerServer().execute(() -> System.out.printf(Locale.ROOT, "[test] fall distance %.3f%n",
						client.getSingleplayerServer().getPlayerList().getPlayers().getFirst().fallDistance()));
					return 1;
				}))
				.then(ClientCommands.literal("stash").then(TestEntities.ints(ctx -> {
					int side = IntegerArgumentType.getInteger(ctx, "side");
					BlockPos corner = pos(ctx, "");
					Long2LongOpenHashMap cells = new Long2LongOpenHashMap();
					for (int dx = 0; dx < side; dx++) {
						for (int dz = 0; dz < side; dz++) {
							cells.put(corner.offset(dx, 0, dz).asLong(), FluidCellList.pack(RealisticFluid.WATER.fullBlock(), 0f, 0f, 0f));
						}
					}
					ClientPlayNetworking.send(new FluidStashPayload(RealisticFluid.WATER, FluidCellList.of(cells)));
					return 1;
				}, "x", "y", "z", "side")))
				.then(ClientCommands.literal("held").then(TestEntities.ints(ctx -> {
					// the player's held lava, as FluidZone snapshots it: one part, full cells in a row along x
					int length = IntegerArgumentType.getInteger(ctx, "length");
					BlockPos start = pos(ctx, "");
					Long2LongOpenHashMap cells = new Long2LongOpenHashMap();
					for (int dx = 0; dx < length; dx++) {
						cells.put(start.offset(dx, 0, 0).asLong(), FluidCellList.pack(RealisticFluid.LAVA.fullBlock(), 0f, 0f, 0f));
					}
					ClientPlayNetworking.send(new FluidSnapshotPayload(RealisticFluid.LAVA, 0, 0, 1, FluidCellList.of(cells)));
					return 1;
				}, "x", "y", "z", "length")))
				.then(ClientCommands.literal("wake").then(TestEntities.ints(ctx -> {
					ClientPlayNetworking.send(new FluidWakePayload(RealisticFluid.WATER, pos(ctx, "1"), pos(ctx, "2")));
					return 1;
				}, "x1", "y1", "z1", "x2", "y2", "z2")))
				.then(ClientCommands.literal("stored").executes(ctx -> {
					printStored(ctx.getSource());
					return 1;
				}))));

	}

	private static BlockPos pos(CommandContext<FabricClientCommandSource> ctx, String suffix) {
		return new BlockPos(IntegerArgumentType.getInteger(ctx, "x" + suffix),
			IntegerArgumentType.getInteger(ctx, "y" + suffix), IntegerArgumentType.getInteger(ctx, "z" + suffix));
	}

	/** The client's stored water: cell count, total amount, and the y range. */
	private static void printStored(FabricClientCommandSource source) {
		var cells = StoredFluids.get(RealisticFluid.WATER).cells();
		long total = 0;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (var entry : cells.long2LongEntrySet()) {
			total += FluidCellList.amount(entry.getLongValue());
			minY = Math.min(minY, BlockPos.getY(entry.getLongKey()));
			maxY = Math.max(maxY, BlockPos.getY(entry.getLongKey()));
		}
		source.sendFeedback(Component.literal(String.format(Locale.ROOT, "[test] stored water cells=%d amount=%d y=%d..%d",
			cells.size(), total, minY, maxY)));
	}
}
