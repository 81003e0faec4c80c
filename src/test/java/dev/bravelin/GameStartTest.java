/*
 * Starts the game through GameRun with a console script and checks what it prints. One run checks
 * the startup message, that /give then use places the block, and the order of items in the
 * creative tabs. The other opens and closes a drain face with two uses and checks the block
 * states, overlays and sounds.
 */
package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 8 through the launcher and the console. */
class GameStartTest {
	/**
	 * JUnit makes a new directory for each test, so each run starts from a fresh game directory
	 * and world.
	 */
	@TempDir
	Path gameDir;

	/** Job 1: the mod starts, its tabs list its items, and /give hands out the block item (placed with use). */
	@Test
	void modStartsAndGivesItsBlock() throws Exception {
		String out = GameRun.run(gameDir,
			"tabs",
			"world start",
			"/give @s bravelin:realistic_water_source",
			"look 2.5 -60.1 0.5",
			"use",
			"look 2.5 -59.1 0.5");
		assertTrue(out.contains("BraveLin initialized"), out);
		assertTrue(out.contains("[chat] Gave 1 ["), out);
		// the given item was in the hand: use placed it on the grass
		assertTrue(GameRun.last(out, "\\[look\\] (\\S+) at 2 -60 0 face up").startsWith("bravelin:realistic_water_source["), out);

		// The group takes everything after the tab's quoted title to the end of the line, so
		// splitting on ", " gives the item ids in display order.
		String own = GameRun.last(out, "\\[tab\\] bravelin:bravelin \"[^\"]*\": (.*)");
		assertEquals(List.of("bravelin:realistic_water_bucket", "bravelin:realistic_lava_bucket",
			"bravelin:realistic_water_source", "bravelin:realistic_lava_source", "bravelin:realistic_drain",
			"bravelin:realistic_slime_block", "bravelin:realistic_honey_block"), List.of(own.split(", ")));
		// Only neighbours are checked, not positions, so other vanilla items in these tabs may
		// move without failing the test.
		List<String> tools = List.of(GameRun.last(out, "\\[tab\\] minecraft:tools_and_utilities \"[^\"]*\": (.*)").split(", "));
		assertFollows(tools, "minecraft:water_bucket", "bravelin:realistic_water_bucket");
		assertFollows(tools, "bravelin:realistic_water_bucket", "bravelin:realistic_water_source");
		assertFollows(tools, "bravelin:realistic_water_source", "bravelin:realistic_drain");
		assertFollows(tools, "minecraft:lava_bucket", "bravelin:realistic_lava_bucket");
		assertFollows(tools, "bravelin:realistic_lava_bucket", "bravelin:realistic_lava_source");
		List<String> redstone = List.of(GameRun.last(out, "\\[tab\\] minecraft:redstone_blocks \"[^\"]*\": (.*)").split(", "));
		assertFollows(redstone, "minecraft:slime_block", "bravelin:realistic_slime_block");
		assertFollows(redstone, "minecraft:honey_block", "bravelin:realistic_honey_block");
	}

	/** Job 8: an empty hand on a drain's face opens it (state, overlay, lever sound); again closes it. */
	@Test
	void emptyHandTogglesADrainFace() throws Exception {
		String out = GameRun.run(gameDir,
			"world outlets",
			"/fill 2 -60 0 2 -60 0 bravelin:realistic_drain",
			"look 2 -59.5 0.5",
			"use",
			"look 2 -59.5 0.5",
			"use",
			"look 2 -59.5 0.5");
		// Each look line prints one [look] line, giving three states: before the first use, after
		// it, and after the second.
		String[] looks = out.lines().filter(l -> l.startsWith("[look] ")).toArray(String[]::new);
		assertEquals(3, looks.length, out);
		// The look point x=2 lies on the west face of the drain at 2 -60 0, so use toggles west;
		// north staying false in the next line shows that only that face changed.
		assertTrue(looks[0].contains("west=false") && looks[0].endsWith("face west"), looks[0]);
		assertTrue(looks[1].contains("west=true") && looks[1].contains("north=false"), looks[1]);
		assertTrue(looks[2].contains("west=false"), looks[2]);
		String[] overlays = out.lines().filter(l -> l.startsWith("[overlay] ")).toArray(String[]::new);
		assertEquals(2, overlays.length, out);
		assertTrue(overlays[0].contains("opened") && overlays[1].contains("closed"), overlays[0] + " / " + overlays[1]);
		// The two clicks differ only in pitch, 0.60 and 0.50; each must appear, but their order is
		// not checked.
		assertTrue(out.contains("[sound] minecraft:block.lever.click at 2.5 -59.5 0.5 volume 0.30 pitch 0.60"), out);
		assertTrue(out.contains("[sound] minecraft:block.lever.click at 2.5 -59.5 0.5 volume 0.30 pitch 0.50"), out);
	}

	/**
	 * indexOf gives -1 when an item is missing, so a missing before passes only if after is first
	 * in the list; for example, before at index 4 requires after at index 5.
	 */
	private static void assertFollows(List<String> items, String before, String after) {
		assertEquals(items.indexOf(before) + 1, items.indexOf(after), before + " then " + after + " in " + items);
	}
}
