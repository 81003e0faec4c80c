// Stand-in for the game's LevelSettings (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** The settings a new world is created with. */
public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
                            boolean allowCommands, WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(Difficulty difficulty, boolean hardcore, boolean locked) {
    }
}
