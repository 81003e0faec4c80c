/*
 * Checks that each of the mod's payload types survives a trip through the payload type registry,
 * and that inconsistent bytes are refused. The payloads stream supplies one instance per type.
 * payloadComesBackEqual encodes and decodes each one with the serverbound or clientbound registry,
 * chosen by where its type is registered, and compares structural views built by fields. fields
 * walks record components through reflection and turns FluidCellList arrays into strings so that
 * their contents are compared. The malformed test covers three cases: a cell list shorter than its
 * count, the same list spliced into a stash handed to a joined player's connection, and lists past
 * their entry caps at encode time.
 */
package dev.bravelin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravelin.TestServer;
import dev.bravelin.water.FluidCellList;
import dev.bravelin.water.RealisticFluid;
import dev.bravelin.water.RealisticFluidStorage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The mod's payloads on the wire: each comes back as it was sent, and malformed bytes are refused. */
class PayloadCodecTest {
    /**
     * 2047 is the highest Y that BlockPos.asLong's 12-bit field holds, and X and Z near
     * ±30,000,000 fit inside its 26-bit fields, so the second position tests the edges of the
     * packing.
     */
    private static final FluidCellList CELLS = new FluidCellList(
            new long[] {BlockPos.asLong(1, -60, 2), BlockPos.asLong(-30_000_000, 2047, 29_999_999)},
            new long[] {FluidCellList.pack(448, 0.5f, -6f, 0.05f), FluidCellList.pack(1, 0, 0, 0)});

    /**
     * Each instance uses negative coordinates, a large entity id, an empty cell list or a shared
     * singleton, so every codec sees more than trivial values.
     */
    static Stream<CustomPacketPayload> payloads() {
        return Stream.of(
                new FillBucketPayload(InteractionHand.OFF_HAND, RealisticFluid.LAVA),
                InRealisticWaterPayload.INSTANCE,
                new EntityFluidPayload(RealisticFluid.WATER, List.of(
                        new EntityFluidPayload.Entry(7, -59.25, 0.5f, 0f, -1.25f),
                        new EntityFluidPayload.Entry(123456, -1.0e6, 0f, 0f, 0f))),
                new LavaHeatPayload(List.of(new BlockPos(3, -61, -4), new BlockPos(-100, 300, 100))),
                new FluidStashPayload(RealisticFluid.WATER, CELLS),
                new FluidSnapshotPayload(RealisticFluid.LAVA, 42, 3, 4, CELLS),
                new FluidWakePayload(RealisticFluid.WATER, new BlockPos(-96, -64, -96), new BlockPos(96, 100, 96)),
                FluidClearPayload.EVERYWHERE,
                new StoredFluidPayload(RealisticFluid.LAVA, true, CELLS),
                new FluidWokenPayload(RealisticFluid.WATER, FluidCellList.EMPTY));
    }

    @ParameterizedTest
    @MethodSource("payloads")
    void payloadComesBackEqual(CustomPacketPayload payload) {
        TestServer.startMod();
        // Direction is chosen by lookup: any type not registered serverbound is encoded and
        // decoded with the clientbound registry.
        boolean serverbound = PayloadTypeRegistry.serverboundPlay().has(payload.type());
        PayloadTypeRegistry<RegistryFriendlyByteBuf> wire = serverbound
                ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.clientboundPlay();
        // Encoding and decoding go through the same registry, so a codec whose read and write
        // disagree shows up as a field mismatch below.
        CustomPacketPayload back = wire.decode(wire.encode(payload));
        assertEquals(fields(payload), fields(back));
    }

    @Test
    void malformedPayloadsAreRefused(@TempDir Path world) {
        // a count of 1000 cells followed by the bytes of only two
        ByteBuf lying = Unpooled.buffer();
        VarInt.write(lying, 1000);
        lying.writeBytes(new byte[18]);
        // The count promises 1000 cells but only 18 bytes follow, so the codec must throw
        // IllegalArgumentException itself rather than run off the end of the buffer.
        assertThrows(IllegalArgumentException.class, () -> FluidCellList.STREAM_CODEC.decode(lying));

        // the same cell list inside a stash sent to the server: refused on arrival, nothing is stored
        ServerPlayer player = TestServer.join(world);
        RegistryFriendlyByteBuf stash = new RegistryFriendlyByteBuf(Unpooled.buffer());
        stash.writeBytes(PayloadTypeRegistry.serverboundPlay().encode(new FluidStashPayload(RealisticFluid.WATER, FluidCellList.EMPTY)));
        // The test relies on the empty cell list being encoded last, as a single VarInt 0 byte;
        // dropping that byte and appending the false count splices the bad list into an otherwise
        // valid stash.
        stash.writerIndex(stash.writerIndex() - 1);
        VarInt.write(stash, 1000);
        stash.writeBytes(new byte[18]);
        assertThrows(IllegalArgumentException.class, () -> player.connection.handleCustomPayload(stash));
        // A tick runs before the store is checked, so cells applied on a later server tick would
        // also be caught, not only cells stored at once.
        player.getServer().tickServer();
        assertTrue(RealisticFluidStorage.store(player.level()).keptCells(RealisticFluid.WATER).isEmpty());

        // lists past their caps fail to encode
        EntityFluidPayload.Entry entry = new EntityFluidPayload.Entry(1, 0, 0, 0, 0);
        // MAX_ENTRIES + 1 copies of one entry is the smallest list that must throw; the cap is
        // enforced when encoding, before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> encode(EntityFluidPayload.CODEC,
                new EntityFluidPayload(RealisticFluid.WATER, Collections.nCopies(EntityFluidPayload.MAX_ENTRIES + 1, entry))));
        assertThrows(IllegalArgumentException.class, () -> encode(LavaHeatPayload.CODEC,
                new LavaHeatPayload(Collections.nCopies(LavaHeatPayload.MAX_BLOCKS + 1, BlockPos.ZERO))));
    }

    /**
     * Each call writes into a fresh buffer that is then dropped; only whether encode throws
     * matters.
     */
    private static <T> void encode(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        codec.encode(new RegistryFriendlyByteBuf(Unpooled.buffer()), value);
    }

    /** A record's fields as comparable values; cell arrays compare by content. */
    private static Object fields(Object value) {
        // This is checked before the Record branch, so a cell list is compared through
        // Arrays.toString of its two long arrays, which compares their contents instead of
        // comparing array references.
        if (value instanceof FluidCellList cells) {
            return List.of(Arrays.toString(cells.positions()), Arrays.toString(cells.values()));
        }
        if (value instanceof Record record) {
            // For example, a FluidSnapshotPayload becomes a list of its component values in
            // declaration order, with its cell list replaced by the two strings, so it only
            // matches a payload whose every component matches.
            return Arrays.stream(record.getClass().getRecordComponents()).map(c -> fields(read(c, record))).toList();
        }
        // Lists and enums are returned unchanged and compared with their own equals, so the
        // EntityFluidPayload entries inside a list rely on the equals of those records.
        return value;
    }

    private static Object read(RecordComponent component, Record record) {
        try {
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so that read can be called from the
            // stream lambda in fields.
            throw new IllegalStateException(e);
        }
    }
}
