package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 21: the mod's own source script runs hands-off in the stand-in game from the start command with
 * its properties, pours from a water source into a glass tank, takes its shots and stops the game.
 * On llvmpipe the filled arena makes each frame slow (the mesh view most), so the console switches to the
 * spheres view once the world is open; the run still takes several minutes.
 */
class DevSessionTest {
	@TempDir
	static Path gameDir;

	@Test
	void sourceScriptRunsToItsEnd() throws Exception {
		// Past the view switch the console only waits, so the script's own stop ends the game.
		String out = GameRun.run(gameDir, List.of("-Dbravelin.window=true", "-Dbravelin.autotest=true",
			"-Dbravelin.source=true"), "wait 300", "/fluid view spheres", "wait 10000000");
		assertTrue(Integer.parseInt(GameRun.last(out, "arena filled with (\\d+) particles")) > 0, out);
		int early = Integer.parseInt(GameRun.last(out, "tank +5s +mean=\\S+ fast= *\\d+ of +(\\d+)"));
		int late = Integer.parseInt(GameRun.last(out, "tank +30s +mean=\\S+ fast= *\\d+ of +(\\d+)"));
		assertTrue(early > 0 && late > early, "the tank does not fill: " + early + " then " + late);
		assertTrue(out.contains("[source] tower 12s particles="), out);
		assertTrue(out.contains("[session] autotest DONE"), out);
		for (String shot : List.of("source_tank_5s", "source_tank_30s", "source_tower_3s", "source_tower_12s")) {
			assertTrue(Files.size(gameDir.resolve("screenshots/" + shot + ".png")) > 0, shot);
		}
	}
}
