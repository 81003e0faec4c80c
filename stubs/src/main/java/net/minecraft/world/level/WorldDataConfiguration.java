// Stand-in for the game's WorldDataConfiguration (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

/** Which data packs and features a new world uses; the stand-in has only the default. */
public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {
    }
}
