// Stand-in for the game's game rules: named values, set by the gamerule command.
package net.minecraft.world.level;

import java.util.Map;
import java.util.TreeMap;

public class GameRules {
    public static final String DO_FIRE_TICK = "doFireTick";
    public static final String DO_DAYLIGHT_CYCLE = "advance_time";
    public static final String DO_WEATHER_CYCLE = "advance_weather";
    public static final String DO_MOB_SPAWNING = "spawn_mobs";
    private final Map<String, String> values = new TreeMap<>(Map.of(DO_FIRE_TICK, "true",
            DO_DAYLIGHT_CYCLE, "true", DO_WEATHER_CYCLE, "true", DO_MOB_SPAWNING, "true"));

    public boolean getBoolean(String rule) {
        return Boolean.parseBoolean(values.get(rule));
    }

    public String get(String rule) {
        return values.get(rule);
    }

    /** False for an unknown rule. */
    public boolean set(String rule, String value) {
        // Stores any string unchecked, so yes is kept and reads false; the game's command rejects
        // such a value.
        return values.replace(rule, value) != null;
    }

    public Map<String, String> all() {
        return values;
    }
}
