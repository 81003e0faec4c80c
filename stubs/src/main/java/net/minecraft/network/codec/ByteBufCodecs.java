// Stand-in for the game's ByteBufCodecs (net.minecraft.network.codec), written from the mod's callers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    /**
     * Strings have no length cap here beyond the readable bytes; the game's STRING_UTF8 limits
     * them to 32767 characters and throws DecoderException past that.
     */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }, buf -> {
        int length = VarInt.read(buf);
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Bad string length " + length);
        }
        return buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
    });

    private ByteBufCodecs() {
    }

    /** A count then the elements; more than {@code maxSize} fails both ways. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            checkSize(list.size(), maxSize);
            VarInt.write(buf, list.size());
            for (V value : list) {
                element.encode(buf, value);
            }
        }, buf -> {
            int size = checkSize(VarInt.read(buf), maxSize);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(element.decode(buf));
            }
            return list;
        });
    }

    private static int checkSize(int size, int maxSize) {
        // Out-of-range sizes throw IllegalArgumentException here, where the game throws netty's
        // DecoderException on reading and EncoderException on writing.
        if (size < 0 || size > maxSize) {
            throw new IllegalArgumentException("List size " + size + " outside 0.." + maxSize);
        }
        return size;
    }
}
