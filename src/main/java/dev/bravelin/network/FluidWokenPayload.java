/*
 * Carries one fluid and a cell list, encoded as the fluid's ordinal in a var-int followed by
 * FluidCellList's codec; the layout is the same as FluidStashPayload and only the type id differs.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FluidWokenPayload(RealisticFluid fluid, FluidCellList cells) implements CustomPacketPayload {
    /**
     * This id is what tells the payload apart from FluidStashPayload, whose bytes are laid out the
     * same way.
     */
    public static final Type<FluidWokenPayload> TYPE = new Type<>(BraveLin.id("fluid_woken"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidWokenPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(RealisticFluid::byId, RealisticFluid::ordinal), FluidWokenPayload::fluid,
            FluidCellList.STREAM_CODEC, FluidWokenPayload::cells,
            FluidWokenPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
