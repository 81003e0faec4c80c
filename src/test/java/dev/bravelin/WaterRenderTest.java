package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue 7 through the launcher, the GL window and the console: poured water drawn in each view and
 * under water (job 11), the player's water contact (jobs 4 and 5), the performance line (16) and the
 * profile summary (15).
 */
class WaterRenderTest {
	/** A pixel of water: clearly blue (the views are taken below the horizon, where no sky shows). */
	static final IntPredicate BLUE = rgb -> (rgb & 255) > (rgb >> 16 & 255) + 50 && (rgb & 255) > (rgb >> 8 & 255) + 30;

	@TempDir
	Path gameDir;

	/** Job 11 (and 15, 16): two poured columns in a glass box, the one behind a stone block hidden, in all three views. */
	@Test
	void pouredWaterShowsInEachViewBehindBlocks() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW,
			"world w", "/time set 6000", "/gamerule advance_time false", "/fluid view spheres",
			"/fill 3 -60 3 7 -58 7 glass", "/fill 4 -60 4 6 -58 6 air", "/fill 6 -60 3 6 -59 3 stone", "wait 30",
			"/tp @s 5.5 -60 4.5", "look 4.5 -60.95 5.5", "/fluid pour 1", "look 6.5 -60.95 5.5", "/fluid pour 1",
			"/tp @s 5.5 -60 -1.5", "look 5.5 -59.5 5.5", "wait 20", "screenshot spheres",
			"/fluid view fluid", "wait 2", "screenshot fluid",
			"key key.bravelin.toggle_view", "wait 2", "screenshot mesh",
			"/fluid view spheres", "/fluid profile", "wait 10", "/fluid stats",
			"key key.bravelin.settings", "set Show performance ON", "esc", "wait 41");
		for (String view : List.of("spheres", "fluid", "mesh")) {
			BufferedImage shot = ImageIO.read(gameDir.resolve("screenshots/" + view + ".png").toFile());
			// the column at x=4 lies in the open; the one at x=6 lies behind the stone
			assertTrue(count(shot, 660, 360, 760, 410, BLUE) > 500, view + " shows no water:\n" + out);
			assertTrue(count(shot, 480, 350, 570, 420, BLUE) == 0, view + " draws water over the stone:\n" + out);
		}
		assertTrue(out.contains("[overlay] Water view: mesh"), out);
		assertTrue(GameRun.last(out, "\\[chat] (particles=1024 lava=0 meanSpeed=.* gpu .*water\\.sim=[\\d.]+ms.*) \\| view: spheres").contains("water.fieldNear="), out);
		assertTrue(Pattern.compile("\\[overlay] Water: 1024 particles, [\\d.]+ ms \\| Lava: 0 particles, 0\\.0 ms").matcher(out).results().count() >= 2, out);
	}

	/** Jobs 4, 5 and 11: flowing water pushes the player along a channel; in a filled shaft the player floats up and the camera is under water. */
	@Test
	void waterPushesThePlayerAndCoversTheCamera() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW,
			"world c", "/time set 6000", "/gamerule advance_time false", "/fluid view spheres",
			"/fill 9 -60 9 11 -57 11 glass", "/fill 10 -60 10 10 -58 10 air",
			"/fill 19 -60 19 31 -58 21 glass", "/fill 20 -60 20 30 -58 20 air",
			"/tp @s 21.5 -60 20.5", "look 19.99 -59.9 20.5", "/fluid pour 2",
			"wait 30", "/testrender 0 0 0", "wait 30", "/testrender 0 0 0", "wait 30", "/testrender 0 0 0",
			"/fluid clear", "/tp @s 10.5 -60 10.5", "look 10.5 -59.9 11.0", "wait 2", "screenshot dry",
			"/fluid pour 3", "wait 20", "/testrender 0 0 0", "screenshot under");
		List<MatchResult> seen = states(out);
		assertTrue(seen.subList(0, 3).stream().anyMatch(r -> Double.parseDouble(r.group(2)) > 0) && Double.parseDouble(seen.get(2).group(4)) > 21.6, out);
		assertTrue(Double.parseDouble(seen.get(3).group(2)) > 1.5 && seen.get(3).group(3).equals("true")
			&& Double.parseDouble(seen.get(3).group(5)) > -59.5, out);
		assertTrue(out.contains("[test] server water=") && GameRun.last(out, "\\[test] server water=[\\d.]+ fall=([\\d.]+)").equals("0.000"), out);
		BufferedImage dry = ImageIO.read(gameDir.resolve("screenshots/dry.png").toFile());
		BufferedImage under = ImageIO.read(gameDir.resolve("screenshots/under.png").toFile());
		assertTrue(count(dry, 0, 0, 1280, 720, BLUE) < 1000 && count(under, 0, 0, 1280, 720, BLUE) > 800_000, out);
	}

	/** Each {@code /testrender} answer: light, water height, camera under water, player x, y, z, jelly nodes, displacement. */
	static List<MatchResult> states(String out) {
		return Pattern.compile("\\[test] light=(\\d+) water=([\\d.]+) under=(\\w+) player=([-\\d.]+),([-\\d.]+),([-\\d.]+) jelly=(\\d+) displacement=([\\d.]+)")
			.matcher(out).results().toList();
	}

	/** Pixels of the rectangle [x0, x1) × [y0, y1) that pass the test. */
	static int count(BufferedImage image, int x0, int y0, int x1, int y1, IntPredicate test) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += test.test(image.getRGB(x, y)) ? 1 : 0;
			}
		}
		return n;
	}
}
