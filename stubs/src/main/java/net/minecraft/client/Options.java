// Stand-in for the game's Options (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The game's own settings, kept in options.txt in the game directory as "key:value" lines. */
public class Options {
    private final Path file;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov",
        OptionInstance.cachedConstantTooltip(Component.literal("Field of view")),
        (caption, value) -> genericValueLabel(caption, Component.literal(String.valueOf(value))),
        new OptionInstance.IntRange(30, 110), 70, value -> { });
    private final List<OptionInstance<?>> all = List.of(fov);

    public Options(File gameDirectory) {
        file = gameDirectory.toPath().resolve("options.txt");
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    int colon = line.indexOf(':');
                    all.stream().filter(o -> colon > 0 && o.key().equals(line.substring(0, colon)))
                        .forEach(o -> o.setFromText(line.substring(colon + 1)));
                }
            } catch (IOException e) {
                // Unlike the game's Options, which logs a failed load or save and goes on, this
                // stub throws, here and in save().
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Builds a literal text, where the game's version makes a translatable one.
     */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.literal(caption.getString() + ": " + value.getString());
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public List<OptionInstance<?>> all() {
        return all;
    }

    public void save() {
        StringBuilder text = new StringBuilder();
        all.forEach(o -> text.append(o.key()).append(':').append(o.get()).append('\n'));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
