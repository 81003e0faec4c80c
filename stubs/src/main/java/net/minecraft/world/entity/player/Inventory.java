// Stand-in for the game's Inventory (net.minecraft.world.entity.player): 36 slots with a selected hotbar
// slot (0..8), and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));
    public ItemStack offhand = ItemStack.EMPTY;
    public int selected;

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setSelectedItem(ItemStack stack) {
        items.set(selected, stack);
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /** Tops up stacks of the same item, then fills empty slots; false if some did not fit. */
    public boolean add(ItemStack stack) {
        // Tops up from slot 0 onward, where the game's add first tries the selected slot and the
        // off hand; stacks merge on the item alone, without comparing components, and there are no
        // armour slots.
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (here.is(stack.getItem())) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, new ItemStack(stack.getItem(), moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    public boolean contains(Item item) {
        return offhand.is(item) || items.stream().anyMatch(s -> s.is(item));
    }

    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        offhand = ItemStack.EMPTY;
    }
}
