// Stand-in for the game's LightChunkGetter (net.minecraft.world.level.chunk): where a light engine reads blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelReader;

public interface LightChunkGetter {
    LevelReader getLevel();
}
