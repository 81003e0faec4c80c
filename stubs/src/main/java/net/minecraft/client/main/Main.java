// Stand-in for the game's client start (net.minecraft.client.main.Main), written from the mod's callers.
package net.minecraft.client.main;

import java.io.File;
import net.minecraft.client.Minecraft;

/**
 * Starts the client in the game directory given by {@code --gameDir} (default {@code run}), reads the
 * console on standard input, and runs the client loop on this thread until the game stops.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        File gameDir = new File("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = new File(args[i + 1]);
            }
        }
        gameDir.mkdirs();
        Minecraft minecraft = new Minecraft(gameDir);
        Console.start(minecraft, System.in);
        minecraft.run();
        // The console thread may still wait on standard input.
        System.exit(0);
    }
}
