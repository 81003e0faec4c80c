/*
 * A payload with no fields: its arrival is the whole message.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record InRealisticWaterPayload() implements CustomPacketPayload {
    public static final InRealisticWaterPayload INSTANCE = new InRealisticWaterPayload();

    public static final Type<InRealisticWaterPayload> TYPE = new Type<>(BraveLin.id("in_realistic_water"));
    /**
     * The unit codec writes no bytes and always decodes to INSTANCE. A record with no components
     * equals every other instance of itself, so encoding any instance passes the codec's equality
     * check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InRealisticWaterPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
