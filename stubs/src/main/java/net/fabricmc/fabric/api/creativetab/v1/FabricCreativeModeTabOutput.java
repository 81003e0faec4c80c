// Stand-in for Fabric API's FabricCreativeModeTabOutput (net.fabricmc.fabric.api.creativetab.v1), written from
// the mod's callers: a tab's item list being filled.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;

public final class FabricCreativeModeTabOutput implements CreativeModeTab.Output {
    private final List<Item> items = new ArrayList<>();

    @Override
    public void accept(ItemLike item) {
        items.add(item.asItem());
    }

    /** Puts {@code added} right after {@code after}, or at the end when {@code after} is not listed. */
    public void insertAfter(ItemLike after, ItemLike... added) {
        int at = items.indexOf(after.asItem());
        for (int i = 0; i < added.length; i++) {
            items.add(at < 0 ? items.size() : at + 1 + i, added[i].asItem());
        }
    }

    public List<Item> items() {
        return items;
    }
}
