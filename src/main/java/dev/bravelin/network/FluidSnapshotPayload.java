/*
 * The wire form of one slice of a fluid snapshot. The fluid ordinal, snapshot id, slice index and
 * slice count go as var-ints, and then the cells go through FluidCellList's codec. A receiver can
 * group slices by id and use parts to tell how many belong to one snapshot.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One part of a fluid snapshot: part {@code part} of {@code parts} for snapshot {@code id}.
 */
public record FluidSnapshotPayload(RealisticFluid fluid, int id, int part, int parts, FluidCellList cells)
        implements CustomPacketPayload {
    public static final int MAX_PARTS = 64;
    public static final Type<FluidSnapshotPayload> TYPE = new Type<>(BraveLin.id("fluid_snapshot"));
    /**
     * The fields are read back in exactly this order, so reordering them changes the wire format
     * for both ends. Values from 0 to 127 take a single var-int byte each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidSnapshotPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(RealisticFluid::byId, RealisticFluid::ordinal), FluidSnapshotPayload::fluid,
            ByteBufCodecs.VAR_INT, FluidSnapshotPayload::id,
            ByteBufCodecs.VAR_INT, FluidSnapshotPayload::part,
            ByteBufCodecs.VAR_INT, FluidSnapshotPayload::parts,
            FluidCellList.STREAM_CODEC, FluidSnapshotPayload::cells,
            FluidSnapshotPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
