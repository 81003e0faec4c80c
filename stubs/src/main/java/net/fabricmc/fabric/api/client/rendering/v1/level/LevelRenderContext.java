// Stand-in for Fabric API's LevelRenderContext (net.fabricmc.fabric.api.client.rendering.v1.level), written from the mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a level render listener gets: this frame's extracted state and the game renderer. */
public record LevelRenderContext(LevelRenderState levelState, GameRenderer gameRenderer) {
}
