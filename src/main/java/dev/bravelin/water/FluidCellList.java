package dev.bravelin.water;

import io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.util.Arrays;

import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.network.codec.StreamCodec;

/**
 * A list of fluid cells as two parallel arrays, packed positions and packed values, with a stream
 * codec for sending them.
 *
 * <p>Each cell value packs the amount plus the velocity vector, each velocity component stored in
 * steps of {@link #VELOCITY_STEP} and offset by half the field's range:
 *
 * <pre>
 *   bits  0-15  amount (0..65535)
 *   bits 16-25  velocity x
 *   bits 26-35  velocity y
 *   bits 36-45  velocity z
 * </pre>
 */
public record FluidCellList(long[] positions, long[] values) {

	public static final FluidCellList EMPTY = new FluidCellList(new long[0], new long[0]);

	private static final int MAX_AMOUNT = 0xFFFF;

	// velocity is quantized to 0.05 per component
	private static final int VELOCITY_BITS = 10;

	private static final int VELOCITY_MASK = (1 << VELOCITY_BITS) - 1;

	private static final float VELOCITY_STEP = 0.05f;

	// a downward velocity past this counts as falling
	private static final float FALLING_SPEED = 1.5f;

	// positions go as full longs, values as VarLongs
	public static final StreamCodec<ByteBuf, FluidCellList> STREAM_CODEC = StreamCodec.of(
			(buf, list) -> {
				VarInt.write(buf, list.positions.length);
				for (int i = 0; i < list.positions.length; i++) {
					buf.writeLong(list.positions[i]);
					VarLong.write(buf, list.values[i]);
				}
			},
			buf -> {
				int size = VarInt.read(buf);
				// a cell needs at least nine bytes on the wire: a bigger count fails here, not in the arrays
				if (size < 0 || size > buf.readableBytes() / 9) {
					throw new IllegalArgumentException("Bad fluid cell count " + size);
				}
				long[] positions = new long[size];
				long[] values = new long[size];
				for (int i = 0; i < size; i++) {
					positions[i] = buf.readLong();
					values[i] = VarLong.read(buf);
				}
				return new FluidCellList(positions, values);
			});

	public static FluidCellList of(Long2LongMap cells) {
		long[] positions = new long[cells.size()];
		long[] values = new long[cells.size()];
		int i = 0;
		for (Long2LongMap.Entry entry : cells.long2LongEntrySet()) {
			positions[i] = entry.getLongKey();
			values[i] = entry.getLongValue();
			i++;
		}
		return new FluidCellList(positions, values);
	}

	public int size() {
		return positions.length;
	}

	/** Splits into parts of at most {@code maxPerPart} cells, always at least one part. */
	public FluidCellList[] split(int maxPerPart) {
		int parts = Math.max(1, (size() + maxPerPart - 1) / maxPerPart);
		FluidCellList[] out = new FluidCellList[parts];
		for (int p = 0; p < parts; p++) {
			int from = p * maxPerPart;
			int to = Math.min(size(), from + maxPerPart);
			out[p] = new FluidCellList(
					Arrays.copyOfRange(positions, from, to),
					Arrays.copyOfRange(values, from, to));
		}
		return out;
	}

	/** Packs amount and velocity, clamping both to their fields. */
	public static long pack(int amount, float vx, float vy, float vz) {
		return Math.clamp(amount, 0, MAX_AMOUNT)
				| (long) packVelocity(vx) << 16
				| (long) packVelocity(vy) << 26
				| (long) packVelocity(vz) << 36;
	}

	public static int amount(long value) {
		return (int) (value & MAX_AMOUNT);
	}

	/** The cell's velocity along {@code axis} (0=x, 1=y, 2=z). */
	public static float velocity(long value, int axis) {
		int bits = (int) (value >>> 16 + axis * VELOCITY_BITS) & VELOCITY_MASK;
		return (bits - (VELOCITY_MASK + 1) / 2) * VELOCITY_STEP;
	}

	/** True when the cell moves down faster than {@link #FALLING_SPEED}. */
	public static boolean falling(long value) {
		return velocity(value, 1) < -FALLING_SPEED;
	}

	/**
	 * Merges two cells' values into one: the amounts add, every velocity component blends
	 * amount-weighted.
	 */
	public static long merge(long a, long b) {
		int amountA = amount(a);
		int amountB = amount(b);
		int total = amountA + amountB;
		if (total == 0) {
			return 0;
		}
		float[] v = new float[3];
		for (int axis = 0; axis < 3; axis++) {
			v[axis] = (velocity(a, axis) * amountA + velocity(b, axis) * amountB) / total;
		}
		return pack(total, v[0], v[1], v[2]);
	}

	private static int packVelocity(float v) {
		int half = (VELOCITY_MASK + 1) / 2;
		return Math.clamp(Math.round(v / VELOCITY_STEP), -half, half - 1) + half;
	}
}
