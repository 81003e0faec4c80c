package dev.bravelin;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.bravelin.client.fluid.WaterContact;
import dev.bravelin.client.jelly.JellyField;
import dev.bravelin.network.FluidStashPayload;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LightLayer;

/**
 * Test-only client mod: {@code /testrender x y z} prints the client level's block light there, the
 * local player's place and water contact, the jelly the client animates, and the server player's water and fall
 * distance; {@code /testrender lava x y z side}
 * stashes a square of full lava cells with the server, which keeps them and sends them back.
 */
public class TestRender implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		IntegerArgumentType any = IntegerArgumentType.integer(-30_000_000, 30_000_000);
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> z = ClientCommands.argument("z", any).executes(ctx -> {
			Minecraft client = ctx.getSource().getClient();
			BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
				IntegerArgumentType.getInteger(ctx, "z"));
			ctx.getSource().sendFeedback(Component.literal(String.format(Locale.ROOT,
				"[test] light=%d water=%.2f under=%b player=%.2f,%.2f,%.2f jelly=%d displacement=%.3f",
				client.level.getBrightness(LightLayer.BLOCK, pos), WaterContact.waterHeight(), WaterContact.cameraUnderwater(),
				client.player.getX(), client.player.getY(), client.player.getZ(), JellyField.nodeCount(), JellyField.maxDisplacement())));
			var server = client.getSingleplayerServer();
			server.execute(() -> {
				var player = server.getPlayerList().getPlayers().getFirst();
				System.out.printf(Locale.ROOT, "[test] server water=%.2f fall=%.3f%n", player.getFluidHeight(FluidTags.WATER), player.fallDistance());
			});
			return 1;
		});
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> xyz = ClientCommands.argument("x", any)
			.then(ClientCommands.argument("y", any).then(z));
		// a square of full lava cells handed to the server, as FluidZone stashes escaped lava
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> side = ClientCommands.argument("side", any).executes(ctx -> {
			BlockPos corner = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
				IntegerArgumentType.getInteger(ctx, "z"));
			int n = IntegerArgumentType.getInteger(ctx, "side");
			Long2LongOpenHashMap cells = new Long2LongOpenHashMap();
			for (int i = 0; i < n * n; i++) {
				cells.put(corner.offset(i % n, 0, i / n).asLong(), FluidCellList.pack(RealisticFluid.LAVA.fullBlock(), 0f, 0f, 0f));
			}
			ClientPlayNetworking.send(new FluidStashPayload(RealisticFluid.LAVA, FluidCellList.of(cells)));
			return 1;
		});
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> lava = ClientCommands.argument("x", any)
			.then(ClientCommands.argument("y", any).then(ClientCommands.argument("z", any).then(side)));
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) ->
			dispatcher.register(ClientCommands.literal("testrender").then(xyz).then(ClientCommands.literal("lava").then(lava))));
	}
}
