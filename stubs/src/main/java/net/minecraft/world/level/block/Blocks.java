// Stand-in for the game's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod and the
// stand-in world use, registered under minecraft: ids.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air());
    public static final Block STONE = register("stone", Block::new, Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6f));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().mapColor(MapColor.STONE).strength(-1f, 3600000f));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5f, 0.5f).sound(SoundType.GRAVEL));
    /**
     * A plain block here; the game's grass block also has a snowy property.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().mapColor(MapColor.GRASS).strength(0.6f, 0.6f).sound(SoundType.GRASS));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().mapColor(MapColor.WOOD).strength(2f, 3f).sound(SoundType.WOOD).ignitedByLava());
    public static final Block GLASS = register("glass", Block::new, Properties.of().strength(0.3f, 0.3f).sound(SoundType.GLASS).noOcclusion());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().mapColor(MapColor.WATER).strength(100f, 100f).noCollision().replaceable().noOcclusion());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().mapColor(MapColor.FIRE).strength(100f, 100f).noCollision().replaceable().lightLevel(s -> 15).noOcclusion());
    public static final Block FIRE = register("fire", BaseFireBlock::new, Properties.of().mapColor(MapColor.FIRE).noCollision().replaceable().lightLevel(s -> 15));
    public static final Block SLIME_BLOCK = register("slime_block", SlimeBlock::new, Properties.of().mapColor(MapColor.GRASS).friction(0.8f).sound(SoundType.SLIME_BLOCK).noOcclusion());
    public static final Block HONEY_BLOCK = register("honey_block", HoneyBlock::new, Properties.of().mapColor(MapColor.COLOR_ORANGE).speedFactor(0.4f).jumpFactor(0.5f).sound(SoundType.HONEY_BLOCK).noOcclusion());
    /**
     * A plain block with no axis property, unlike the game's log, which can lie along any axis.
     */
    public static final Block OAK_LOG = register("oak_log", Block::new, Properties.of().mapColor(MapColor.WOOD).strength(2f, 2f).sound(SoundType.WOOD).ignitedByLava());
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, Properties.of().mapColor(MapColor.FIRE).strength(5f, 6f));
    public static final Block LEVER = register("lever", LeverBlock::new, Properties.of().noCollision().strength(0.5f, 0.5f));
    public static final Block PISTON = register("piston", p -> new PistonBaseBlock(false, p), Properties.of().mapColor(MapColor.STONE).strength(1.5f, 1.5f));
    public static final Block STICKY_PISTON = register("sticky_piston", p -> new PistonBaseBlock(true, p), Properties.of().mapColor(MapColor.STONE).strength(1.5f, 1.5f));
    public static final Block PISTON_HEAD = register("piston_head", PistonHeadBlock::new, Properties.of().mapColor(MapColor.STONE).strength(1.5f, 1.5f));
    public static final Block MOVING_PISTON = register("moving_piston", MovingPistonBlock::new, Properties.of().strength(-1f, -1f).noCollision());
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6f));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, Properties.of().mapColor(MapColor.STONE).strength(2f, 6f));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6f));
    public static final Block WHITE_CONCRETE = register("white_concrete", Block::new, Properties.of().strength(1.8f, 1.8f));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", Block::new, Properties.of().strength(0.8f, 0.8f));
    public static final Block LADDER = register("ladder", p -> new Block(p) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Only a facing property; the game's ladder can also be waterlogged.
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }
    }, Properties.of().noCollision().noOcclusion().strength(0.4f, 0.4f));
    public static final Block OAK_LEAVES = register("oak_leaves", p -> new Block(p) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Only the persistent property; the game's leaves also have distance and waterlogged
            // properties and decay.
            builder.add(BlockStateProperties.PERSISTENT);
        }
    }, Properties.of().mapColor(MapColor.GRASS).strength(0.2f, 0.2f).sound(SoundType.GRASS).ignitedByLava());

    static {
        // Tags are bound in code to just these blocks; in the game they are loaded from data packs
        // and hold more blocks.
        BuiltInRegistries.BLOCK.bind(BlockTags.FIRE, FIRE);
        BuiltInRegistries.BLOCK.bind(BlockTags.BLOCKS_LAVA_FIRE_SPREAD, STONE, BEDROCK, GLASS);
    }

    private Blocks() {
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
