// Stand-in for the game's RegistryFriendlyByteBuf (net.minecraft.network), written from the mod's callers.
// A view of a netty buffer with its own read and write positions; writes grow the buffer beneath.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class RegistryFriendlyByteBuf extends DuplicatedByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
