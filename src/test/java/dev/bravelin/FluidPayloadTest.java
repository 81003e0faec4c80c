package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4 and 7 (server half): payloads sent by the client cross as bytes and the server acts on them. */
class FluidPayloadTest {
	@TempDir
	Path gameDir;

	/** Job 4: falling, then InRealisticWaterPayload reaches the server and the fall distance starts over. */
	@Test
	void inRealisticWaterResetsFallDistance() throws Exception {
		String out = GameRun.run(gameDir,
			"world fall",
			"/tp @s 0.5 40 0.5",
			"wait 20",
			"/testpayload fall",
			"/testpayload in_water",
			"/testpayload fall");
		String[] falls = out.lines().filter(l -> l.startsWith("[test] fall distance ")).map(l -> l.substring(21)).toArray(String[]::new);
		assertEquals(2, falls.length, out);
		double before = Double.parseDouble(falls[0]);
		double after = Double.parseDouble(falls[1]);
		assertTrue(before > 2.0 && after < before / 3, "before " + before + ", after " + after);
	}

	/**
	 * Job 7, server half: stashed water in the air falls to the ground and spreads, reaches the
	 * client as StoredFluidPayload into StoredFluids, is saved and sent again after reopening, and a wake is answered.
	 * Held lava goes back into the world on leaving, but only the cells within 256 blocks of the player.
	 */
	@Test
	void stashedWaterFallsSpreadsSyncsAndIsSaved() throws Exception {
		String out = GameRun.run(gameDir,
			"world keep",
			"/testpayload stash 4 -50 4 3",
			"wait 120",
			"/testpayload stored",
			"/testpayload held 150 -60 0 300",
			"wait 5",
			"leave",
			"world keep",
			"wait 30",
			"/testpayload stored",
			"/testpayload wake 0 -64 0 10 -40 10",
			"wait 5");
		String[] stored = out.lines().filter(l -> l.startsWith("[chat] [test] stored water ")).toArray(String[]::new);
		assertEquals(2, stored.length, out);
		for (String line : stored) {
			assertTrue(line.matches(".*cells=\\d{2,} amount=4032 y=-60\\.\\.-60"), line);
		}
		String reopened = out.substring(out.lastIndexOf("> world keep"));
		assertTrue(reopened.matches("(?s).*\\[payload\\] bravelin:stored_fluid \\d{3,} bytes.*"), out);
		assertTrue(out.substring(out.indexOf("> /testpayload wake")).contains("[payload] bravelin:fluid_woken"), out);

		// 9 full cells of 448 fell from y -50 to the grass (y -60) and spread beyond their 3 x 3 columns
		JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("saves/keep/data/bravelin/realistic_fluids.json"))).getAsJsonObject();
		JsonObject water = saved.getAsJsonArray("cells").get(RealisticFluid.WATER.ordinal()).getAsJsonObject();
		JsonArray positions = water.getAsJsonArray("positions");
		JsonArray values = water.getAsJsonArray("values");
		long amount = 0;
		for (int i = 0; i < positions.size(); i++) {
			assertEquals(-60, BlockPos.getY(positions.get(i).getAsLong()));
			amount += FluidCellList.amount(values.get(i).getAsLong());
		}
		assertEquals(9 * RealisticFluid.WATER.fullBlock(), amount);
		assertTrue(positions.size() > 9, "spread to " + positions.size() + " cells");

		// the held row ran from x 150 to 449; the cells past x 256 were never taken
		JsonArray lava = saved.getAsJsonArray("cells").get(RealisticFluid.LAVA.ordinal()).getAsJsonObject().getAsJsonArray("positions");
		int maxX = Integer.MIN_VALUE;
		for (int i = 0; i < lava.size(); i++) {
			maxX = Math.max(maxX, BlockPos.getX(lava.get(i).getAsLong()));
		}
		assertTrue(lava.size() > 0 && maxX < 300, lava.size() + " lava cells, x up to " + maxX);
	}
}
