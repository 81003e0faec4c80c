/*
 * Runs a full server scenario for water that a client stashes: three full cells are sent in a
 * FluidStashPayload and the server ticks 600 times. The kept cells must then all rest on the
 * floor, cover more than nine positions and hold exactly the amount that went in. Every packet
 * sent to the player is captured, and the last water StoredFluidPayload must be a replacement that
 * matches the store. The world is then saved, a second server is built on the same folder, and the
 * cells it loads must be identical.
 */
package dev.bravelin.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravelin.TestServer;
import dev.bravelin.network.FluidStashPayload;
import dev.bravelin.network.StoredFluidPayload;

import io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server keeping fluid: stashed cells fall, spread, reach the player and are saved with the world. */
class StoredFluidTest {
    @Test
    void stashedWaterFallsSpreadsSyncsAndIsSaved(@TempDir Path world) {
        ServerPlayer player = TestServer.join(world);
        MinecraftServer server = player.getServer();
        ServerLevel level = player.level();
        List<ByteBuf> toClient = new ArrayList<>();
        // Capture must start before the stash is handled, so that no sync sent during the ticks is
        // missed; the raw buffers are decoded only after the run.
        player.connection.toClient = toClient::add;

        // a column of three full water cells hanging 6 to 8 blocks over the floor, stashed as a client would
        int floor = level.getFlatSurfaceY();
        Long2LongOpenHashMap column = new Long2LongOpenHashMap();
        for (int dy = 6; dy <= 8; dy++) {
            column.put(BlockPos.asLong(4, floor + dy, 4), FluidCellList.pack(RealisticFluid.WATER.fullBlock(), 0, -2, 0));
        }
        FluidStashPayload stash = new FluidStashPayload(RealisticFluid.WATER, FluidCellList.of(column));
        player.connection.handleCustomPayload(PayloadTypeRegistry.serverboundPlay().encode(stash));
        // 600 ticks is 30 seconds at the game's 20 ticks per second, the time allowed for a fall
        // of 6 to 8 blocks and for the spread to settle.
        for (int tick = 0; tick < 600; tick++) {
            server.tickServer();
        }

        Long2LongMap cells = RealisticFluidStorage.store(level).keptCells(RealisticFluid.WATER);
        long total = 0;
        for (Long2LongMap.Entry cell : cells.long2LongEntrySet()) {
            assertEquals(floor, BlockPos.getY(cell.getLongKey()), "every cell rests on the floor");
            total += FluidCellList.amount(cell.getLongValue());
        }
        // Three cells landing without spreading would give at most three positions; more than nine
        // means the water reached at least ten floor positions.
        assertTrue(cells.size() > 9, "spread beyond the column: " + cells.size() + " cells");
        // Amounts are unpacked and summed over every kept cell: however the water splits, for
        // example into ten cells, the total must still be 3 × fullBlock().
        assertEquals(3L * RealisticFluid.WATER.fullBlock(), total, "no water lost or made");

        // the last stored-fluid payload the player got holds exactly the stored cells
        StoredFluidPayload last = null;
        for (ByteBuf bytes : toClient) {
            // Later matches overwrite earlier ones, so last ends as the most recent water payload
            // in send order; lava payloads are skipped.
            if (PayloadTypeRegistry.clientboundPlay().decode(bytes) instanceof StoredFluidPayload p && p.fluid() == RealisticFluid.WATER) {
                last = p;
            }
        }
        assertTrue(last != null && last.replace());
        // Both sides are turned into maps, so the check ignores the order in which cells are
        // listed.
        assertEquals(asMap(cells), asMap(last.cells()));

        server.saveAll();
        // The second server reads the folder that saveAll wrote, so the cells it loads come from
        // disk rather than from the first server's memory.
        MinecraftServer reopened = new MinecraftServer(world);
        Long2LongMap loaded = RealisticFluidStorage.store(reopened.overworld()).keptCells(RealisticFluid.WATER);
        assertFalse(loaded.isEmpty());
        assertEquals(asMap(cells), asMap(FluidCellList.of(loaded)));
    }

    private static Long2LongOpenHashMap asMap(Long2LongMap cells) {
        return new Long2LongOpenHashMap(cells);
    }

    private static Long2LongOpenHashMap asMap(FluidCellList list) {
        Long2LongOpenHashMap map = new Long2LongOpenHashMap();
        // positions and values are parallel arrays, with index i of one pairing with index i of
        // the other; a repeated position keeps the last value.
        for (int i = 0; i < list.size(); i++) {
            map.put(list.positions()[i], list.values()[i]);
        }
        return map;
    }
}
