package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 11 (changed blocks and explosions reach the water) and 20 (shader packs) through the launcher, the
 * GL window and the console: a bucket of water poured into a 3 x 2 x 5 bedrock pit beside the player.
 */
class FluidJoinsTest {
	private static final String[] POOL = {
		"/fill 0 -64 -3 4 -61 3 minecraft:bedrock",
		"/fill 1 -62 -2 3 -61 2 minecraft:air",
		"look 2.5 -62 0.5",
		"/fluid view spheres"};
	private static final String STATS = "/testsim water 1 -62 -2 3 -61 2";

	@TempDir
	Path gameDir;

	/**
	 * A stone set in the pit once its water is cleared reaches the simulation's solid texture through
	 * onBlockChanged: with no particles the texture's rolling refresh does not run.
	 */
	@Test
	void blockPlacedInThePitReachesTheSolidTexture() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW, script("world blocks", "/fluid pour 1", "wait 20", "/fluid clear",
			"/testsim solid 2 -62 0",
			"/fill 2 -62 0 2 -62 0 minecraft:stone",
			"wait 3",
			"/testsim solid 2 -62 0"));
		assertEquals(List.of("0", "255"), GameRun.all(out, "\\[test] solid=(\\d+)"), out);
	}

	/** TNT in a notch of the pit's wall: the explosion the server tells the client kicks the water. */
	@Test
	void tntBesideWaterPushesIt() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW, script("world tnt", "/fill 2 -62 -3 2 -62 -3 minecraft:air", "/fluid pour 1",
			"wait 60", STATS, "wait 20", STATS,
			"/summon minecraft:tnt 2.5 -62 -2.5 {fuse:2}", "wait 2", STATS, "wait 2", STATS, "wait 2", STATS));
		assertTrue(out.contains("[explosion]"), out);
		List<Double> means = GameRun.all(out, "\\[test] water particles=\\d+ mean=([\\d.]+)").stream().map(Double::valueOf).toList();
		double calm = Math.max(means.get(0), means.get(1));
		double kicked = Math.max(means.get(2), Math.max(means.get(3), means.get(4)));
		assertTrue(kicked > 1.5 * calm, "mean speeds before and after: " + means);
	}

	/** With the stand-in's shader pack on, the water is drawn from renderDeferred: the pit looks different once poured. */
	@Test
	void shaderPackStillDrawsTheWater() throws Exception {
		GameRun.run(gameDir, List.of("-Dbravelin.window=true", "-Dbravelin.shaderPack=true"),
			script("world pack", "/gamerule advance_time false", "wait 5", "screenshot dry", "/fluid pour 1", "wait 40", "screenshot wet"));
		BufferedImage dry = ImageIO.read(gameDir.resolve("screenshots/dry.png").toFile());
		BufferedImage wet = ImageIO.read(gameDir.resolve("screenshots/wet.png").toFile());
		int changed = 0;
		for (int y = dry.getHeight() / 2 - 20; y < dry.getHeight() / 2 + 20; y++) {
			for (int x = dry.getWidth() / 2 - 20; x < dry.getWidth() / 2 + 20; x++) {
				changed += dry.getRGB(x, y) != wet.getRGB(x, y) ? 1 : 0;
			}
		}
		assertTrue(changed > 800, "pixels changed where the water lies: " + changed);
	}

	private static String[] script(String world, String... lines) {
		String[] all = new String[1 + POOL.length + lines.length];
		all[0] = world;
		System.arraycopy(POOL, 0, all, 1, POOL.length);
		System.arraycopy(lines, 0, all, 1 + POOL.length, lines.length);
		return all;
	}
}
