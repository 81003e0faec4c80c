// Stand-in for the game's DeltaTracker (net.minecraft.client), written from the mod's callers.
package net.minecraft.client;

/** How far the frame is between the last tick and the next, set by the game loop each frame. */
public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
