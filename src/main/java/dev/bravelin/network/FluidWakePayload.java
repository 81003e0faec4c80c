/*
 * The wire form of a wake request: the fluid ordinal as a var-int, then the min and max corners
 * through BlockPos.STREAM_CODEC.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;
import dev.bravelin.water.RealisticFluid;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Wakes the given fluid within the box from {@code min} to {@code max}.
 */
public record FluidWakePayload(RealisticFluid fluid, BlockPos min, BlockPos max) implements CustomPacketPayload {
    public static final Type<FluidWakePayload> TYPE = new Type<>(BraveLin.id("fluid_wake"));
    /**
     * The corners are written min first and then max, and they are decoded back into the
     * constructor in that same order, so swapping the pairs here would swap the two corners on the
     * receiving side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidWakePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(RealisticFluid::byId, RealisticFluid::ordinal), FluidWakePayload::fluid,
            BlockPos.STREAM_CODEC, FluidWakePayload::min,
            BlockPos.STREAM_CODEC, FluidWakePayload::max,
            FluidWakePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
