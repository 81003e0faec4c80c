/*
 * Sets up the mod when the loader calls onInitialize. It registers content, then each network
 * payload type with its codec, then server-side receivers that route incoming payloads to the
 * fluid entity, lava and storage classes, and finally the join, disconnect and end-of-tick hooks
 * for fluid storage. Bucket fill requests are handled here by fillBucket, which turns an empty
 * bucket in the given hand into a filled one and plays the fill sound. The id helper builds
 * identifiers in the mod's namespace.
 */
package dev.bravelin;

import dev.bravelin.network.EntityFluidPayload;
import dev.bravelin.network.FillBucketPayload;
import dev.bravelin.network.FluidClearPayload;
import dev.bravelin.network.FluidSnapshotPayload;
import dev.bravelin.network.FluidStashPayload;
import dev.bravelin.network.FluidWakePayload;
import dev.bravelin.network.FluidWokenPayload;
import dev.bravelin.network.InRealisticWaterPayload;
import dev.bravelin.network.LavaHeatPayload;
import dev.bravelin.network.StoredFluidPayload;
import dev.bravelin.registry.ModBlocks;
import dev.bravelin.registry.ModCreativeTab;
import dev.bravelin.registry.ModItems;
import dev.bravelin.water.RealisticFluid;
import dev.bravelin.water.RealisticFluidEntities;
import dev.bravelin.water.RealisticFluidStorage;
import dev.bravelin.water.RealisticLavaFire;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: registers items, blocks, the creative tab, the network
 * payloads and their server-side handlers, and the fluid storage hooks.
 */
public class BraveLin implements ModInitializer {
    /**
     * Namespace used by id and also the logger's name.
     */
    public static final String MOD_ID = "bravelin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        ModItems.init();
        ModBlocks.init();
        ModCreativeTab.init();

        // A payload type is registered with its codec before its receiver, because Fabric rejects
        // a receiver for a type it does not know.
        PayloadTypeRegistry.serverboundPlay().register(FillBucketPayload.TYPE, FillBucketPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(FillBucketPayload.TYPE, (payload, context) ->
                fillBucket(context.player(), payload.hand(), payload.fluid()));

        PayloadTypeRegistry.serverboundPlay().register(InRealisticWaterPayload.TYPE, InRealisticWaterPayload.CODEC);
        // The payload's contents are not read; receiving it is the whole signal.
        ServerPlayNetworking.registerGlobalReceiver(InRealisticWaterPayload.TYPE, (payload, context) -> {
            // Being in realistic fluid resets fall distance.
            context.player().resetFallDistance();
        });

        PayloadTypeRegistry.serverboundPlay().register(EntityFluidPayload.TYPE, EntityFluidPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(EntityFluidPayload.TYPE, (payload, context) ->
                RealisticFluidEntities.report(context.player(), payload));

        PayloadTypeRegistry.serverboundPlay().register(LavaHeatPayload.TYPE, LavaHeatPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(LavaHeatPayload.TYPE, (payload, context) ->
                RealisticLavaFire.report(context.player(), payload));

        // Fluid storage payloads, handled by RealisticFluidStorage
        PayloadTypeRegistry.serverboundPlay().register(FluidStashPayload.TYPE, FluidStashPayload.CODEC);
        // Four serverbound and two clientbound types are registered here. The two clientbound ones
        // get no receiver on this side, since the server only sends them.
        PayloadTypeRegistry.serverboundPlay().register(FluidSnapshotPayload.TYPE, FluidSnapshotPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FluidWakePayload.TYPE, FluidWakePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FluidClearPayload.TYPE, FluidClearPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StoredFluidPayload.TYPE, StoredFluidPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FluidWokenPayload.TYPE, FluidWokenPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(FluidStashPayload.TYPE, (payload, context) ->
                RealisticFluidStorage.onStash(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(FluidSnapshotPayload.TYPE, (payload, context) ->
                RealisticFluidStorage.onSnapshot(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(FluidWakePayload.TYPE, (payload, context) ->
                RealisticFluidStorage.onWake(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(FluidClearPayload.TYPE, (payload, context) ->
                RealisticFluidStorage.onClear(context.player(), payload));
        // Storage is told when each player joins and leaves, so it can set up and drop per-player
        // state.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                RealisticFluidStorage.onJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                RealisticFluidStorage.onLeave(handler.player));
        // Runs once at the end of every server tick, after all queued packets for that tick have
        // been handled.
        ServerTickEvents.END_SERVER_TICK.register(RealisticFluidStorage::tick);

        LOGGER.info("BraveLin initialized");
    }

    /**
     * Applies a bucket fill requested by the client. The fill sound is played
     * with the player as source, so that player is excluded from it.
     */
    private static void fillBucket(ServerPlayer player, InteractionHand hand, RealisticFluid fluid) {
        // The hand comes from the client, so the item actually held there is checked again on the
        // server.
        ItemStack held = player.getItemInHand(hand);
        // Only a plain empty bucket qualifies. Any other item, including an already filled bucket,
        // makes the request do nothing.
        if (!held.is(Items.BUCKET)) {
            return; // not holding an empty bucket
        }
        // The vanilla helper uses up one empty bucket and either returns the filled bucket or, for
        // a stack of several, adds the filled one to the inventory and returns the shrunk stack.
        ItemStack filled = ItemUtils.createFilledResult(held, player, new ItemStack(ModItems.bucketOf(fluid)));
        player.setItemInHand(hand, filled);
        // Lava gets the lava fill sound, and every other fluid gets the generic bucket fill sound.
        player.level().playSound(player, player.blockPosition(),
                fluid == RealisticFluid.LAVA ? SoundEvents.BUCKET_FILL_LAVA : SoundEvents.BUCKET_FILL,
                SoundSource.PLAYERS, 1f, 1f);
    }

    /**
     * For example, id("foo") gives the identifier bravelin:foo.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
