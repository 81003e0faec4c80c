// Stand-in for the game's ClientLevel (net.minecraft.client.multiplayer), written from the mod's callers.
package net.minecraft.client.multiplayer;

import org.jspecify.annotations.Nullable;
import net.minecraft.world.entity.Entity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The client's copy of the level: the chunks and block changes the server sends, the client's player,
 * and block entities ticked on the client side (where the mod's outlets keep their sources alive).
 */
public class ClientLevel extends Level {
    private long dayTime;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** Every block entity in the loaded chunks, for the renderers. */
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> out = new ArrayList<>();
        for (LevelChunk chunk : getChunks()) {
            out.addAll(chunk.blockEntities.values());
        }
        return out;
    }

    /** Every block change on the client, the server's block updates included, is told here. */
    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now, int flags) {
        sendBlockUpdated(pos, old, now, flags);
    }

    /** Where the client hears of a changed block; the stand-in redraws its cubes from the level anyway. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    /** A level event (e.g. 1501, lava fizzing) played here; printed, as the stand-in has no sound or particles. */
    public void levelEvent(@Nullable Entity except, int type, BlockPos pos, int data) {
        System.out.println("[level event] " + type + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }
}
