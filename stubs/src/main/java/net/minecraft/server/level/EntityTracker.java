// Stand-in for the game's entity tracking (ChunkMap's part of net.minecraft.server.level), reduced to what
// the stand-in needs: after each server tick every player's client hears of the level's other entities
// coming, moving and going, under the server's ids and UUIDs. Not a class of the game.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class EntityTracker {
    /** The entity ids each player's client has, by player. */
    private static final Map<ServerPlayer, IntOpenHashSet> SENT = new WeakHashMap<>();

    private EntityTracker() {
    }

    public static void sendEntities(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            IntOpenHashSet sent = SENT.computeIfAbsent(player, p -> new IntOpenHashSet());
            IntOpenHashSet now = new IntOpenHashSet();
            for (Entity entity : level.getEntities()) {
                if (entity instanceof Player || entity.isRemoved()) {
                    continue;
                }
                int id = entity.getId();
                now.add(id);
                if (!sent.contains(id)) {
                    var uuid = entity.getUUID();
                    var type = entity.getType();
                    double x = entity.getX(), y = entity.getY(), z = entity.getZ();
                    ItemStack item = entity instanceof ItemEntity itemEntity ? itemEntity.getItem().copy() : ItemStack.EMPTY;
                    player.connection.sendToClient(client -> client.handleAddEntity(id, uuid, type, x, y, z, item));
                }
                double x = entity.getX(), y = entity.getY(), z = entity.getZ();
                Vec3 motion = entity.getDeltaMovement();
                int fire = entity.getRemainingFireTicks();
                float health = entity instanceof LivingEntity living ? living.getHealth() : 0;
                player.connection.sendToClient(client -> client.handleMoveEntity(id, x, y, z, motion, fire, health));
            }
            for (int id : sent) {
                if (!now.contains(id)) {
                    player.connection.sendToClient(client -> client.handleRemoveEntity(id));
                }
            }
            SENT.put(player, now);
        }
    }
}
