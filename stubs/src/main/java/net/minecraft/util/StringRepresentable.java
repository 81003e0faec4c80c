// Stand-in for the game's StringRepresentable (net.minecraft.util): a value with a name for block states
// and commands.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
