// Stand-in for the game's SavedDataType (net.minecraft.world.level.saveddata), written from the mod's callers:
// the file name, how to start empty, and the codec that writes and reads it.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, DataFixTypes dataFixType) {
}
