// Stand-in for the game's VarInt (net.minecraft.network), written from the mod's callers.
// Seven bits per byte, low bits first; the top bit says another byte follows.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    private VarInt() {
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        VarLong.write(buf, value & 0xFFFFFFFFL);
        return buf;
    }

    public static int read(ByteBuf buf) {
        long value = VarLong.read(buf, 5);
        if (value >>> 32 != 0) {
            throw new IllegalArgumentException("VarInt too big");
        }
        return (int) value;
    }
}
