// Stand-in for the game's Level (net.minecraft.world.level), written from the mod's callers.
// The world one side sees: loaded chunks (absent = not loaded, reads as air), block entities, entities
// by id, and the game time. ServerLevel and the client's level build on it.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    protected static final Logger LOGGER = LoggerFactory.getLogger("Level");
    /**
     * One fixed range for every dimension; the game takes it from the dimension type, so the
     * nether's differs.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    protected final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    protected final Int2ObjectLinkedOpenHashMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    /** Block light, kept up to date on the client side only. */
    private final LevelLightEngine lightEngine = new LevelLightEngine(() -> this);

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long time) {
        gameTime = time;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getBrightness(layer, pos);
    }

    // ---- chunks and blocks

    public @Nullable LevelChunk getChunk(int x, int z) {
        // Null when not loaded; the game's getChunk loads or generates the chunk instead.
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public void loadChunk(LevelChunk chunk) {
        chunks.put(chunk.getPos().toLong(), chunk);
        chunk.blockEntities.values().forEach(be -> be.setLevel(this));
    }

    public @Nullable LevelChunk unloadChunk(int x, int z) {
        return chunks.remove(ChunkPos.asLong(x, z));
    }

    public Collection<LevelChunk> getChunks() {
        return chunks.values();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.blockEntities.get(pos.asLong());
    }

    /**
     * Sets a block in a loaded chunk and keeps its block entity in step: a block that is an
     * {@link EntityBlock} gets a fresh one, any other block loses the old one. False if nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState old = chunk.setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) {
            return false;
        }
        long key = pos.asLong();
        BlockEntity be = chunk.blockEntities.get(key);
        if (be != null && old.getBlock() == state.getBlock()) {
            be.setBlockState(state);
        } else {
            if (be != null) {
                be.setRemoved();
                chunk.blockEntities.remove(key);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    created.setLevel(this);
                    chunk.blockEntities.put(key, created);
                }
            }
        }
        onBlockChanged(pos, old, state, flags);
        if (isClientSide()) {
            lightEngine.checkBlock(pos);
        } else if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            state.getBlock().neighborChanged(state, this, pos, pos);
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
                BlockPos at = pos.relative(side);
                getBlockState(at).getBlock().neighborChanged(getBlockState(at), this, at, pos);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos) {
        return setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    /** Hook for the sides: the server tells its players, the client redraws. */
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    /** The first block along the context's segment that it counts as a hit. */
    public BlockHitResult clip(ClipContext context) {
        return context.walk(this);
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        // Always accepted, replacing any entity with the same id; the game refuses an entity whose
        // UUID is already present.
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Forgets the entity; called by {@link Entity#discard()}. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public @Nullable Entity getEntity(int id) {
        return entities.get(id);
    }

    public @Nullable Entity getEntity(java.util.UUID uuid) {
        for (Entity entity : entities.values()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    /** The entities but {@code except} whose boxes meet {@code box} and that pass the filter. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, java.util.function.Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    // ---- ticking, sound, explosions

    /** One game tick of this level's entities and block entities. */
    public void tick() {
        gameTime++;
        for (Entity entity : getEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        tickBlockEntities();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            for (BlockEntity be : new ArrayList<>(chunk.blockEntities.values())) {
                if (!be.isRemoved() && be.getBlockState().getBlock() instanceof EntityBlock block) {
                    BlockEntityTicker ticker = block.getTicker(this, be.getBlockState(), (BlockEntityType) be.getType());
                    if (ticker != null) {
                        ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
                    }
                }
            }
        }
    }

    /** Plays a sound to everyone near but {@code except}; here it is only logged. */
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        LOGGER.debug("sound {} at {}", sound.location(), pos);
    }

    /** Breaks weak blocks within {@code radius} and pushes and hurts the entities around. */
    public void explode(@Nullable Entity source, double x, double y, double z, float radius) {
        explode(source, x, y, z, radius, true);
    }

    /** As above; with {@code breakBlocks} false no block is broken. */
    public void explode(@Nullable Entity source, double x, double y, double z, float radius, boolean breakBlocks) {
        // Breaks by one flat resistance test inside the sphere; the game casts rays whose power
        // fades with distance and each block's resistance.
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
                    BlockState state = getBlockState(pos);
                    if (breakBlocks && dx * dx + dy * dy + dz * dz <= radius * radius && !state.isAir()
                            && state.getBlock().getExplosionResistance() < radius * 2) {
                        removeBlock(pos);
                    }
                }
            }
        }
        for (Entity entity : getEntitiesOfClass(Entity.class, new AABB(x, y, z, x, y, z).inflate(radius * 2))) {
            var away = entity.position().subtract(new net.minecraft.world.phys.Vec3(x, y, z));
            double strength = 1 - away.length() / (radius * 2);
            if (entity != source && strength > 0) {
                entity.setDeltaMovement(entity.getDeltaMovement().add(away.normalize().scale(strength)));
                // Linear in strength; the game's damage grows with the square of an impact that
                // counts cover by blocks.
                entity.hurt((float) (strength * 7 * radius));
            }
        }
    }

    /** One above the highest block of the column that blocks motion or holds fluid; the bottom when none does. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // Ignores the type and scans the column on every call; the game reads a stored heightmap
        // whose rule depends on the type.
        for (int y = getMinY() + getHeight() - 1; y >= getMinY(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (!state.getCollisionShape(this, pos).isEmpty() || !state.getFluidState().isEmpty()) {
                return y + 1;
            }
        }
        return getMinY();
    }
}
