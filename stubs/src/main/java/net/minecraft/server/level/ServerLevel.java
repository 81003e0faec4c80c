// Stand-in for the game's ServerLevel (net.minecraft.server.level), written from the mod's callers.
// A superflat dimension: chunks within the view distance of a player are loaded (made flat the first
// time, kept in memory while unloaded), and its saved data lives in the world folder.
package net.minecraft.server.level;

import org.jspecify.annotations.Nullable;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Entity;
import net.minecraft.sounds.SoundSource;
import net.minecraft.sounds.SoundEvent;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    /** The flat world's layers from the bottom up. */
    public static final List<BlockState> FLAT_LAYERS = List.of(Blocks.BEDROCK.defaultBlockState(),
            Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Long2ObjectOpenHashMap<LevelChunk> unloaded = new Long2ObjectOpenHashMap<>();
    public int viewDistance = 8;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The surface: the first air block above the flat layers. */
    public int getFlatSurfaceY() {
        return getMinY() + FLAT_LAYERS.size();
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    public boolean canSpreadFireAround(BlockPos pos) {
        return isLoaded(pos) && server.getGameRules().getBoolean(GameRules.DO_FIRE_TICK);
    }

    @Override
    public void tick() {
        updateChunks();
        super.tick();
        EntityTracker.sendEntities(this);
    }

    /** Loads the chunks within view of a player and unloads the rest. */
    public void updateChunks() {
        LongOpenHashSet wanted = new LongOpenHashSet();
        for (ServerPlayer player : players()) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                    wanted.add(ChunkPos.asLong(at.x() + dx, at.z() + dz));
                }
            }
        }
        for (long key : new LongOpenHashSet(chunks.keySet())) {
            if (!wanted.contains(key)) {
                unloaded.put(key, chunks.remove(key));
            }
        }
        for (long key : wanted) {
            if (!chunks.containsKey(key)) {
                loadChunkAt((int) key, (int) (key >> 32));
            }
        }
    }

    /** Loads one chunk: as it was left, or flat if new. */
    public LevelChunk loadChunkAt(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = unloaded.remove(key);
            if (chunk == null) {
                chunk = new LevelChunk(new ChunkPos(x, z), getMinY(), getHeight());
                for (int i = 0; i < FLAT_LAYERS.size(); i++) {
                    for (int bx = 0; bx < 16; bx++) {
                        for (int bz = 0; bz < 16; bz++) {
                            chunk.setBlockState(bx, getMinY() + i, bz, FLAT_LAYERS.get(i));
                        }
                    }
                }
            }
            loadChunk(chunk);
        }
        return chunk;
    }

    private long dayTime;

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** Tells the clients that have the chunk. */
    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now, int flags) {
        long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        for (ServerPlayer player : players()) {
            if (player.sentChunks.contains(chunk)) {
                player.connection.sendToClient(client -> client.handleBlockUpdate(pos, now));
            }
        }
    }

    /** Sent to each player but {@code except} within hearing (16 blocks, more when loud). */
    @Override
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer player : players()) {
            if (player != except && player.distanceToSqr(Vec3.atCenterOf(pos)) < range * range) {
                player.connection.sendToClient(client -> client.handleSoundEvent(sound, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, volume, pitch));
            }
        }
    }

    /** Sends the player's client the loaded chunks in its view it lacks, and drops the ones it left. */
    public void sendChunks(ServerPlayer player) {
        ChunkPos at = new ChunkPos(player.blockPosition());
        LongOpenHashSet inView = new LongOpenHashSet();
        for (int dx = -viewDistance; dx <= viewDistance; dx++) {
            for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                inView.add(ChunkPos.asLong(at.x() + dx, at.z() + dz));
            }
        }
        for (long key : new LongOpenHashSet(player.sentChunks)) {
            if (!inView.contains(key)) {
                player.sentChunks.remove(key);
                player.connection.sendToClient(client -> client.handleForgetLevelChunk((int) key, (int) (key >> 32)));
            }
        }
        for (long key : inView) {
            LevelChunk chunk = chunks.get(key);
            if (chunk != null && player.sentChunks.add(key)) {
                LevelChunk copy = chunk.copyBlocks();
                long[] blockEntities = chunk.blockEntities.keySet().toLongArray();
                player.connection.sendToClient(client -> client.handleLevelChunk(copy, blockEntities));
            }
        }
    }

    /** The clients hear of it with its centre and radius. */
    @Override
    public void explode(@Nullable Entity source, double x, double y, double z, float radius, boolean breakBlocks) {
        super.explode(source, x, y, z, radius, breakBlocks);
        Vec3 centre = new Vec3(x, y, z);
        for (ServerPlayer player : players()) {
            player.connection.sendToClient(client -> client.handleExplosion(centre, radius));
        }
    }
}
