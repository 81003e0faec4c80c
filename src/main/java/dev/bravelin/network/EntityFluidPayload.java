/*
 * Carries fluid state for many entities under one fluid. Each entry pairs an entity's network id
 * with a surface y and a flow vector. The fluid goes first, as its ordinal in a var-int, and is
 * read back through RealisticFluid.byId. The entries follow as a length-prefixed list.
 */
package dev.bravelin.network;

import dev.bravelin.BraveLin;
import dev.bravelin.water.RealisticFluid;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EntityFluidPayload(RealisticFluid fluid, List<Entry> entries) implements CustomPacketPayload {
    /**
     * The list codec fails on both encode and decode when there are more than 32 entries, so a
     * larger batch has to be split over several payloads.
     */
    public static final int MAX_ENTRIES = 32;
    public static final Type<EntityFluidPayload> TYPE = new Type<>(BraveLin.id("entity_fluid"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EntityFluidPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(RealisticFluid::byId, RealisticFluid::ordinal), EntityFluidPayload::fluid,
            Entry.CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), EntityFluidPayload::entries,
            EntityFluidPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Each entry is written as a var-int id, an 8-byte double and three 4-byte floats, in the
     * order the codec lists them.
     */
    public record Entry(int entityId, double surfaceY, float flowX, float flowY, float flowZ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::entityId,
                ByteBufCodecs.DOUBLE, Entry::surfaceY,
                ByteBufCodecs.FLOAT, Entry::flowX,
                ByteBufCodecs.FLOAT, Entry::flowY,
                ByteBufCodecs.FLOAT, Entry::flowZ,
                Entry::new
        );
    }
}
