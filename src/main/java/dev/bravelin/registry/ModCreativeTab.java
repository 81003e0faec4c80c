/*
 * Registers the mod's own creative tab, which shows the two buckets and the five blocks, with the
 * water bucket as its icon.
 */
package dev.bravelin.registry;

import dev.bravelin.BraveLin;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The mod's own creative tab, listing all of its items and blocks. */
public final class ModCreativeTab {

	public static final ResourceKey<CreativeModeTab> KEY =
			ResourceKey.create(Registries.CREATIVE_MODE_TAB, BraveLin.id("bravelin"));

	private ModCreativeTab() {
	}

	/**
	 * Reading ModItems and ModBlocks fields here loads those classes, which registers their
	 * entries, if they are not loaded yet; the icon is built through a supplier, not here.
	 */
	public static void init() {
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, KEY, FabricCreativeModeTab.builder()
				.title(Component.translatable("itemGroup.bravelin"))
				.icon(() -> new ItemStack(ModItems.REALISTIC_WATER_BUCKET))
				.displayItems((params, out) -> {
					// Entries appear in the order accepted: buckets first, then the outlets, then
					// the jelly blocks.
					out.accept(ModItems.REALISTIC_WATER_BUCKET);
					out.accept(ModItems.REALISTIC_LAVA_BUCKET);
					out.accept(ModBlocks.REALISTIC_WATER_SOURCE);
					out.accept(ModBlocks.REALISTIC_LAVA_SOURCE);
					out.accept(ModBlocks.REALISTIC_DRAIN);
					out.accept(ModBlocks.REALISTIC_SLIME);
					out.accept(ModBlocks.REALISTIC_HONEY);
				})
				.build());
	}
}
