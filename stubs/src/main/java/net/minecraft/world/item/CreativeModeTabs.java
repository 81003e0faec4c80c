// Stand-in for the game's CreativeModeTabs (net.minecraft.world.item): the vanilla tabs the mod adds to,
// holding the vanilla items the mod inserts after.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    /**
     * These tabs hold only the few listed items, where the game's own tabs hold many more.
     */
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities",
            List.of(Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET));
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = register("redstone_blocks",
            List.of(Items.SLIME_BLOCK, Items.HONEY_BLOCK));

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> register(String name, List<Item> items) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, new CreativeModeTab.Builder()
                .title(Component.translatable("itemGroup." + name))
                .displayItems((parameters, output) -> items.forEach(output::accept)).build());
        return key;
    }
}
