// Stand-in for the game's Bootstrap (net.minecraft.server): fills the built-in registries with the game's own
// entries before any mod runs.
package net.minecraft.server;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        try {
            for (Class<?> type : new Class<?>[] {Fluids.class, Blocks.class, Items.class, EntityType.class, CreativeModeTabs.class}) {
                MethodHandles.lookup().ensureInitialized(type);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
