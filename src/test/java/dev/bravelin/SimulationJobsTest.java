package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2, 3, 5, 8, 11 and 12 through the launcher, the GL window and the console, with the GPU simulation.
 * On llvmpipe a frame advances water by 0.025 s and takes about ten ticks, so the waits are long in ticks.
 */
class SimulationJobsTest {
	/** A 3 x 3 pit three blocks deep, walled and floored with glass; the player stands on its near wall. */
	private static final String[] PIT = {
		"/fluid view spheres",
		"/fill -1 -62 2 3 -59 6 minecraft:glass",
		"/fill 0 -61 3 2 -59 5 minecraft:air",
		"/tp @s 1.5 -58 2.5"};
	private static final String IN_PIT = "/testsim water 0 -61 3 2 -50 5";
	private static final Pattern SIM = Pattern.compile("\\[test] (water|lava) particles=(\\d+) mean=([\\d.]+) fast=\\d+ height=([\\d.]+)");

	@TempDir
	Path gameDir;

	/**
	 * Jobs 11, 5, 3 and 2: three buckets poured into the glass pit fall, land and spread into a thin layer
	 * that stays in the pit and comes toward rest; a stick in the pit gets a contact the server uses to lift
	 * and carry it; an empty bucket takes about one bucket back from the settled layer (the splash of a
	 * fresh pour can leave no water on the ray); a realistic bucket pours one bucket.
	 */
	@Test
	void waterPoursSettlesCarriesAndIsBucketed() throws Exception {
		List<String> script = new ArrayList<>(List.of("world water"));
		script.addAll(List.of(PIT));
		script.addAll(List.of("/summon minecraft:item 1.5 -61 4.5 {Item:{id:\"minecraft:stick\",count:1}}",
			"look 0.6 -61 4", "/fluid pour 3", IN_PIT));
		for (int i = 0; i < 3; i++) {
			script.addAll(List.of("wait 200", IN_PIT));
		}
		script.addAll(List.of("/testsim item",
			"/give @s minecraft:bucket", "look 1.5 -61 4", "wait 5", "use", "wait 5", "/testsim hand", "/fluid stats",
			"/clear @s", "/give @s bravelin:realistic_water_bucket", "wait 5", "use", "wait 5", "/testsim hand", "/fluid stats"));
		String out = GameRun.run(gameDir, GameRun.WINDOW, script.toArray(String[]::new));

		List<double[]> pit = sims(out, "water");
		double peak = 0;
		for (double[] s : pit) {
			assertEquals(1536, s[0], out);
			peak = Math.max(peak, s[1]);
		}
		double[] first = pit.get(0);
		double[] last = pit.get(pit.size() - 1);
		assertTrue(last[2] < 0.4 && last[2] < first[2] / 3, "a thin layer:\n" + out);
		assertTrue(peak > 1 && last[1] < 0.6 * peak, "the speed falls after landing:\n" + out);

		Matcher item = Pattern.compile("\\[test] item y=\\S+ wet=(\\d+) top=(\\S+) far=(\\S+)").matcher(out);
		assertTrue(item.find(), out);
		assertTrue(Integer.parseInt(item.group(1)) > 0, "the server got the stick's contact:\n" + out);
		assertTrue(Double.parseDouble(item.group(2)) > -60.9 && Double.parseDouble(item.group(3)) > 0.3, "floats and drifts:\n" + out);

		List<String> hands = GameRun.all(out, "\\[test] hand=(.*)");
		List<String> counts = GameRun.all(out, "\\[chat] particles=(\\d+)");
		assertTrue(hands.get(0).contains("bravelin:realistic_water_bucket"), out);
		int left = Integer.parseInt(counts.get(0));
		assertTrue(left >= 1536 - 512 && left < 1536 - 400, "about one bucket picked up:\n" + out);
		assertTrue(hands.get(1).contains("minecraft:bucket"), out);
		int poured = Integer.parseInt(counts.get(1)) - left;
		assertTrue(poured > 490 && poured <= 512, "one bucket poured:\n" + out);
	}

	/**
	 * Jobs 12, 2, 3 and 11: a realistic lava bucket pours one bucket, which flows far slower than a bucket of
	 * water poured six blocks away; water poured on the lava fizzes and is quenched; an empty bucket takes the lava.
	 */
	@Test
	void lavaFlowsSlowerQuenchesWaterAndIsBucketed() throws Exception {
		String lava = "/testsim lava -10 -64 -10 10 -50 10";
		String water = "/testsim water -10 -64 -10 10 -50 10";
		String out = GameRun.run(gameDir, GameRun.WINDOW,
			"world lava", "/fluid view spheres", "/tp @s 1.5 -60 1.5",
			"/give @s bravelin:realistic_lava_bucket", "look 1.5 -61 4.5", "use", "/testsim hand",
			"look 1.5 -61 -4.5", "/fluid pour 1",
			"wait 30", lava, water, "wait 30", lava, water, "wait 60", lava, water,
			"look 1.5 -61 4.5", "/fluid pour 1", water, "wait 100", water,
			"/clear @s", "/give @s minecraft:bucket", "wait 5", "use", "/testsim hand", lava);
		assertTrue(GameRun.all(out, "\\[test] hand=(.*)").get(0).contains("minecraft:bucket"), out);
		List<double[]> lavas = sims(out, "lava");
		List<double[]> waters = sims(out, "water");
		assertEquals(64, lavas.get(0)[0], out);
		double lavaPeak = 0;
		double waterPeak = 0;
		for (int i = 0; i < 3; i++) {
			lavaPeak = Math.max(lavaPeak, lavas.get(i)[1]);
			waterPeak = Math.max(waterPeak, waters.get(i)[1]);
		}
		assertTrue(waterPeak > 2 * lavaPeak, "lava flows slower:\n" + out);
		assertTrue(out.contains("[level event] 1501 at 1 -61 3"), "fizz at the lava:\n" + out);
		assertTrue(waters.get(4)[0] < waters.get(3)[0] - 100, "water quenched:\n" + out);
		assertTrue(GameRun.last(out, "\\[test] hand=(.*)").contains("bravelin:realistic_lava_bucket"), out);
		assertEquals(0, lavas.get(lavas.size() - 1)[0], out);
	}

	/** Job 8: an open drain under the pit empties it; an open face of a water source emits water. */
	@Test
	void drainEmptiesAndSourceEmits() throws Exception {
		List<String> script = new ArrayList<>(List.of("world outlets"));
		script.addAll(List.of(PIT));
		script.addAll(List.of("look 1.5 -61 4", "/fluid pour 2", "wait 50", IN_PIT,
			"/fill 1 -62 4 1 -62 4 bravelin:realistic_drain[up=true]", "wait 150", IN_PIT,
			"/fill 1 -62 4 1 -62 4 minecraft:glass", "/fluid clear",
			"/fill 6 -60 0 6 -60 0 bravelin:realistic_water_source[east=true]", "wait 10",
			"/fill 6 -60 0 6 -60 0 minecraft:air", "/testsim water 7 -64 -3 12 -55 3"));
		String out = GameRun.run(gameDir, GameRun.WINDOW, script.toArray(String[]::new));
		List<double[]> water = sims(out, "water");
		assertEquals(1024, water.get(0)[0], out);
		assertTrue(water.get(1)[0] < 100, "drained:\n" + out);
		assertTrue(water.get(2)[0] > 100, "emitted east of the source:\n" + out);
	}

	/** Count, mean speed and mean height of each /testsim line of that fluid. */
	private static List<double[]> sims(String out, String fluid) {
		List<double[]> all = new ArrayList<>();
		Matcher m = SIM.matcher(out);
		while (m.find()) {
			if (m.group(1).equals(fluid)) {
				all.add(new double[] {Integer.parseInt(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))});
			}
		}
		assertTrue(!all.isEmpty(), out);
		return all;
	}
}
