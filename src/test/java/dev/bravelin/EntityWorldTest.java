package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 5 (server half), 6, 9 (pistons) and 10 through the launcher and the console: entity contacts
 * and heat reports are sent by the test client mod the way the mod's client sends them.
 */
class EntityWorldTest {
	/** 7 x 4 x 7 stone box minus its 5 x 3 x 5 hollow. */
	private static final int POOL_SHELL = 7 * 4 * 7 - 5 * 3 * 5;

	@TempDir
	Path gameDir;

	/** Job 5: reported water makes a summoned item count as in water and carries it along x; lava sets a pig alight and hurts it. */
	@Test
	void reportedFluidFloatsPushesBurnsAndHurts() throws Exception {
		String out = GameRun.run(gameDir,
			"world entities",
			"/summon minecraft:item 0.5 -60 4.5 {Item:{id:\"minecraft:stick\",count:1}}",
			"/summon minecraft:pig 6.5 -60 4.5 {NoAI:0b}",
			"wait 5",
			"/testentity show item",
			"/testentity fluid water item -59 2 40",
			"/testentity fluid lava pig -59 0 3",
			"wait 30",
			"/testentity show item",
			"/testentity show pig");
		double[] before = item(out, 0);
		double[] after = item(out, 1);
		assertEquals(0.0, before[2], out);
		assertTrue(after[2] > 0 && after[0] > before[0] + 0.5 && after[1] > before[1], out);
		Matcher pig = Pattern.compile("\\[test] pig .* lava=([\\d.]+) fire=(\\w+) health=([\\d.]+)").matcher(out);
		assertTrue(pig.find(), out);
		assertEquals("true", pig.group(2), out);
		assertTrue(Double.parseDouble(pig.group(3)) < 10, out);
	}

	/** Job 6: a heat report of a row of lava beside oak planks lights fire there once the player holds that lava, not before. */
	@Test
	void heatReportBesidePlanksLightsFire() throws Exception {
		String out = GameRun.run(gameDir,
			"world fire",
			"/fill 0 -60 6 99 -60 6 minecraft:oak_planks",
			"/testentity heat 0 -60 5 100",
			"wait 5",
			"/testentity count 0 -60 5 99 -60 5",
			"/testpayload held 0 -60 5 100",
			"wait 10",
			"/testentity heat 0 -60 5 100",
			"wait 5",
			"/testentity count 0 -60 5 99 -60 5");
		List<String> fires = GameRun.all(out, "\\[test] solid=\\d+ fire=(\\d+)");
		assertEquals("0", fires.get(0), out);
		assertTrue(Integer.parseInt(fires.get(1)) > 0, out);
	}

	/** Job 9: a sticky piston pushes a realistic slime block with a plank on it, then pulls both back. */
	@Test
	void stickyPistonMovesRealisticSlimeAndPlank() throws Exception {
		String out = GameRun.run(gameDir,
			"world piston",
			"/fill 0 -58 5 0 -58 5 minecraft:sticky_piston[facing=east]",
			"/fill 1 -58 5 1 -58 5 bravelin:realistic_slime_block[facing=north]",
			"/fill 1 -57 5 1 -57 5 minecraft:oak_planks",
			"/fill -1 -58 5 -1 -58 5 minecraft:redstone_block",
			"wait 5",
			"/testentity count 2 -58 5 2 -57 5",
			"/fill -1 -58 5 -1 -58 5 minecraft:air",
			"wait 5",
			"/testentity count 1 -58 5 1 -57 5",
			"/testentity count 2 -58 5 2 -57 5");
		String[] counts = out.lines().filter(l -> l.contains("[test] solid=")).toArray(String[]::new);
		assertEquals(3, counts.length, out);
		assertTrue(counts[0].endsWith("solid=2 fire=0") && counts[1].endsWith("solid=2 fire=0")
			&& counts[2].endsWith("solid=0 fire=0"), out);
	}

	/** Job 10: TNT reported under realistic water leaves its pool whole; the same TNT in a dry pool breaks it. */
	@Test
	void tntInRealisticWaterBreaksNoBlocks() throws Exception {
		String out = GameRun.run(gameDir,
			"world tnt",
			"/tp @s 10.5 -60 -20.5",
			"/fill -3 -61 2 3 -58 8 minecraft:stone",
			"/fill -2 -60 3 2 -58 7 minecraft:air",
			"/fill 17 -61 2 23 -58 8 minecraft:stone",
			"/fill 18 -60 3 22 -58 7 minecraft:air",
			"/summon minecraft:tnt 0.5 -60 5.5 {fuse:20}",
			"/testentity fluid water tnt -58 0 30",
			"wait 40",
			"/summon minecraft:tnt 20.5 -60 5.5 {fuse:20}",
			"wait 25",
			"/testentity count -3 -61 2 3 -58 8",
			"/testentity count 17 -61 2 23 -58 8");
		String[] counts = out.lines().filter(l -> l.contains("[test] solid=")).toArray(String[]::new);
		assertEquals(2, counts.length, out);
		assertTrue(counts[0].endsWith("solid=" + POOL_SHELL + " fire=0"), out);
		assertTrue(!counts[1].endsWith("solid=" + POOL_SHELL + " fire=0"), out);
		assertTrue(out.contains("[explosion] at 20.5"), out);
	}

	/** x, y and water height of the n-th printed item. */
	private static double[] item(String out, int n) {
		Matcher m = Pattern.compile("\\[test] item x=(-?[\\d.]+) y=(-?[\\d.]+) water=([\\d.]+)").matcher(out);
		for (int i = 0; i <= n; i++) {
			assertTrue(m.find(), out);
		}
		return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
	}
}
