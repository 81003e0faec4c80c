// Stand-in for the game's InteractionHand (net.minecraft.world), written from the mod's callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
