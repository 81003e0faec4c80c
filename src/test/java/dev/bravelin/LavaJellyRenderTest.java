package dev.bravelin;

import static dev.bravelin.WaterRenderTest.count;
import static dev.bravelin.WaterRenderTest.states;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.MatchResult;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 8 through the launcher, the GL window and the console: poured lava drawn and lighting the
 * blocks beside it (job 12) and lighting planks (6); stored cells from the server drawn as fluid (7);
 * realistic slime and honey drawn as jelly, pressed by a pig and carried by a sticky piston (9).
 */
class LavaJellyRenderTest {
	private static final IntPredicate ORANGE = rgb -> (rgb >> 16 & 255) > 150 && (rgb >> 16 & 255) > (rgb & 255) + 80;
	private static final IntPredicate GREEN = rgb -> (rgb >> 8 & 255) > (rgb >> 16 & 255) + 25 && (rgb >> 8 & 255) > (rgb & 255) + 10;
	private static final IntPredicate AMBER = rgb -> (rgb >> 16 & 255) > 120 && (rgb >> 16 & 255) > (rgb & 255) + 50
		&& (rgb >> 8 & 255) > (rgb & 255) + 20;

	@TempDir
	Path gameDir;

	/** Jobs 12 and 6: lava on the floor glows orange and lights the air above it until lava light is off; beside planks it sets fire. */
	@Test
	void pouredLavaShowsLightsAndBurns() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW,
			"world l", "/time set 6000", "/gamerule advance_time false",
			"/fill -1 -60 0 -1 -60 2 oak_planks", "/fill -3 -60 0 -2 -60 0 oak_planks", "/fill -3 -60 2 -2 -60 2 oak_planks",
			"/give @s bravelin:realistic_lava_bucket", "/tp @s 0.5 -60 20.5", "look 3.5 -60.95 20.5",
			"/testrender 2 -58 20", "use", "wait 20", "/testrender 2 -58 20",
			"/tp @s 2.5 -60 16.5", "look 2.5 -60 20.5", "wait 2", "screenshot lava",
			"key key.bravelin.settings", "set Lava light OFF", "esc", "wait 10", "/testrender 2 -58 20",
			"/clear", "/give @s bravelin:realistic_lava_bucket", "/tp @s -3.5 -60 1.5", "look -0.5 -60.95 1.5", "use",
			"wait 200", "/testentity count -3 -60 0 -1 -57 2");
		List<MatchResult> seen = states(out);
		assertEquals("0", seen.get(0).group(1), out);
		assertTrue(Integer.parseInt(seen.get(1).group(1)) >= 10, out);
		assertEquals("0", seen.get(2).group(1), out);
		BufferedImage shot = ImageIO.read(gameDir.resolve("screenshots/lava.png").toFile());
		assertTrue(count(shot, 540, 300, 740, 420, ORANGE) > 5000, out);
		assertTrue(Integer.parseInt(GameRun.last(out, "\\[test] solid=\\d+ fire=(\\d+)")) > 0, out);
	}

	/** Jobs 9 and 7: jelly drawn, kicked by a sticky piston, pressed by a pig; water and lava cells kept by the server drawn. */
	@Test
	void jellyAndStoredCellsShow() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW,
			"world s", "/time set 6000", "/gamerule advance_time false",
			"/fill 20 -60 20 21 -60 20 bravelin:realistic_slime_block[facing=north]", "/fill 22 -60 20 23 -60 20 bravelin:realistic_honey_block",
			"/fill 26 -58 24 26 -58 24 minecraft:sticky_piston[facing=north]", "/fill 26 -58 23 26 -58 23 bravelin:realistic_slime_block[facing=north]",
			"/tp @s 22 -60 15.5", "look 22 -60 20.5", "wait 10", "/testrender 0 0 0", "screenshot jelly",
			"/fill 26 -58 25 26 -58 25 minecraft:redstone_block", "wait 5", "/testentity count 26 -58 22 26 -58 22",
			// a moving block lasts two ticks; three pushes give a slow frame rate three chances to draw one
			"/fill 26 -58 25 26 -58 25 minecraft:air", "wait 5", "/fill 26 -58 25 26 -58 25 minecraft:redstone_block", "wait 5",
			"/fill 26 -58 25 26 -58 25 minecraft:air", "wait 5", "/fill 26 -58 25 26 -58 25 minecraft:redstone_block", "wait 2",
			"/testrender 0 0 0",
			"wait 80", "/testrender 0 0 0", "/summon minecraft:pig 20.5 -57 20.5", "wait 10", "/testrender 0 0 0",
			"key key.bravelin.settings", "set Water distance 16", "set Lava distance 16", "esc",
			"/fill 40 -30 40 40 -30 40 glass", "/tp @s 40.5 -29 40.5",
			"/testpayload stash 34 -60 40 5", "/testrender lava 41 -60 40 5", "wait 60", "/teststate",
			"look 40.5 -60 42.5", "wait 2", "screenshot stored");
		List<MatchResult> seen = states(out);
		BufferedImage jelly = ImageIO.read(gameDir.resolve("screenshots/jelly.png").toFile());
		assertTrue(count(jelly, 680, 280, 820, 360, GREEN) > 3000 && count(jelly, 470, 280, 610, 360, AMBER) > 3000, out);
		assertEquals("0", seen.get(0).group(7), out);
		// the piston's moving block reached the jelly scene, which kicked the slime's nodes
		assertTrue(GameRun.last(out, "\\[test] (solid=\\d+) fire=0").equals("solid=1") && Integer.parseInt(seen.get(1).group(7)) > 0
			&& Double.parseDouble(seen.get(1).group(8)) > 0.01, out);
		assertTrue(Double.parseDouble(seen.get(2).group(8)) < 0.01, out);
		assertTrue(Integer.parseInt(seen.get(3).group(7)) > 0 && Double.parseDouble(seen.get(3).group(8)) > 0.01, out);
		assertTrue(GameRun.last(out, "\\[test] stored (water=[1-9]\\d* lava=[1-9]\\d*) jelly").startsWith("water="), out);
		BufferedImage stored = ImageIO.read(gameDir.resolve("screenshots/stored.png").toFile());
		assertTrue(count(stored, 540, 320, 620, 400, ORANGE) > 3000, out);
		assertTrue(count(stored, 680, 300, 780, 420, rgb -> (rgb & 255) >= (rgb >> 16 & 255)
			&& (Math.abs((rgb >> 16 & 255) - 120) > 10 || Math.abs((rgb >> 8 & 255) - 166) > 10)) > 6000, out);
	}
}
