// Stand-in for the game's ServerPlayer (net.minecraft.server.level), written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import java.util.List;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    protected void displayMessage(Component message, boolean overlay) {
        connection.messages.accept(message, overlay);
    }

    /** The chunks this player's client has been sent, by packed chunk position. */
    public final LongOpenHashSet sentChunks = new LongOpenHashSet();

    /** Moves the player and tells its client (the tp command). */
    public void teleportTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setDeltaMovement(0, 0, 0);
        resetFallDistance();
        connection.teleport(x, y, z, yRot, xRot);
    }

    /** Its client moves the player; here a fluid only ends a fall. */
    @Override
    protected void travel() {
        if (getFluidHeight(FluidTags.ENTITY_FLOATABLE) > 0 || isInLava()) {
            resetFallDistance();
        }
    }

    /** Takes the place its client moved the player to, counting a fall and ending it on the ground as Entity.move does. */
    public void moveFromClient(double x, double y, double z, Vec3 motion, boolean onGround) {
        double dy = y - getY();
        setPos(x, y, z);
        setDeltaMovement(motion);
        if (onGround) {
            BlockPos below = blockPosition().below();
            level().getBlockState(below).getBlock().fallOn(level(), below, this, fallDistance);
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    /** Sends the inventory to the client after the server changed it. */
    public void inventoryChanged() {
        List<ItemStack> items = getInventory().items.stream().map(ItemStack::copy).toList();
        ItemStack offhand = getInventory().offhand.copy();
        int selected = getInventory().selected;
        connection.sendToClient(client -> client.handleContainerContent(items, offhand, selected));
    }

    /** Vanilla's fall distance; the mod resets it through resetFallDistance. */
    public double fallDistance() {
        return fallDistance;
    }
}
