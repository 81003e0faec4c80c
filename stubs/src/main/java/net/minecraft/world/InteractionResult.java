// Stand-in for the game's InteractionResult (net.minecraft.world), written from the mod's callers.
// TRY_WITH_EMPTY_HAND lets a block's use fall through to its use without an item.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL, TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
