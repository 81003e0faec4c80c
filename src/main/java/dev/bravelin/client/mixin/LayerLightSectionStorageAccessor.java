/*
 * Lets BlockLightEngineMixin call the storage's lightOnInSection check with a section key from
 * SectionPos.blockToSection.
 */
package dev.bravelin.client.mixin;

import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LayerLightSectionStorage.class)
public interface LayerLightSectionStorageAccessor {
    @Invoker("lightOnInSection")
    boolean bravelin$lightOnInSection(long sectionNode);
}
