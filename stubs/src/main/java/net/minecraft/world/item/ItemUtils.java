// Stand-in for the game's ItemUtils (net.minecraft.world.item), written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() {
    }

    /**
     * Turns one of the held {@code empty} items into {@code filled}: the stack to hold afterwards.
     * With infinite materials (creative) the held stack stays and the filled item is added once.
     */
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        if (player.hasInfiniteMaterials()) {
            if (!player.getInventory().contains(filled.getItem())) {
                player.getInventory().add(filled);
            }
            return empty;
        }
        empty.shrink(1);
        if (empty.isEmpty()) {
            return filled;
        }
        if (!player.getInventory().add(filled)) {
            player.drop(filled);
        }
        return empty;
    }
}
