/*
 * Gives BlockLightEngineMixin the light engine's chunk source and its section storage. It reads
 * the level through the chunk source and asks the storage whether light is on in a section.
 */
package dev.bravelin.client.mixin;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightEngine.class)
public interface LightEngineAccessor {
    @Accessor("chunkSource")
    LightChunkGetter bravelin$chunkSource();

    @Accessor("storage")
    LayerLightSectionStorage<?> bravelin$storage();
}
