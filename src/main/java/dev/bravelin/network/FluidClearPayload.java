/*
 * The wire form of a fluid clear: both corners are written through BlockPos.STREAM_CODEC, min
 * first and then max.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Clears fluid in the box from {@code min} to {@code max}; {@link #EVERYWHERE} spans the
 * whole world.
 */
public record FluidClearPayload(BlockPos min, BlockPos max) implements CustomPacketPayload {
    /**
     * BlockPos.STREAM_CODEC packs a position into one long, with 12 bits for y and 26 for x and z.
     * The y bounds -2048 and 2047 are exactly the 12-bit limits, and ±30,000,000 fits within 26
     * bits, so this box decodes unchanged.
     */
    public static final FluidClearPayload EVERYWHERE = new FluidClearPayload(
            new BlockPos(-30_000_000, -2048, -30_000_000), new BlockPos(30_000_000, 2047, 30_000_000));

    public static final Type<FluidClearPayload> TYPE = new Type<>(BraveLin.id("fluid_clear"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidClearPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, FluidClearPayload::min, BlockPos.STREAM_CODEC, FluidClearPayload::max,
            FluidClearPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
