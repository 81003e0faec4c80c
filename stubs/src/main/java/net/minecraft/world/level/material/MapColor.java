// Stand-in for the game's MapColor (net.minecraft.world.level.material): a block's colour on maps, as RGB.
package net.minecraft.world.level.material;

/**
 * Each colour here holds only its RGB value; the game's colours also carry an id.
 */
public record MapColor(int rgb) {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
}
