// Stand-in for the game's SoundType (net.minecraft.world.level.block): the sounds of a block, by name only.
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block");
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block");
}
