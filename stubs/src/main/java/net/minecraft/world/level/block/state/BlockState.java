// Stand-in for the game's BlockState (net.minecraft.world.level.block.state), written from the mod's callers.
// One combination of a block's property values; the block decides its behaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionHand;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final StateDefinition<Block, BlockState> definition;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(StateDefinition<Block, BlockState> definition, Map<Property<?>, Comparable<?>> values) {
        this.definition = definition;
        this.values = values;
    }

    public Block getBlock() {
        return definition.getOwner();
    }

    public boolean is(Block block) {
        return getBlock() == block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.is(getBlock(), tag);
    }

    public boolean isAir() {
        return getBlock().properties().isAir;
    }

    public boolean ignitedByLava() {
        return getBlock().properties().ignitedByLava;
    }

    /** Whether the block hides what is behind it (false for air, glass and other see-through blocks). */
    public boolean canOcclude() {
        return getBlock().properties().canOcclude;
    }

    public boolean canBeReplaced() {
        return getBlock().properties().replaceable;
    }

    public int getLightEmission() {
        return getBlock().properties().lightEmission.applyAsInt(this);
    }

    public RenderShape getRenderShape() {
        return getBlock().getRenderShape(this);
    }

    public FluidState getFluidState() {
        return getBlock().getFluidState(this);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getBlock().getCollisionShape(this, level, pos);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("No property " + property.getName() + " on " + this);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set " + property.getName() + "=" + value + " on " + this);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return definition.with(changed);
    }

    /** The state with the property's next value, wrapping round. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        var possible = property.getPossibleValues();
        return setValue(property, possible.get((possible.indexOf(getValue(property)) + 1) % possible.size()));
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        // The game writes the owning block's own text before the values, such as
        // Block{minecraft:stone}, while this stub writes only the bare registry key.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(getBlock()));
        if (values.isEmpty()) {
            return id;
        }
        return id + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    /** A player uses an item on this block: the block's own answer (vanilla's first step of a right click). */
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return getBlock().useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** A player uses this block with an empty hand, after useItemOn said TRY_WITH_EMPTY_HAND. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return getBlock().useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}
