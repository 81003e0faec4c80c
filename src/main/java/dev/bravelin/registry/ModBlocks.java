/*
 * Registers five blocks, each with a matching block item under the same id, then two block-entity
 * types bound to those blocks. All of this runs as static initializers in declaration order when
 * the class first loads. The private register helper pairs each block with its item, and init only
 * adds the block items to two vanilla creative tabs beside existing entries.
 */
package dev.bravelin.registry;

import dev.bravelin.BraveLin;
import dev.bravelin.block.FluidOutletBlock;
import dev.bravelin.block.FluidOutletBlockEntity;
import dev.bravelin.block.JellyBlockEntity;
import dev.bravelin.block.RealisticHoneyBlock;
import dev.bravelin.block.RealisticSlimeBlock;

import java.util.Set;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** The mod's blocks: the three realistic fluid outlets and the two realistic jelly blocks. */
public final class ModBlocks {

	/** Blocks come first: the block-entity types below reference them. */
	public static final Block REALISTIC_WATER_SOURCE = register(
			"realistic_water_source",
			props -> new FluidOutletBlock(FluidOutletBlock.Kind.WATER_SOURCE, props),
			BlockBehaviour.Properties.of().mapColor(MapColor.WATER).strength(1.5f, 6f).sound(SoundType.STONE));

	/**
	 * Same hardness and blast resistance as the other outlets, but gives off light level 10 in
	 * every block state.
	 */
	public static final Block REALISTIC_LAVA_SOURCE = register(
			"realistic_lava_source",
			props -> new FluidOutletBlock(FluidOutletBlock.Kind.LAVA_SOURCE, props),
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.FIRE)
					.strength(1.5f, 6f)
					.sound(SoundType.STONE)
					.lightLevel(state -> 10));

	public static final Block REALISTIC_DRAIN = register(
			"realistic_drain",
			props -> new FluidOutletBlock(FluidOutletBlock.Kind.DRAIN, props),
			BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.5f, 6f).sound(SoundType.METAL));

	// same properties as the vanilla slime and honey blocks
	public static final Block REALISTIC_SLIME = register(
			"realistic_slime_block",
			RealisticSlimeBlock::new,
			BlockBehaviour.Properties.ofLegacyCopy(Blocks.SLIME_BLOCK));

	/**
	 * Copies the vanilla honey properties, then overrides only the jump factor, to 0.5.
	 */
	public static final Block REALISTIC_HONEY = register(
			"realistic_honey_block",
			RealisticHoneyBlock::new,
			BlockBehaviour.Properties.ofLegacyCopy(Blocks.HONEY_BLOCK).jumpFactor(0.5f));

	/**
	 * One type serves all three outlet blocks; it is keyed in the block-entity registry by the
	 * water source's path.
	 */
	public static final BlockEntityType<FluidOutletBlockEntity> FLUID_OUTLET_ENTITY = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, BraveLin.id("realistic_water_source")),
			new BlockEntityType<>(
					FluidOutletBlockEntity::new,
					Set.of(REALISTIC_WATER_SOURCE, REALISTIC_LAVA_SOURCE, REALISTIC_DRAIN)));

	// the slime and honey blocks share one block-entity type
	public static final BlockEntityType<JellyBlockEntity> JELLY_ENTITY = Registry.register(
			BuiltInRegistries.BLOCK_ENTITY_TYPE,
			ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, BraveLin.id("jelly")),
			new BlockEntityType<>(
					JellyBlockEntity::new,
					Set.of(REALISTIC_SLIME, REALISTIC_HONEY)));

	private ModBlocks() {
	}

	/**
	 * Builds one id from path and registers both the block and its item under it, returning the
	 * block for the static field.
	 */
	private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties props) {
		ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, BraveLin.id(path));
		// The block key is set on the properties before the factory runs, so the block is built
		// already carrying its id.
		Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(props.setId(blockKey)));
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, BraveLin.id(path));
		// The item gets its own key with the same path; useBlockDescriptionPrefix takes its name
		// from the block's translation key.
		Registry.register(BuiltInRegistries.ITEM, itemKey,
				new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
		return block;
	}

	/**
	 * Calling this loads the class, so registration is already done; it only places the block
	 * items in creative tabs.
	 */
	public static void init() {
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(output -> {
			// The anchors are the realistic buckets, which ModItems.init inserts into the same
			// tab.
			output.insertAfter(ModItems.REALISTIC_WATER_BUCKET, REALISTIC_WATER_SOURCE.asItem());
			output.insertAfter(ModItems.REALISTIC_LAVA_BUCKET, REALISTIC_LAVA_SOURCE.asItem());
			// Must stay after the water source insertion, because the drain is anchored on that
			// item and lands right after it.
			output.insertAfter(REALISTIC_WATER_SOURCE.asItem(), REALISTIC_DRAIN.asItem());
		});
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(output -> {
			// Each jelly block goes right after its vanilla counterpart in the redstone tab.
			output.insertAfter(Items.SLIME_BLOCK, REALISTIC_SLIME.asItem());

			output.insertAfter(Items.HONEY_BLOCK, REALISTIC_HONEY.asItem());
		});
	}
}
