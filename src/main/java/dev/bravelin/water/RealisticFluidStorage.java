package dev.bravelin.water;

import dev.bravelin.network.FluidClearPayload;
import dev.bravelin.network.FluidSnapshotPayload;
import dev.bravelin.network.FluidStashPayload;
import dev.bravelin.network.FluidWakePayload;
import dev.bravelin.network.FluidWokenPayload;
import dev.bravelin.network.StoredFluidPayload;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of realistic fluids: one cell store per dimension, the cells each
 * player holds, and syncing stored fluid to nearby players.
 */
public final class RealisticFluidStorage {
    /** Half the side of the cube of stored cells synced around each player. */
    private static final int SYNC_RADIUS = 160;

    /** A player sync is redone after moving this many blocks. */
    private static final int RESYNC_DISTANCE = 32;

    /** Synced players are checked this often (ticks). */
    private static final int SYNC_INTERVAL_TICKS = 10;

    /** The centre of a wake box may be no further than this from the requesting player. */
    private static final int MAX_WAKE_DISTANCE = 256;

    /** Largest side a wake box may have. */
    private static final int MAX_WAKE_SPAN = 192;

    /** Radius around a player in which stored lava may start fires. */
    private static final int FIRE_RADIUS = 128;

    /** Lava cells fire-tested per player per sync pass. */
    private static final int FIRE_SAMPLES = 64;

    private record Synced(ServerLevel level, BlockPos center, int version) {
    }

    private RealisticFluidStorage() {
    }

    public static RealisticFluidStore store(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(RealisticFluidStore.TYPE);
    }

    /** Reassembly buffers, per player, per fluid. Cleared on disconnect. */
    private static final Map<UUID, Assembly[]> assemblies = new HashMap<>();

    private static final class Assembly {
        int id = -1;
        int received;
        final Long2LongOpenHashMap cells = new Long2LongOpenHashMap();
    }

    public static void onStash(ServerPlayer player, FluidStashPayload payload) {
        store(player.level()).add(payload.fluid(), payload.cells());
    }

    public static void onSnapshot(ServerPlayer player, FluidSnapshotPayload payload) {
        if (payload.parts() < 1 || payload.parts() > FluidSnapshotPayload.MAX_PARTS
                || payload.part() < 0 || payload.part() >= payload.parts()) {
            return;
        }

        Assembly[] buffers = assemblies.computeIfAbsent(
                player.getUUID(), uuid -> new Assembly[RealisticFluid.values().length]);
        Assembly buffer = buffers[payload.fluid().ordinal()];

        if (buffer == null) {
            buffer = new Assembly();
            buffers[payload.fluid().ordinal()] = buffer;
        }

        if (buffer.id != payload.id()) {
            buffer.id = payload.id();
            buffer.received = 0;
            buffer.cells.clear();
        }

        FluidCellList cells = payload.cells();

        for (int i = 0; i < cells.size(); i++) {
            BlockPos pos = BlockPos.of(cells.positions()[i]);

            // Held cells go back into the world, so only cells within a wake's reach of the player are taken.
            if (withinReach(player, pos, pos)) {
                buffer.cells.put(cells.positions()[i], cells.values()[i]);
            }
        }

        if (++buffer.received == payload.parts()) {
            store(player.level()).setHeld(
                    player.getUUID(), payload.fluid(), new Long2LongOpenHashMap(buffer.cells));
            buffer.id = -1;
            buffer.cells.clear();
        }
    }

    public static void onWake(ServerPlayer player, FluidWakePayload payload) {
        BlockPos min = payload.min();
        BlockPos max = payload.max();

        boolean honest = withinReach(player, min, max);

        if (!honest) {
            // A rejected request is still answered, with no cells.
            ServerPlayNetworking.send(player, new FluidWokenPayload(payload.fluid(), FluidCellList.EMPTY));
            return;
        }

        RealisticFluidStore store = store(player.level());
        FluidCellList taken = store.take(payload.fluid(), min, max);
        store.addHeld(player.getUUID(), payload.fluid(), taken);

        // Sent in parts of at most 16384 cells.
        for (FluidCellList part : taken.split(16384)) {
            ServerPlayNetworking.send(player, new FluidWokenPayload(payload.fluid(), part));
        }
    }

    public static void onClear(ServerPlayer player, FluidClearPayload payload) {
        if (!payload.equals(FluidClearPayload.EVERYWHERE) && !withinReach(player, payload.min(), payload.max())) {
            return;
        }

        store(player.level()).clear(player.getUUID(), payload.min(), payload.max());
    }

    /** True if the box is no larger than a wake box and centred near the player. */
    private static boolean withinReach(ServerPlayer player, BlockPos min, BlockPos max) {
        BlockPos center = new BlockPos(
                (min.getX() + max.getX()) / 2,
                (min.getY() + max.getY()) / 2,
                (min.getZ() + max.getZ()) / 2);

        return max.getX() - min.getX() <= MAX_WAKE_SPAN
                && max.getY() - min.getY() <= MAX_WAKE_SPAN
                && max.getZ() - min.getZ() <= MAX_WAKE_SPAN
                && !(center.distToCenterSqr(player.position()) > MAX_WAKE_DISTANCE * (double) MAX_WAKE_DISTANCE);
    }

    public static void onJoin(ServerPlayer player) {
        store(player.level()).releaseHeld(player.getUUID());
        synced.remove(player.getUUID());
    }

    public static void onLeave(ServerPlayer player) {
        store(player.level()).releaseHeld(player.getUUID());
        synced.remove(player.getUUID());
        assemblies.remove(player.getUUID());
    }

    private static final Map<UUID, Synced> synced = new HashMap<>();

    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            StoredFluidFlow.tick(level, store(level), server.getTickCount());
        }

        if (server.getTickCount() % SYNC_INTERVAL_TICKS != 0) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel level = player.level();
            RealisticFluidStore store = store(level);
            BlockPos at = player.blockPosition();
            Synced last = synced.get(player.getUUID());
            boolean needsSync = last == null
                    || last.level != level
                    || last.version != store.version()
                    || !last.center.closerThan(at, RESYNC_DISTANCE);

            if (needsSync) {
                sync(player, store, at);
                synced.put(player.getUUID(), new Synced(level, at, store.version()));
            }

            igniteAround(level, store, at);
        }
    }

    private static void sync(ServerPlayer player, RealisticFluidStore store, BlockPos at) {
        if (!ServerPlayNetworking.canSend(player, StoredFluidPayload.TYPE)) {
            return; // the client cannot receive stored fluid
        }

        for (RealisticFluid fluid : RealisticFluid.values()) {
            FluidCellList[] parts = store.near(fluid, at, SYNC_RADIUS).split(StoredFluidPayload.MAX_CELLS);

            for (int p = 0; p < parts.length; p++) {
                ServerPlayNetworking.send(player,
                        new StoredFluidPayload(fluid, p == 0, parts[p]));
            }
        }
    }

    /** Rolls each player's surrounding lava surface for new fire. */
    private static void igniteAround(ServerLevel level, RealisticFluidStore store, BlockPos at) {
        var random = level.getRandom();

        for (BlockPos pos : store.sample(RealisticFluid.LAVA, at, FIRE_RADIUS, FIRE_SAMPLES, random)) {
            RealisticLavaFire.tryIgnite(level, pos, random);
        }
    }
}
