package dev.bravelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the game as the README starts it (the launcher, the mod, the stand-in game), headless, in a
 * separate JVM with the test-only client mod on the class path, feeds it a console script on standard
 * input and gives back everything it printed.
 */
final class GameRun {
	private static final Path TEST_CLASSES = location();
	private static final Path BUILD_DIR = TEST_CLASSES.getParent();

	/** The JVM option that opens the GL window (under Xvfb in the tests). */
	static final List<String> WINDOW = List.of("-Dbravelin.window=true");

	private GameRun() {
	}

	/** Runs the script (one console line per element, then quit) in the game directory; fails on a crash or hang. */
	static String run(Path gameDir, String... script) throws IOException, InterruptedException {
		return run(gameDir, List.of(), script);
	}

	/** The same, with more JVM options for the game (e.g. -Dbravelin.window=true). */
	static String run(Path gameDir, List<String> jvmOptions, String... script) throws IOException, InterruptedException {
		return run(gameDir, Map.of(), jvmOptions, script);
	}

	/** The same, with environment variables for the game (e.g. MESA_GL_VERSION_OVERRIDE). */
	static String run(Path gameDir, Map<String, String> env, List<String> jvmOptions, String... script)
			throws IOException, InterruptedException {
		String classPath = String.join(java.io.File.pathSeparator, BUILD_DIR.resolve("classes").toString(),
			TEST_CLASSES.toString(), Files.readString(BUILD_DIR.resolve("classpath.txt")).strip());
		List<String> command = new ArrayList<>(List.of(
			ProcessHandle.current().info().command().orElse("java"),
			"-cp", classPath, "-Djava.awt.headless=true", "-Dbravelin.net.log=true"));
		command.addAll(jvmOptions);
		command.addAll(List.of("net.fabricmc.loader.impl.launch.Launcher", "--gameDir", gameDir.toString()));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(env);
		Process process = builder.start();
		try (OutputStream in = process.getOutputStream()) {
			in.write((String.join("\n", script) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
		}
		byte[] out = process.getInputStream().readAllBytes();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		String text = new String(out, StandardCharsets.UTF_8);
		if (!ended) {
			process.destroyForcibly();
		}
		assertTrue(ended && process.exitValue() == 0, "the game did not end cleanly:\n" + text);
		return text;
	}

	/** The first group of every match, in order. */
	static List<String> all(String output, String regex) {
		Matcher m = Pattern.compile(regex).matcher(output);
		List<String> found = new ArrayList<>();
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	/** The first group of the last line matching the pattern, or a failure showing the output. */
	static String last(String output, String regex) {
		Matcher m = Pattern.compile(regex).matcher(output);
		String found = null;
		while (m.find()) {
			found = m.group(1);
		}
		assertTrue(found != null, "no line matches " + regex + " in:\n" + output);
		return found;
	}

	private static Path location() {
		try {
			return Path.of(GameRun.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
