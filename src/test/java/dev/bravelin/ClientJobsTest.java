package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 13, 14, 15 (without shaders), 18 and 19 through the launcher, the GL window and the console: one
 * start as it comes on llvmpipe, then a second start in the same game directory with GL 4.6 forced.
 */
class ClientJobsTest {
	private static final String[] SCRIPT = {
		"world a",
		"key key.bravelin.toggle_view",
		"key key.bravelin.toggle_view",
		"key key.bravelin.settings",
		"key key.bravelin.settings",
		"esc",
		"screen options",
		"key key.bravelin.settings",
		"press BraveLin...",
		"set Water distance 64",
		"set Lava light OFF",
		"esc",
		"esc",
		"/fluid view spheres",
		"/fluid profile",
		"/fluid stats",
		"/fluid arena reset",
		"look 0.5 200 0.5",
		"/fluid pour 2",
		"/fluid pour 0",
		"screenshot shot",
		"/fill 0 -60 0 0 -60 0 bravelin:realistic_slime_block",
		"/tp @s 0.5 -59 0.5",
		"look 0.5 -60 2.5",
		"/testpayload stash 130 -60 0 2",
		"wait 30",
		"/teststate",
		"leave",
		"world b",
		"/teststate"};

	@TempDir
	static Path gameDir;
	private static String first;
	private static List<String> steps;
	private static String second;

	@BeforeAll
	static void play() throws Exception {
		first = GameRun.run(gameDir, GameRun.WINDOW, SCRIPT);
		steps = steps(first);
		second = GameRun.run(gameDir, Map.of("MESA_GL_VERSION_OVERRIDE", "4.6"), GameRun.WINDOW,
			"screen options", "press BraveLin...");
	}

	/** Job 13: the view key switches MESH and FLUID; the settings key opens the screen only when none is open. */
	@Test
	void keysToggleTheViewAndOpenSettings() {
		assertEquals("[overlay] Water view: fluid", step("key key.bravelin.toggle_view", 0).strip());
		assertEquals("[overlay] Water view: mesh", step("key key.bravelin.toggle_view", 1).strip());
		assertTrue(step("key key.bravelin.settings", 0).startsWith("[screen] BraveLin Settings"), first);
		assertEquals("", step("key key.bravelin.settings", 1).strip());
		assertEquals("", step("key key.bravelin.settings", 2).strip());
	}

	/** Job 14: the options screen's button opens every option; the changes are written on close and loaded again. */
	@Test
	void settingsScreenWritesAndLoadsTheConfig() throws Exception {
		assertTrue(step("screen options", 0).contains("[BraveLin...]"), first);
		String screen = step("press BraveLin...", 0);
		for (String option : List.of("Water distance: 96 blocks", "Water view: Mesh", "Lava distance: 96 blocks",
				"Lava light: ON", "Steam effects: ON", "Show performance: OFF", "Clear all realistic fluids", "Done")) {
			assertTrue(screen.contains("[" + option + "]"), option + " in " + screen);
		}
		String json = Files.readString(gameDir.resolve("config/bravelin.json"));
		assertTrue(json.contains("\"waterDistance\": 64") && json.contains("\"lavaLight\": false"), json);
		assertTrue(second.contains("[Water distance: 64 blocks]") && second.contains("[Lava light: OFF]"), second);
	}

	/** Job 15 without shaders: view, profiling, stats, and the arena and pour commands refusing. */
	@Test
	void fluidCommandsAnswer() {
		assertEquals("[chat] Fluid profiling on", step("/fluid profile", 0).strip());
		assertTrue(step("/fluid stats", 0).strip().endsWith("| view: spheres"), first);
		assertEquals("[chat] [error] Build the arena first with /fluid arena", step("/fluid arena reset", 0).strip());
		assertEquals("[chat] [error] Look at a block to pour", step("/fluid pour 2", 0).strip());
		assertTrue(step("/fluid pour 0", 0).startsWith("[chat] [error] Number too small: 0"), first);
		assertTrue(Files.isRegularFile(gameDir.resolve("screenshots/shot.png")), first);
	}

	/** Job 18: stored cells and jelly the client holds in one world are gone after leaving it and joining another. */
	@Test
	void leavingAndJoiningClearsStoredCellsAndJelly() {
		String held = step("/teststate", 0);
		assertFalse(held.contains("water=0") || held.contains("jelly=0"), held);
		assertEquals("[chat] [test] stored water=0 lava=0 jelly=0", step("/teststate", 1).strip());
	}

	/** Job 19: the 4.6 request fails on llvmpipe and falls back to 3.3 (Mesa gives 4.5); with the override it succeeds. */
	@Test
	void glContextFallsBackUnlessForced() {
		assertTrue(GameRun.last(first, "OpenGL 4\\.6 context unavailable \\((.+)\\), falling back to 3\\.3").contains("GL"), first);
		assertTrue(first.contains("OpenGL 4.5 (Core Profile)") && first.contains("Compute shaders (OpenGL 4.3): SUPPORTED"), first);
		assertFalse(second.contains("context unavailable"), second);
		assertTrue(second.contains("OpenGL 4.6 (Core Profile)") && second.contains("Compute shaders (OpenGL 4.3): SUPPORTED"), second);
	}

	/** What the game printed after the n-th (from 0) console line equal to that line. */
	private static String step(String line, int n) {
		for (int i = 0, seen = 0; i < SCRIPT.length; i++) {
			if (SCRIPT[i].equals(line) && seen++ == n) {
				return steps.get(i);
			}
		}
		throw new IllegalArgumentException(line);
	}

	/** The output after each echoed console line, up to the next. */
	private static List<String> steps(String out) {
		List<String> blocks = new ArrayList<>();
		StringBuilder block = null;
		for (String line : out.lines().toList()) {
			if (line.startsWith("> ")) {
				if (block != null) {
					blocks.add(block.toString());
				}
				block = new StringBuilder();
			} else if (block != null && !line.startsWith("WARNING") && !line.startsWith("[payload]") && !line.contains("INFO") && !line.isBlank()) {
				block.append(line).append('\n');
			}
		}
		blocks.add(block.toString());
		assertEquals(SCRIPT.length + 1, blocks.size(), out);
		return blocks;
	}
}
