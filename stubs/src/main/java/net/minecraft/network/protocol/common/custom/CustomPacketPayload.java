// Stand-in for the game's CustomPacketPayload (net.minecraft.network.protocol.common.custom), written from
// the mod's callers.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
