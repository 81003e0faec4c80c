/*
 * The wire form of a batch of stored cells for one fluid: the fluid's ordinal as a var-int, a
 * one-byte replace flag, then the cells through FluidCellList.STREAM_CODEC.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StoredFluidPayload(RealisticFluid fluid, boolean replace, FluidCellList cells) implements CustomPacketPayload {
    public static final int MAX_CELLS = 16_384;
    public static final Type<StoredFluidPayload> TYPE = new Type<>(BraveLin.id("stored_fluid"));
    /**
     * Fields are decoded in the order listed, so the flag has to stay between the fluid and the
     * cells for both ends to agree on each byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoredFluidPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(RealisticFluid::byId, RealisticFluid::ordinal), StoredFluidPayload::fluid,
            ByteBufCodecs.BOOL, StoredFluidPayload::replace,
            FluidCellList.STREAM_CODEC, StoredFluidPayload::cells,
            StoredFluidPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
