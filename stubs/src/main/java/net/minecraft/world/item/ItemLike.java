// Stand-in for the game's ItemLike (net.minecraft.world.item): anything with an item form.
package net.minecraft.world.item;

public interface ItemLike {
    Item asItem();
}
