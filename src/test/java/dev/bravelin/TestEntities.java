/*
 * Hooks a client tick handler and registers `/testentity` with four branches. `fluid <kind>
 * <entity> surfaceY flowX ticks` queues a Contact. At the end of each client tick, `sendContacts`
 * turns every queued contact into payload entries for matching entities near the player and counts
 * the contact down until it is dropped. `show` prints server-side entity state to standard output
 * on the integrated server's thread. `heat` sends a row of lava positions, and `count` tallies
 * blocks in a box of the client level. The `ints` helper builds the integer argument chains, and
 * the other test mods share it.
 */
package dev.bravelin;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.bravelin.network.EntityFluidPayload;
import dev.bravelin.network.LavaHeatPayload;
import dev.bravelin.water.RealisticFluid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Test-only client mod: {@code /testentity} sends EntityFluidPayload and LavaHeatPayload with
 * {@code ClientPlayNetworking.send}, as FluidEntityProbes and LavaManager do, and prints what the
 * tests look at. Without the GPU simulation nothing else measures realistic fluid around entities.
 */
public class TestEntities implements ClientModInitializer {
	/** Contacts sent every tick, as the probes do, until their ticks run out. */
	private final List<Contact> contacts = new ArrayList<>();

	/**
	 * The record itself is immutable, so `ticks` is a one-element array that `sendContacts` can
	 * decrement in place.
	 */
	private record Contact(RealisticFluid fluid, Class<? extends Entity> type, int surfaceY, int flowX, int[] ticks) {
	}

	@Override
	public void onInitializeClient() {
		ClientTickEvents.END_CLIENT_TICK.register(this::sendContacts);
		LiteralArgumentBuilder<FabricClientCommandSource> fluid = ClientCommands.literal("fluid");
		// Literals are lowercased with `Locale.ROOT`, so command names stay the same whatever the
		// default locale is.
		for (RealisticFluid kind : RealisticFluid.values()) {
			LiteralArgumentBuilder<FabricClientCommandSource> node = ClientCommands.literal(kind.name().toLowerCase(Locale.ROOT));
			// `name` maps each class to its literal, and it maps any class other than item and pig
			// to "tnt".
			for (var type : List.of(ItemEntity.class, Pig.class, PrimedTnt.class)) {
				node.then(ClientCommands.literal(name(type)).then(ints(ctx -> {
					// Each run appends a new Contact, even if it duplicates an earlier one, so two
					// identical commands give each matching entity two entries per tick. With
					// ticks=3, the contact is sent on three ticks (3→2, 2→1, 1→0) and then
					// removed. A value of 0 or less still sends once.
					contacts.add(new Contact(kind, type, arg(ctx, "surfaceY"), arg(ctx, "flowX"), new int[] {arg(ctx, "ticks")}));
					return 1;
				}, "surfaceY", "flowX", "ticks")));
			}
			fluid.then(node);
		}
		LiteralArgumentBuilder<FabricClientCommandSource> show = ClientCommands.literal("show");
		for (var type : List.of(ItemEntity.class, Pig.class, PrimedTnt.class)) {
			show.then(ClientCommands.literal(name(type)).executes(ctx -> {
				showOnServer(ctx.getSource().getClient(), type);
				return 1;
			}));
		}
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
			ClientCommands.literal("testentity").then(fluid).then(show)
				.then(ClientCommands.literal("heat").then(ints(ctx -> {
					// lava blocks in a row along x, as LavaManager.reportHeat lists them
					List<BlockPos> blocks = new ArrayList<>();
					// `length` is re-read on each pass, and a value of 0 or less sends an empty
					// list. For example, x=10 with length=3 gives blocks at x=10, 11 and 12.
					for (int i = 0; i < arg(ctx, "length"); i++) {
						blocks.add(new BlockPos(arg(ctx, "x") + i, arg(ctx, "y"), arg(ctx, "z")));
					}
					ClientPlayNetworking.send(new LavaHeatPayload(blocks));
					return 1;
				}, "x", "y", "z", "length")))
				.then(ClientCommands.literal("count").then(ints(ctx -> {
					count(ctx.getSource(), ctx);
					return 1;
				}, "x1", "y1", "z1", "x2", "y2", "z2")))));
	}

	/** One EntityFluidPayload per fluid and tick for the client's entities of each contact's kind. */
	private void sendContacts(Minecraft client) {
		// While no world or player is loaded, the queued contacts are kept and their ticks do not
		// run down.
		if (client.level == null || client.player == null) {
			return;
		}
		for (RealisticFluid kind : RealisticFluid.values()) {
			List<EntityFluidPayload.Entry> entries = new ArrayList<>();
			for (Contact contact : contacts) {
				if (contact.fluid() == kind) {
					// The search box is the player's bounding box grown by 64 blocks on every
					// side. Each entity gets the contact's surfaceY and flowX, and the last two
					// entry fields are zero.
					for (Entity entity : client.level.getEntitiesOfClass(contact.type(), client.player.getBoundingBox().inflate(64))) {
						entries.add(new EntityFluidPayload.Entry(entity.getId(), contact.surfaceY(), contact.flowX(), 0, 0));
					}
					// The countdown runs whether or not any entity was found.
					contact.ticks()[0]--;
				}
			}
			// `canSend` is false when the server has not registered a receiver for this payload,
			// and the entries are then dropped. At most one payload goes out per fluid each tick.
			if (!entries.isEmpty() && ClientPlayNetworking.canSend(EntityFluidPayload.TYPE)) {
				ClientPlayNetworking.send(new EntityFluidPayload(kind, entries));
			}
		}
		// Expired contacts are removed only after every fluid has been processed, so each contact
		// still gets its final send.
		contacts.removeIf(c -> c.ticks()[0] <= 0);
	}

	/** The server's entities of the kind: place, fluids, fire and health. */
	private static void showOnServer(Minecraft client, Class<? extends Entity> type) {
		var server = client.getSingleplayerServer();
		// `execute` runs the read on the integrated server's thread, so it does not overlap a
		// server tick. The output goes to standard output, not to chat.
		server.execute(() -> {
			for (Entity entity : server.overworld().getEntities()) {
				if (type.isInstance(entity)) {
					// Entities that are not living report a health of 0.
					System.out.printf(Locale.ROOT, "[test] %s x=%.2f y=%.2f water=%.2f lava=%.2f fire=%s health=%.1f%n",
						name(type), entity.getX(), entity.getY(), entity.getFluidHeight(net.minecraft.tags.FluidTags.WATER),
						entity.getFluidHeight(net.minecraft.tags.FluidTags.LAVA), entity.isOnFire(),
						entity instanceof LivingEntity living ? living.getHealth() : 0f);
				}
			}
		});
	}

	/** Solid blocks and fire in a box of the client's level. */
	private static void count(FabricClientCommandSource source, CommandContext<FabricClientCommandSource> ctx) {
		int solid = 0;
		int fire = 0;
		// Both corners are included, so 0..1 on each axis covers 8 blocks. A corner pair with a
		// first value above the second counts nothing on that axis.
		for (int x = arg(ctx, "x1"); x <= arg(ctx, "x2"); x++) {
			for (int y = arg(ctx, "y1"); y <= arg(ctx, "y2"); y++) {
				for (int z = arg(ctx, "z1"); z <= arg(ctx, "z2"); z++) {
					BlockState state = source.getClient().level.getBlockState(new BlockPos(x, y, z));
					fire += state.is(net.minecraft.tags.BlockTags.FIRE) ? 1 : 0;
					// Every block that is neither air nor fire counts as solid, which includes
					// glass, plants and fluid blocks.
					solid += state.isAir() || state.is(net.minecraft.tags.BlockTags.FIRE) ? 0 : 1;
				}
			}
		}
		source.sendFeedback(Component.literal("[test] solid=" + solid + " fire=" + fire));
	}

	private static String name(Class<? extends Entity> type) {
		return type == ItemEntity.class ? "item" : type == Pig.class ? "pig" : "tnt";
	}

	private static int arg(CommandContext<FabricClientCommandSource> ctx, String name) {
		return IntegerArgumentType.getInteger(ctx, name);
	}

	/** Integer arguments in the given order; the last one runs the command (shared by the test mods). */
	static RequiredArgumentBuilder<FabricClientCommandSource, Integer> ints(
			Command<FabricClientCommandSource> command, String... names) {
		IntegerArgumentType any = IntegerArgumentType.integer(-30_000_000, 30_000_000);
		// The chain is built from the last name backward, so only the deepest node executes and
		// the returned node is the first argument. For example, x, y, z becomes x→y→z, with z
		// running the command. At least one name is required.
		RequiredArgumentBuilder<FabricClientCommandSource, Integer> node = ClientCommands.argument(names[names.length - 1], any).executes(command);
		for (int i = names.length - 2; i >= 0; i--) {
			node = ClientCommands.argument(names[i], any).then(node);
		}
		return node;
	}
}
