/*
 * Pairs one fluid with a list of its cells for sending: the fluid goes as its ordinal in a
 * var-int, and the cells go through FluidCellList.STREAM_CODEC.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FluidStashPayload(RealisticFluid fluid, FluidCellList cells) implements CustomPacketPayload {
    public static final int MAX_CELLS = 1_800;
    public static final Type<FluidStashPayload> TYPE = new Type<>(BraveLin.id("fluid_stash"));
    /**
     * The fluid is encoded by ordinal, so it only means the same thing if both sides declare
     * RealisticFluid's constants in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStashPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(RealisticFluid::byId, RealisticFluid::ordinal), FluidStashPayload::fluid,
            FluidCellList.STREAM_CODEC, FluidStashPayload::cells,
            FluidStashPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
