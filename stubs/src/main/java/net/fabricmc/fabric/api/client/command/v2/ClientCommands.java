// Stand-in for Fabric API's ClientCommands (net.fabricmc.fabric.api.client.command.v2), written from the mod's callers.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Builders for client commands, and the stand-in's client-side dispatch: a chat command whose
 * first word is a client command runs here instead of going to the server.
 */
public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommands() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Runs a chat command (with or without its slash) when a client command owns its first word.
     * Returns false when the command is not a client one, so the caller sends it to the server.
     * Syntax errors are shown to the player as errors.
     */
    public static boolean run(Minecraft client, String command) {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
        }
        String line = command.startsWith("/") ? command.substring(1) : command;
        if (!dispatcher.knows(line)) {
            return false;
        }
        Source source = new Source(client);
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }

    private record Source(Minecraft client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            client.gui.chat(message);
        }

        @Override
        public void sendError(Component message) {
            client.gui.chat(Component.literal("[error] " + message.getString()));
        }

        @Override
        public LocalPlayer getPlayer() {
            return client.player;
        }

        @Override
        public Minecraft getClient() {
            return client;
        }
    }
}
