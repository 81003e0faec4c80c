// Stand-in for the game's ClientGamePacketListener (net.minecraft.network.protocol.game): what a server tells
// its client during play, one method per kind of packet. The client's ClientPacketListener implements it.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public interface ClientGamePacketListener {
    /** A copy of a chunk's blocks, and where its block entities are; the client makes its own. */
    void handleLevelChunk(LevelChunk chunk, long[] blockEntities);

    void handleForgetLevelChunk(int x, int z);

    void handleBlockUpdate(BlockPos pos, BlockState state);

    /** The server moved the player (tp): place and view. */
    void handleTeleport(double x, double y, double z, float yRot, float xRot);

    void handleSetTime(long gameTime, long dayTime);

    void handleContainerContent(List<ItemStack> items, ItemStack offhand, int selected);

    void handleSoundEvent(SoundEvent sound, double x, double y, double z, float volume, float pitch);

    void handleSystemChat(Component message, boolean overlay);

    /** A mod payload: its type id and codec bytes (PayloadTypeRegistry's form). */
    void handleCustomPayload(ByteBuf bytes);

    /** An entity the client lacks: the server's id and UUID, its kind and place, and an item entity's stack. */
    void handleAddEntity(int id, UUID uuid, EntityType<?> type, double x, double y, double z, ItemStack item);

    /** Where an entity is after a server tick, its motion, fire ticks and health. */
    void handleMoveEntity(int id, double x, double y, double z, Vec3 motion, int fireTicks, float health);

    void handleRemoveEntity(int id);

    /** An explosion on the server: its centre and radius. */
    void handleExplosion(Vec3 centre, float radius);

    /** A block a piston is moving into {@code pos}, and its direction. */
    void handleMovingBlock(BlockPos pos, BlockState moved, Direction direction);
}
