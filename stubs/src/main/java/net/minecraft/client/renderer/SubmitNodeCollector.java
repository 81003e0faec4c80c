// Stand-in for the game's SubmitNodeCollector (net.minecraft.client.renderer), written from the mod's callers.
package net.minecraft.client.renderer;

/** Where block-entity renderers submit geometry; the stand-in draws none of it. */
public interface SubmitNodeCollector {
}
