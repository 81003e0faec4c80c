// Stand-in for the game's ServerGamePacketListenerImpl (net.minecraft.server.network), written from the mod's
// callers: the server's end of one player's connection. Payloads cross as bytes only; whoever joins a client
// to the server sets {@link #toClient} and {@link #messages} and feeds {@link #handleCustomPayload}.
package net.minecraft.server.network;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.InteractionHand;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.commands.ServerCommands;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketSender {
    public final ServerPlayer player;
    /** Where clientbound payload bytes go. */
    public Consumer<ByteBuf> toClient = bytes -> {};
    /** Where chat (false) and overlay (true) messages go; printed until a client is joined. */
    public BiConsumer<Component, Boolean> messages = (message, overlay) ->
            System.out.println((overlay ? "[overlay] " : "[chat] ") + message.getString());

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public void send(CustomPacketPayload payload) {
        toClient.accept(PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) {
        send(payload);
    }

    /** Bytes from the client: decoded here (bad bytes throw), handled on the server's next tick. */
    public void handleCustomPayload(ByteBuf bytes) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(bytes);
        player.getServer().execute(() -> ServerPlayNetworking.receive(player, payload));
    }

    /** Where the other clientbound packets go: each is run on the client thread against its listener. */
    public Consumer<Consumer<ClientGamePacketListener>> packets = packet -> {};

    public void sendToClient(Consumer<ClientGamePacketListener> packet) {
        packets.accept(packet);
    }

    /** Teleports sent that the client has not yet taken. */
    private int teleportsUnanswered;

    /** Puts the client's player where the server put it. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleportsUnanswered++;
        sendToClient(client -> client.handleTeleport(x, y, z, yRot, xRot));
    }

    // What the client sends; each runs on the server thread.

    public void handleChatCommand(String command) {
        ServerCommands.perform(player, command);
    }

    /** Where its client moved the player; moves sent before the client took the last teleport are dropped. */
    public void handleMovePlayer(double x, double y, double z, Vec3 motion, boolean onGround) {
        if (teleportsUnanswered == 0) {
            player.moveFromClient(x, y, z, motion, onGround);
        }
    }

    public void handleAcceptTeleportation() {
        teleportsUnanswered--;
    }

    public void handleMovePlayerRot(float yRot, float xRot) {
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        ServerPlayerGameMode.useItemOn(player, player.level(), hand, hit);
        player.inventoryChanged();
    }

    public void handleUseItem(InteractionHand hand) {
        ServerPlayerGameMode.useItem(player, player.level(), hand);
        player.inventoryChanged();
    }

    /** Only a player who may fly can start flying. */
    public void handlePlayerAbilities(boolean flying) {
        player.getAbilities().flying = flying && player.getAbilities().mayfly;
    }
}
