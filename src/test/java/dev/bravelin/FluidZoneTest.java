package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 7 and 11 through the launcher, the GL window and the console: FluidZone hands water the player leaves
 * behind to the server and wakes it again, follows an open outlet, and moves for a pour above the volume.
 */
class FluidZoneTest {
	private static final String NEAR = "/testsim water -30 -64 -30 30 -20 30";

	@TempDir
	Path gameDir;

	/**
	 * Job 7: two buckets left 300 blocks behind are stashed (the server sends them as stored cells to a player
	 * 130 blocks off), woken whole on return, and woken whole again after leaving and reopening the world. Two,
	 * so that cells rest on cells while their chunk is unloaded: those once stayed behind.
	 */
	@Test
	void waterLeftBehindIsStashedAndWokenAgain() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW, "world keep", "/fluid view spheres", "look 0.5 -61 3.5", "/fluid pour 2",
			"wait 40", NEAR, "/tp @s 300.5 -60 0.5", "wait 40", NEAR, "/tp @s 130.5 -60 0.5", "wait 30", "/testpayload stored",
			"/tp @s 0.5 -60 0.5", "wait 60", NEAR, "/teststate", "leave", "world keep", "wait 60", NEAR, "/teststate");
		assertEquals(List.of("1024", "0", "1024", "1024"), GameRun.all(out, "\\[test] water particles=(\\d+)"), out);
		assertTrue(GameRun.last(out, "\\[test] stored water (cells=\\d+ amount=\\d+)").endsWith(" amount=1024"), out);
		assertEquals(List.of("0", "0"), GameRun.all(out, "\\[test] stored water=(\\d+)"), out);
		assertTrue(out.substring(out.lastIndexOf("> world keep")).contains("[payload] bravelin:fluid_woken"), out);
	}

	/** Job 7: an outlet opened 70 blocks off pulls the zone over it, keeping the player's own water inside. */
	@Test
	void openOutletOutsideTheVolumePullsTheZone() throws Exception {
		String far = "/testsim water 60 -64 -10 100 20 10";
		String out = GameRun.run(gameDir, GameRun.WINDOW, "world outlet", "/fluid view spheres", "look 0.5 -61 3.5", "/fluid pour 1",
			"wait 20", "/fill 70 -60 0 70 -60 0 bravelin:realistic_water_source[east=true]", "wait 10",
			"/fill 70 -60 0 70 -60 0 bravelin:realistic_water_source", far, NEAR);
		List<String> counts = GameRun.all(out, "\\[test] water particles=(\\d+)");
		assertTrue(Integer.parseInt(counts.get(0)) > 0, out);
		assertEquals("512", counts.get(1), out);
	}

	/**
	 * Job 11: a 24-bucket column poured from 24 blocks above the water reaches past the volume's top; the
	 * last bucket moves the zone up (the water below is stashed) and is poured, so all 24 are there.
	 */
	@Test
	void pourAboveTheVolumeMovesTheZone() throws Exception {
		String out = GameRun.run(gameDir, GameRun.WINDOW, "world column", "/fluid view spheres", "look 0.5 -61 3.5", "/fluid pour 1",
			"wait 5", "/fill 0 -37 0 0 -37 0 minecraft:stone", "/tp @s 0.5 -36 0.5", "look 0.5 -37 0.5", "/fluid pour 24",
			"/testsim water -6 -40 -6 6 0 6", "/testsim water -10 -64 -10 10 -56 10", "/teststate", "/fluid clear");
		assertFalse(out.contains("Too far"), out);
		assertEquals(List.of("12288", "0"), GameRun.all(out, "\\[test] water particles=(\\d+)"), out);
		assertFalse(GameRun.last(out, "\\[test] stored water=(\\d+)").equals("0"), out);
	}
}
