package dev.bravelin.client;

import dev.bravelin.client.fluid.FluidManager;
import dev.bravelin.client.fluid.FluidSimulation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Test arena for the fluids, built around the player with /fill commands and then
 * filled with realistic water:
 * <ul>
 *   <li>right — a pool with a glass window and a diving board reached by a ladder</li>
 *   <li>left  — a continuous cascade falling down steps into a pool</li>
 *   <li>front — a glass tank; breaking the glass releases the water</li>
 *   <li>back left — a staircase for pouring buckets from above</li>
 * </ul>
 */
public final class TestArena {
	/** Most blocks placed by a single /fill command. */
	private static final int MAX_FILL = 32_000;

	/**
	 * Gives the server time to run the queued commands before water is seeded into the new blocks.
	 */
	private static final int FILL_DELAY_TICKS = 40;

	private static BlockPos base;
	/**
	 * A value of -1 means no fill is pending.
	 */
	private static int fillCountdown = -1;

	private TestArena() {
	}

	public static BlockPos base() {
		return base;
	}

	/**
	 * Sets base first, because every offset helper and command below is relative to it.
	 */
	public static void build(LocalPlayer player, BlockPos floor) {
		base = floor.immutable();
		// Clears a wider box than the ±24 build volume, so particles just outside it are removed
		// too.
		FluidManager.clearArea(base.offset(-40, -16, -40), base.offset(40, 48, 40));

		List<String> commands = new ArrayList<>();
		// Freezes time, weather and mob spawning so the scene stays the same while testing.
		commands.add("gamerule advance_time false");
		commands.add("gamerule advance_weather false");
		commands.add("gamerule spawn_mobs false");
		commands.add("time set 6000");
		commands.add("weather clear");

		// 1. Clear the build volume and lay a smooth stone floor.
		fill(commands, -24, 1, -24, 24, 24, 24, "air");
		fill(commands, -24, 0, -24, 24, 0, 24, "smooth_stone");

		// 2. Pool (right): glass window, ladder up to an oak diving board.
		fill(commands, -14, 0, -5, -8, 3, 4, "white_concrete");
		fill(commands, -13, 0, -4, -9, 0, 3, "quartz_bricks");
		fill(commands, -13, 1, -4, -9, 3, 3, "air");
		fill(commands, -8, 1, -3, -8, 2, 2, "glass");
		fill(commands, -11, 1, -7, -11, 10, -7, "stone_bricks");
		fill(commands, -11, 1, -8, -11, 10, -8, "ladder[facing=north]");
		fill(commands, -11, 10, -6, -11, 10, -2, "oak_planks");

		// 3. Cascade (left): a basin on top of a tower, steps down, and a pool at the bottom.
		fill(commands, 8, 1, -12, 12, 7, -8, "stone_bricks");           // 5x7x5
		fill(commands, 8, 8, -12, 12, 9, -8, "stone_bricks");           // top
		fill(commands, 9, 8, -11, 11, 9, -8, "air");                    // basin
		fill(commands, 9, 1, -7, 11, 3, -6, "stone_bricks");            // steps
		fill(commands, 9, 1, -5, 11, 2, -4, "stone_bricks");
		fill(commands, 9, 1, -3, 11, 1, -2, "stone_bricks");
		fill(commands, 8, 1, -7, 8, 6, -2, "glass");                    // side wall
		fill(commands, 12, 1, -7, 12, 6, -2, "glass");                  // side wall
		fill(commands, 7, 1, -1, 13, 2, 4, "stone_bricks");             // pool basin
		fill(commands, 8, 1, 0, 12, 2, 3, "air");
		fill(commands, 8, 2, -1, 12, 2, -1, "air");                     // opening toward the steps

		// 4. Glass tank (front): an andesite-rimmed yard in front of it, with obstacles.
		fill(commands, -7, 1, -2, 5, 1, 11, "polished_andesite");
		fill(commands, -6, 1, -1, 4, 1, 11, "air");
		fill(commands, -6, 1, 11, -4, 1, 11, "polished_andesite");
		fill(commands, 2, 1, 11, 4, 1, 11, "polished_andesite");
		fill(commands, -3, 1, 11, 1, 4, 15, "glass");                   // tank
		fill(commands, -2, 1, 12, 0, 4, 14, "air");
		// obstacles in the flood's path
		fill(commands, -4, 1, 4, -4, 2, 4, "stone_bricks");
		fill(commands, 2, 1, 4, 2, 2, 4, "stone_bricks");
		fill(commands, -6, 1, 7, -2, 1, 7, "stone_bricks");
		fill(commands, 0, 1, 7, 4, 1, 7, "stone_bricks");

		// 5. Back left: a staircase for pouring buckets from above.
		for (int k = 0; k < 6; k++) {
			// Step k is k+1 blocks tall at z=6+k, so the last step reaches height 6, level with
			// the landing.
			fill(commands, 15, 1, 6 + k, 19, k + 1, 6 + k, "stone_bricks");
		}
		fill(commands, 15, 1, 12, 19, 6, 14, "stone_bricks");   // landing platform

		// 6. Teleport the player facing +z and hand out the items.
		commands.add(tp(-1.5, 1.0, -17.5, 0.0F, 15.0F));
		commands.add("clear @s");
		commands.add("give @s bravelin:realistic_water_bucket");
		commands.add("give @s bucket");
		commands.add("give @s glass 16");

		for (String command : commands) {
			player.connection.sendCommand(command);
		}

		// The water is seeded later, from tick().
		fillCountdown = FILL_DELAY_TICKS;
		player.sendSystemMessage(Component.literal("Construindo a arena de teste...")
			.withStyle(ChatFormatting.GRAY));
	}

	/** Refill the arena's water and set up the cascade loop; false if not built or the fill failed. */
	public static boolean refill() {
		if (base == null) {
			return false;
		}
		// These are inner air volumes of the pool, cascade basin, bottom pool and tank, relative
		// to base.
		List<BlockPos[]> boxes = List.of(
			box(-13, 1, -4, -9, 2, 3),
			box(9, 8, -11, 11, 8, -9),
			box(8, 1, 0, 12, 1, 3),
			box(-2, 1, 12, 0, 3, 14));

		if (!FluidManager.fillRegions(base.offset(0, 8, 0), boxes)) {
			return false;
		}

		// The loop is installed only after the fill succeeds.
		FluidManager.setLoop(new FluidSimulation.WaterLoop(
			world(8.0, 1.0, 3.0), world(13.0, 1.35, 4.0),            // region in the cascade's bottom pool
			world(9.1, 9.3, -10.9), world(11.9, 9.8, -10.0),         // region in the top basin
			new Vec3(0.0, -0.5, 0.8)));
		return true;
	}

	/** Count down the delayed fill, then refill and print the tour. */
	public static void tick(Minecraft client) {
		if (fillCountdown < 0 || client.player == null) {
			return;
		}
		// This is a post-decrement, so with 40 the refill runs on the 41st tick. It leaves the
		// countdown at -1, so the refill happens once. The countdown pauses while there is no
		// player.
		if (fillCountdown-- > 0) {
			return;
		}

		// If the refill fails the tour is not printed, and no retry is scheduled.
		if (refill()) {
			for (String line : new String[]{
				"Arena pronta! (" + FluidManager.particleCount() + " particulas de agua)",
				"Direita: piscina com janela de vidro e trampolim (suba pela escada).",
				"Esquerda: cascata continua caindo em degraus.",
				"Frente: tanque de vidro - quebre o vidro para soltar a enxurrada.",
				"Fundo a esquerda: escadaria para despejar baldes do alto.",
				"/fluid arena reset = reencher tudo | /fluid clear = apagar a agua"}) {
				client.player.sendSystemMessage(Component.literal(line)
					.withStyle(ChatFormatting.AQUA));
			}
		}
	}

	/**
	 * This and the following helpers require base to be set by build.
	 */
	private static BlockPos[] box(int x1, int y1, int z1, int x2, int y2, int z2) {
		return new BlockPos[]{base.offset(x1, y1, z1), base.offset(x2, y2, z2)};
	}

	private static Vec3 world(double x, double y, double z) {
		return new Vec3(base.getX() + x, base.getY() + y, base.getZ() + z);
	}

	public static String tp(double x, double y, double z, float yaw, float pitch) {
		return String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
			base.getX() + x, base.getY() + y, base.getZ() + z, yaw, pitch);
	}

	private static void fill(List<String> commands, int x1, int y1, int z1,
		int x2, int y2, int z2, String block) {
		// Splits a box into z-slabs so each command stays within MAX_FILL. For example, x -24..24
		// and y 1..24 give 49*24=1176 blocks per slice and 27 slices per command, so z -24..24
		// becomes z -24..2 and z 3..24. A single slice larger than MAX_FILL still gets one z per
		// command.
		int sliceBlocks = (Math.abs(x2 - x1) + 1) * (Math.abs(y2 - y1) + 1);
		int zPerCommand = Math.max(1, MAX_FILL / sliceBlocks);
		int zMin = Math.min(z1, z2);
		int zMax = Math.max(z1, z2);
		for (int z = zMin; z <= zMax; z += zPerCommand) {
			int zEnd = Math.min(zMax, z + zPerCommand - 1);
			commands.add(String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:%s",
				base.getX() + x1, base.getY() + y1, base.getZ() + z,
				base.getX() + x2, base.getY() + y2, base.getZ() + zEnd, block));
		}
	}
}
