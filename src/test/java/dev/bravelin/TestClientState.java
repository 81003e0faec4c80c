/*
 * Registers a client command that reads, at the moment it runs, the cell counts of the client's
 * stored water and lava and the number of live jelly nodes, and echoes them as one line of
 * feedback to the local player. Nothing is sent to the server and nothing is changed.
 */
package dev.bravelin;

import dev.bravelin.client.fluid.StoredFluids;
import dev.bravelin.client.jelly.JellyField;
import dev.bravelin.water.RealisticFluid;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.network.chat.Component;

/** Test-only client mod: {@code /teststate} prints the client's stored water and lava cells and live jelly nodes. */
public class TestClientState implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
			ClientCommands.literal("teststate").executes(ctx -> {
				// The counts are read again on every run, so repeated calls show how the stores
				// change between them.
				ctx.getSource().sendFeedback(Component.literal("[test] stored water=" + StoredFluids.get(RealisticFluid.WATER).cells().size()
					+ " lava=" + StoredFluids.get(RealisticFluid.LAVA).cells().size() + " jelly=" + JellyField.nodeCount()));
				// Returning 1 reports a single success back to Brigadier.
				return 1;
			})));
	}
}
