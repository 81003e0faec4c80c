// Stand-in for the game's CreativeModeTab (net.minecraft.world.item), written from the mod's callers.
// Its items are its own list, then whatever the Fabric modify-output listeners for its key add.
package net.minecraft.world.item;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final BiConsumer<ItemDisplayParameters, Output> generator;

    private CreativeModeTab(Component title, Supplier<ItemStack> icon, BiConsumer<ItemDisplayParameters, Output> generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public Component getDisplayName() {
        return title;
    }

    public ItemStack getIconItem() {
        // Calls the supplier on every call, where the game's tab keeps the first stack it gets.
        return icon.get();
    }

    /** The tab's items in order, as a player scrolling it sees them. */
    public java.util.List<Item> getDisplayItems() {
        // Builds the list afresh on each call and yields items rather than stacks; the game's tab
        // hands back the stacks from its last build.
        FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput();
        generator.accept(new ItemDisplayParameters(), output);
        BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(this).ifPresent(key ->
                CreativeModeTabEvents.modifyOutputEvent(key).invoker().modifyOutput(output));
        return output.items();
    }

    public record ItemDisplayParameters() {
    }

    public interface Output {
        void accept(ItemLike item);
    }

    public static final class Builder {
        private Component title = Component.literal("");
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private BiConsumer<ItemDisplayParameters, Output> generator = (p, o) -> {};

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(BiConsumer<ItemDisplayParameters, Output> generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, generator);
        }
    }
}
