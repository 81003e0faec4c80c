// Stand-in for Fabric API's FabricClientCommandSource (net.fabricmc.fabric.api.client.command.v2), written from the mod's callers.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Who ran a client command: the local player, with feedback shown in chat. */
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);

    LocalPlayer getPlayer();

    Minecraft getClient();
}
