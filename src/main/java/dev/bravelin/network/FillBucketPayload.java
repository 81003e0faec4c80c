/*
 * The wire form of a bucket-fill request: the hand and the fluid are each sent as their enum
 * ordinal in a var-int, hand first.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;
import dev.bravelin.water.RealisticFluid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

/**
 * Asks the server to fill the bucket in the given hand with the given fluid.
 */
public record FillBucketPayload(InteractionHand hand, RealisticFluid fluid) implements CustomPacketPayload {
    public static final Type<FillBucketPayload> TYPE = new Type<>(BraveLin.id("fill_bucket"));
    /**
     * Decoding wraps any received number into a valid hand with floorMod, so the array index is
     * never out of range. With the two hands, 5 gives index 1, and so does -1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FillBucketPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> InteractionHand.values()[Math.floorMod(i, InteractionHand.values().length)],
                                      InteractionHand::ordinal), FillBucketPayload::hand,
            ByteBufCodecs.VAR_INT.map(RealisticFluid::byId, RealisticFluid::ordinal), FillBucketPayload::fluid,
            FillBucketPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
