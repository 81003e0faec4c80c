// Stand-in for the game's PoseStack (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

/** The model transform handed to block-entity renderers; the stand-in submits no geometry. */
public class PoseStack {
}
