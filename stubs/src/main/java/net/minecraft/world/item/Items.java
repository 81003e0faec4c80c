// Stand-in for the game's Items (net.minecraft.world.item): the vanilla items the mod names, registered under
// minecraft: ids, and the item forms of the stand-in's blocks.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * A BlockItem here; the game gives air its own item class.
     */
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item SLIME_BLOCK = block(Blocks.SLIME_BLOCK);
    public static final Item HONEY_BLOCK = block(Blocks.HONEY_BLOCK);
    /**
     * Plain Items, so buckets here do nothing when used; the game's buckets pick up and place
     * fluid.
     */
    public static final Item BUCKET = register("bucket", Item::new, new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", Item::new, new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    // summoned as item entities by DevSession
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    /**
     * No food properties here, unlike the game's edible apple.
     */
    public static final Item APPLE = register("apple", Item::new, new Item.Properties());

    private Items() {
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), p -> new BlockItem(block, p),
                new Item.Properties().useBlockDescriptionPrefix());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
