// Stand-in for the game's SoundEvent (net.minecraft.sounds): a sound by name.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
