// Stand-in for the game's ClientPacketListener (net.minecraft.client.multiplayer), written from the mod's callers.
package net.minecraft.client.multiplayer;

import io.netty.buffer.ByteBuf;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The client's end of the connection to the integrated server. What the server sends arrives here on
 * the client thread; what the client sends is handed to the server's end on the server thread. Mod
 * payloads travel only as the bytes of their codecs.
 */
public class ClientPacketListener implements ClientGamePacketListener, PacketSender {
    private static final boolean LOG_PAYLOADS = Boolean.getBoolean("bravelin.net.log");
    private final Minecraft minecraft;
    private final IntegratedServer server;
    private ServerGamePacketListenerImpl serverEnd;
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, IntegratedServer server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void connect() {
        server.join(this);
    }

    /** The server let the player in: the client makes its level and player, then fires Fabric's JOIN. */
    public void handleLogin(ServerGamePacketListenerImpl serverEnd, int playerId, double x, double y, double z, float yRot, float xRot) {
        this.serverEnd = serverEnd;
        level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer player = new LocalPlayer(minecraft, level, this, serverEnd.player.getUUID(), serverEnd.player.getPlainName());
        player.setId(playerId);
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        // These creative-style abilities are set on the client whatever the server says, unlike
        // the game, where the client takes its abilities from the server's abilities packet.
        player.getAbilities().instabuild = true;
        player.getAbilities().mayfly = true;
        player.getAbilities().invulnerable = true;
        level.addFreshEntity(player);
        minecraft.setLevel(level, player);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this, minecraft);
    }

    /** Leaving: Fabric's DISCONNECT, before the server lets the player go. */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft);
    }

    // ---- what the client sends

    /** A chat command: a client command when one owns its first word, else the server's. */
    public void sendCommand(String command) {
        if (!ClientCommands.run(minecraft, command)) {
            server.execute(() -> serverEnd.handleChatCommand(command));
        }
    }

    /** A mod payload, encoded here; the server's end decodes it and runs the receiver on its thread. */
    public void send(CustomPacketPayload payload) {
        serverEnd.handleCustomPayload(PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) {
        send(payload);
    }

    /** Where the client's own physics moved the player; the server takes it. */
    public void sendPosition(double x, double y, double z, Vec3 motion, boolean onGround) {
        server.execute(() -> serverEnd.handleMovePlayer(x, y, z, motion, onGround));
    }

    public void sendRotation(float yRot, float xRot) {
        server.execute(() -> serverEnd.handleMovePlayerRot(yRot, xRot));
    }

    public void sendAbilities(boolean flying) {
        server.execute(() -> serverEnd.handlePlayerAbilities(flying));
    }

    public void sendUseItemOn(InteractionHand hand, BlockHitResult hit) {
        server.execute(() -> serverEnd.handleUseItemOn(hand, hit));
    }

    public void sendUseItem(InteractionHand hand) {
        server.execute(() -> serverEnd.handleUseItem(hand));
    }

    // ---- what the server sends

    @Override
    public void handleLevelChunk(LevelChunk chunk, long[] blockEntities) {
        level.loadChunk(chunk);
        // Each block entity is made fresh from its block, with none of its saved data, unlike the
        // game, whose chunk packet carries each block entity's data for the client to load.
        for (long packed : blockEntities) {
            BlockPos pos = BlockPos.of(packed);
            BlockState state = chunk.getBlockState(pos.getX(), pos.getY(), pos.getZ());
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntity blockEntity = block.newBlockEntity(pos, state);
                if (blockEntity != null) {
                    blockEntity.setLevel(level);
                    chunk.blockEntities.put(packed, blockEntity);
                }
            }
        }
    }

    @Override
    public void handleForgetLevelChunk(int x, int z) {
        level.unloadChunk(x, z);
    }

    @Override
    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public void handleTeleport(double x, double y, double z, float yRot, float xRot) {
        minecraft.player.setPos(x, y, z);
        minecraft.player.setYRot(yRot);
        minecraft.player.setXRot(xRot);
        minecraft.player.setDeltaMovement(Vec3.ZERO);
        minecraft.player.resetFallDistance();
        server.execute(() -> serverEnd.handleAcceptTeleportation());
    }

    @Override
    public void handleSetTime(long gameTime, long dayTime) {
        level.setGameTime(gameTime);
        level.setDayTime(dayTime);
    }

    @Override
    public void handleContainerContent(List<ItemStack> items, ItemStack offhand, int selected) {
        var inventory = minecraft.player.getInventory();
        for (int slot = 0; slot < items.size(); slot++) {
            inventory.setItem(slot, items.get(slot));
        }
        inventory.offhand = offhand;
        inventory.selected = selected;
    }

    /** The stand-in has no speakers: the sound is printed. */
    @Override
    public void handleSoundEvent(SoundEvent sound, double x, double y, double z, float volume, float pitch) {
        System.out.printf(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f volume %.2f pitch %.2f%n",
                sound.location(), x, y, z, volume, pitch);
    }

    @Override
    public void handleSystemChat(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.setOverlayMessage(message);
        } else {
            minecraft.gui.chat(message);
        }
    }

    /** Decoded here, on the client thread; {@code -Dbravelin.net.log=true} prints each arrival. */
    @Override
    public void handleCustomPayload(ByteBuf bytes) {
        int size = bytes.readableBytes();
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(bytes);
        if (LOG_PAYLOADS) {
            System.out.println("[payload] " + payload.type().id() + " " + size + " bytes");
        }
        ClientPlayNetworking.receive(minecraft, payload);
    }

    @Override
    public void handleAddEntity(int id, UUID uuid, EntityType<?> type, double x, double y, double z, ItemStack item) {
        Entity entity = type.create(level);
        if (entity != null) {
            entity.setId(id);
            entity.setUUID(uuid);
            entity.setPos(x, y, z);
            if (entity instanceof ItemEntity itemEntity) {
                itemEntity.setItem(item);
            }
            level.addFreshEntity(entity);
        }
    }

    @Override
    public void handleMoveEntity(int id, double x, double y, double z, Vec3 motion, int fireTicks, float health) {
        Entity entity = level.getEntity(id);
        if (entity != null) {
            entity.setPos(x, y, z);
            entity.setDeltaMovement(motion);
            entity.setRemainingFireTicks(fireTicks);
            if (entity instanceof LivingEntity living) {
                living.setHealth(health);
            }
        }
    }

    @Override
    public void handleRemoveEntity(int id) {
        Entity entity = level.getEntity(id);
        if (entity != null) {
            entity.discard();
        }
    }

    /** The blocks it broke come as block updates; here it is printed. */
    @Override
    public void handleExplosion(Vec3 centre, float radius) {
        // The player gets no knockback here, unlike the game, where the explosion packet can carry
        // a push for the player.
        System.out.printf(java.util.Locale.ROOT, "[explosion] at %.1f %.1f %.1f radius %.1f%n", centre.x, centre.y, centre.z, radius);
    }

    @Override
    public void handleMovingBlock(BlockPos pos, BlockState moved, Direction direction) {
        PistonMovingBlockEntity.place(level, new PistonMovingBlockEntity(pos, moved, direction));
    }

    /** The items a player browsing the creative tabs sees, one line per tab. */
    public static List<String> creativeTabs() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.keySet().stream().sorted().map(id -> {
            var tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            return "[tab] " + id + " \"" + tab.getDisplayName().getString() + "\": "
                    + String.join(", ", tab.getDisplayItems().stream().map(String::valueOf).toList());
        }).toList();
    }
}
