// Stand-in's console (part of the client start, net.minecraft.client.main): how a person plays the stand-in
// game without a mouse or keyboard. Not a class of the game.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.phys.Vec3;

/**
 * Reads standard input one line at a time and runs each line on the client thread, as a player's
 * action. A line is done before the next is read: words that reach the server also wait until the
 * server has handled them and its answers have reached the client.
 * <pre>
 * world NAME        create or open the flat world saves/NAME
 * /COMMAND          a chat command: client commands first, else the server's
 * look X Y Z        turn the player to look at that point
 * use               right click: the block looked at, then the held item
 * tabs              list the creative tabs and their items, as the creative inventory shows them
 * wait TICKS        let that many client ticks pass
 * leave             leave the world, saving it
 * quit              leave and stop the game
 * key NAME          press the key mapping of that name once
 * screen options    open the options screen
 * press TEXT        press the button of the open screen with that text
 * set CAPTION VALUE set the option of the open screen with that caption
 * esc               close the open screen
 * screenshot NAME   save the window's frame as screenshots/NAME.png
 * </pre>
 */
public final class Console {
    private final Minecraft minecraft;

    private Console(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void start(Minecraft minecraft, InputStream in) {
        Console console = new Console(minecraft);
        Thread thread = new Thread(() -> console.read(in), "Console");
        thread.setDaemon(true);
        thread.start();
    }

    private void read(InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && minecraft.isRunning()) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    run(line);
                } catch (RuntimeException e) {
                    System.out.println("[console] " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            System.out.println("[console] standard input failed: " + e);
        }
        // End of input ends the game, as quit does.
        minecraft.execute(minecraft::stop);
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        String word = words[0].toLowerCase(Locale.ROOT);
        if (line.startsWith("/")) {
            onClient(() -> inWorld().player.connection.sendCommand(line.substring(1)));
        } else if (word.equals("world") && words.length == 2) {
            onClient(() -> minecraft.openWorld(words[1]));
        } else if (word.equals("look") && words.length == 4) {
            Vec3 target = new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            onClient(() -> inWorld().look(target));
        } else if (word.equals("tabs") && words.length == 1) {
            ClientPacketListener.creativeTabs().forEach(System.out::println);
            return;
        } else if (word.equals("use") && words.length == 1) {
            onClient(() -> inWorld().startUseItem());
        } else if (word.equals("wait") && words.length == 2) {
            int until = onClient(minecraft::tickCount) + Integer.parseInt(words[1]);
            while (minecraft.isRunning() && onClient(minecraft::tickCount) < until) {
                sleep();
            }
            return;
        } else if (word.equals("leave") && words.length == 1) {
            onClient(minecraft::leaveWorld);
            return;
        } else if (word.equals("quit") && words.length == 1) {
            onClient(minecraft::stop);
            return;
        } else if (word.equals("key") && words.length == 2) {
            if (!onClient(() -> KeyMapping.press(words[1]))) {
                System.out.println("[console] no key mapping " + words[1]);
                return;
            }
            // the press is taken at the end of the next client tick
            int until = onClient(minecraft::tickCount) + 1;
            while (minecraft.isRunning() && onClient(minecraft::tickCount) < until) {
                sleep();
            }
        } else if (line.equalsIgnoreCase("screen options")) {
            onClient(() -> minecraft.gui.setScreen(new OptionsScreen(minecraft.gui.screen(), minecraft.options)));
            return;
        } else if (word.equals("press") && words.length > 1) {
            String text = line.substring(word.length()).strip();
            if (!onClient(() -> openScreen().press(text))) {
                System.out.println("[console] no button " + text);
                return;
            }
        } else if (word.equals("set") && words.length > 2) {
            String option = line.substring(word.length()).strip();
            if (!onClient(() -> openScreen().set(option))) {
                System.out.println("[console] cannot set " + option);
                return;
            }
            System.out.println("[screen] " + onClient(() -> openScreen().describe()));
        } else if (word.equals("esc") && words.length == 1) {
            onClient(() -> openScreen().onClose());
        } else if (word.equals("screenshot") && words.length == 2) {
            onClient(() -> Screenshot.grab(minecraft.gameDirectory, words[1] + ".png",
                    minecraft.gameRenderer.mainRenderTarget(), 1, message -> System.out.println("[screenshot] " + message.getString())));
            return;
        } else {
            System.out.println("[console] unknown: " + line + " (world NAME, /COMMAND, look X Y Z, use, tabs, wait TICKS, leave, quit,"
                    + " key NAME, screen options, press TEXT, set CAPTION VALUE, esc, screenshot NAME)");
            return;
        }
        await(minecraft.roundTrip());
    }

    private Minecraft inWorld() {
        if (minecraft.player == null) {
            throw new IllegalStateException("no world is open (world NAME)");
        }
        return minecraft;
    }

    private Screen openScreen() {
        if (minecraft.gui.screen() == null) {
            throw new IllegalStateException("no screen is open");
        }
        return minecraft.gui.screen();
    }

    private void onClient(Runnable action) {
        onClient(() -> {
            action.run();
            return 0;
        });
    }

    private <T> T onClient(Supplier<T> action) {
        CompletableFuture<T> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                done.complete(action.get());
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return await(done);
    }

    /** Waits for the client or server to finish a step; gives up if the game stops meanwhile. */
    private <T> T await(CompletableFuture<T> done) {
        while (true) {
            try {
                return done.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!minecraft.isRunning()) {
                    throw new IllegalStateException("the game stopped");
                }
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
