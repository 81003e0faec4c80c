// Stand-in for the game's WorldOpenFlows (net.minecraft.client.gui.screens.worldselection), written from the mod's callers.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/** Opens a saved world or creates a new one, then joins it. */
public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Joins the saved world; when there is none, runs onCancel instead. */
    public void openWorld(String id, Runnable onCancel) {
        if (!minecraft.getLevelSource().levelExists(id)) {
            onCancel.run();
            return;
        }
        minecraft.openWorld(id);
    }

    /**
     * Creates the world and joins it. The stand-in's server makes superflat creative worlds only,
     * so any other preset is refused and the last screen shown again.
     */
    public void createFreshLevel(String id, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen lastScreen) {
        WorldDimensions made = dimensions.apply(RegistryAccess.BUILTIN);
        if (!made.preset().equals(WorldPresets.FLAT.identifier())) {
            minecraft.gui.setScreen(lastScreen);
            return;
        }
        minecraft.openWorld(id);
    }
}
