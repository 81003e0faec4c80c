/*
 * Sends a list of block positions behind a length prefix, each one written through
 * BlockPos.STREAM_CODEC.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LavaHeatPayload(List<BlockPos> blocks) implements CustomPacketPayload {
    /**
     * The list codec fails on both encode and decode beyond 256 positions, so a larger set has to
     * be spread over several payloads.
     */
    public static final int MAX_BLOCKS = 256;
    public static final Type<LavaHeatPayload> TYPE = new Type<>(BraveLin.id("lava_heat"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LavaHeatPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_BLOCKS)), LavaHeatPayload::blocks,
            LavaHeatPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
