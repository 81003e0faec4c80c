// Stand-in for the game's VarLong (net.minecraft.network), written from the mod's callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    private VarLong() {
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }

    public static long read(ByteBuf buf) {
        return read(buf, 10);
    }

    static long read(ByteBuf buf, int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // A too-long value throws IllegalArgumentException here; the game's VarLong throws a plain
        // RuntimeException instead.
        throw new IllegalArgumentException("VarLong longer than " + maxBytes + " bytes");
    }
}
