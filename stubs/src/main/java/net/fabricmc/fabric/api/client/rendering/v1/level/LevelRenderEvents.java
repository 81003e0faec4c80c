// Stand-in for Fabric API's LevelRenderEvents (net.fabricmc.fabric.api.client.rendering.v1.level), written from the mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** END_MAIN runs each frame after the level's solid geometry is in the main target. */
public final class LevelRenderEvents {
    public static final Event<EndMain> END_MAIN = new Event<>(listeners -> context -> {
            for (EndMain listener : listeners) {
                listener.endMain(context);
            }
        });

    /** END runs each frame once the level is drawn, after END_MAIN. */
    public static final Event<End> END = new Event<>(listeners -> context -> {
            for (End listener : listeners) {
                listener.end(context);
            }
        });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void end(LevelRenderContext context);
    }
}
