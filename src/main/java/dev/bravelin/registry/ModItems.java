/*
 * Registers the two realistic bucket items as static fields when the class loads and maps a fluid
 * to its bucket. It also adds both buckets to the vanilla tools tab next to the vanilla buckets.
 * ModBlocks.init uses these buckets as anchors for its own entries in that tab.
 */
package dev.bravelin.registry;

import dev.bravelin.BraveLin;
import dev.bravelin.item.RealisticBucketItem;
import dev.bravelin.water.RealisticFluid;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** The mod's standalone items: the two realistic buckets. */
public final class ModItems {

	/**
	 * Leaves an empty bucket behind when used in crafting and never stacks.
	 */
	public static final Item REALISTIC_WATER_BUCKET = register(
			"realistic_water_bucket",
			props -> new RealisticBucketItem(RealisticFluid.WATER, props),
			new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1));

	public static final Item REALISTIC_LAVA_BUCKET = register(
			"realistic_lava_bucket",
			props -> new RealisticBucketItem(RealisticFluid.LAVA, props),
			new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1));

	private ModItems() {
	}

	/** The bucket that carries {@code fluid}. */
	public static Item bucketOf(RealisticFluid fluid) {
		// Any fluid other than LAVA maps to the water bucket; with the enum's two constants that
		// means WATER.
		return fluid == RealisticFluid.LAVA ? REALISTIC_LAVA_BUCKET : REALISTIC_WATER_BUCKET;
	}

	private static Item register(String path, Function<Item.Properties, Item> factory, Item.Properties props) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BraveLin.id(path));
		// The key is set on the properties before the factory builds the item, so the item carries
		// its id.
		return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.setId(key)));
	}

	public static void init() {
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> {
			// Each realistic bucket is placed directly after the vanilla bucket of the same fluid.
			output.insertAfter(Items.WATER_BUCKET, REALISTIC_WATER_BUCKET);
			output.insertAfter(Items.LAVA_BUCKET, REALISTIC_LAVA_BUCKET);
		});
	}
}
