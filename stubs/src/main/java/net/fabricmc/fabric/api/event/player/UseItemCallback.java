// Stand-in for Fabric API's UseItemCallback (net.fabricmc.fabric.api.event.player), written from the mod's callers.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Fired when a player uses the held item, before the item's own use. The first listener that
 * does not PASS decides; PASS from all lets the item's use run.
 */
@FunctionalInterface
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = new Event<>(listeners -> (player, level, hand) -> {
            for (UseItemCallback listener : listeners) {
                InteractionResult result = listener.interact(player, level, hand);
                if (result != InteractionResult.PASS) {
                    return result;
                }
            }
            return InteractionResult.PASS;
        });

    InteractionResult interact(Player player, Level level, InteractionHand hand);
}
