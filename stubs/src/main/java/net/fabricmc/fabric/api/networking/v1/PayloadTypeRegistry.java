// Stand-in for Fabric API's PayloadTypeRegistry (net.fabricmc.fabric.api.networking.v1), written from the
// mod's callers. On the wire a payload is its type id (a UTF-8 string) followed by its codec's bytes.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Unlike Fabric API, where this registry only records payload codecs and the game's connection
 * does the byte work, this stub encodes and decodes payloads itself.
 */
public final class PayloadTypeRegistry<B extends ByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalStateException("Payload type registered twice: " + type.id());
        }
    }

    public boolean has(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type.id());
    }

    /** The payload's bytes, as they cross between client and server. */
    @SuppressWarnings("unchecked")
    public ByteBuf encode(CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type().id());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered payload type " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ByteBufCodecs.STRING_UTF8.encode(buf, payload.type().id().toString());
        codec.encode(buf, payload);
        return buf;
    }

    /** Reads back what {@link #encode} wrote; unknown types and leftover bytes are refused. */
    public CustomPacketPayload decode(ByteBuf bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        Identifier id = Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buf));
        var codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Unknown payload type " + id);
        }
        @SuppressWarnings("unchecked")
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>) codec).decode(buf);
        if (buf.isReadable()) {
            throw new IllegalArgumentException(buf.readableBytes() + " bytes left after payload " + id);
        }
        return payload;
    }
}
