// Stand-in for the game's server commands (net.minecraft.server.commands): the vanilla commands the mod's
// own code sends, each in its plainest form, run for a player who has permission. Not a class of the game.
package net.minecraft.server.commands;

import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Runs one chat command line for a player and answers in the player's chat:
 * {@code fill}, {@code tp}, {@code give}, {@code clear}, {@code time set}, {@code gamerule}, {@code weather}.
 */
public final class ServerCommands {
    /** Vanilla's limit on the blocks one fill may change. */
    private static final int FILL_LIMIT = 32768;

    private ServerCommands() {
    }

    public static void perform(ServerPlayer player, String line) {
        String[] args = line.strip().split("\\s+");
        try {
            Component answer = switch (args[0]) {
                case "fill" -> fill(player, args);
                case "tp", "teleport" -> teleport(player, args);
                case "give" -> give(player, args);
                case "clear" -> clear(player, args);
                case "time" -> time(player, args);
                case "gamerule" -> gamerule(player.level().getServer(), args);
                case "weather" -> weather(player.level().getServer(), args);
                case "summon" -> EntityCommands.summon(player, args);
                case "kill" -> EntityCommands.kill(player, args);
                default -> throw new IllegalArgumentException("Unknown or incomplete command: " + line);
            };
            player.sendSystemMessage(answer);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            String why = e instanceof IndexOutOfBoundsException ? "Incomplete command: " + line : e.getMessage();
            player.sendSystemMessage(Component.literal("[error] " + why));
        }
    }

    private static Component fill(ServerPlayer player, String[] args) {
        Vec3 at = player.position();
        BlockPos a = BlockPos.containing(coordinate(args[1], at.x), coordinate(args[2], at.y), coordinate(args[3], at.z));
        BlockPos b = BlockPos.containing(coordinate(args[4], at.x), coordinate(args[5], at.y), coordinate(args[6], at.z));
        BlockState state = blockState(args[7]);
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > FILL_LIMIT) {
            throw new IllegalArgumentException("Too many blocks in the specified area (maximum " + FILL_LIMIT + ", specified " + volume + ")");
        }
        ServerLevel level = player.level();
        int changed = 0;
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
                        throw new IllegalArgumentException("That position is not loaded");
                    }
                    if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
                        changed++;
                    }
                }
            }
        }
        if (changed == 0) {
            throw new IllegalArgumentException("No blocks were filled");
        }
        return Component.literal("Successfully filled " + changed + " block(s)");
    }

    private static Component teleport(ServerPlayer player, String[] args) {
        int i = isTarget(args[1]) ? 2 : 1;
        Vec3 at = player.position();
        // Coordinates are used exactly as written. Vanilla adds 0.5 to a whole absolute x or z in
        // tp, so "tp 10 64 10" lands at 10.5, 64, 10.5 there but at 10, 64, 10 here.
        double x = coordinate(args[i], at.x);
        double y = coordinate(args[i + 1], at.y);
        double z = coordinate(args[i + 2], at.z);
        float yRot = args.length > i + 3 ? (float) coordinate(args[i + 3], player.getYRot()) : player.getYRot();
        float xRot = args.length > i + 4 ? (float) coordinate(args[i + 4], player.getXRot()) : player.getXRot();
        player.teleportTo(x, y, z, yRot, xRot);
        return Component.literal(String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", player.getPlainName(), x, y, z));
    }

    private static Component give(ServerPlayer player, String[] args) {
        // The selector is only checked for its form. The item always goes to the player running
        // the command, unlike vanilla, which gives it to every entity the selector matches.
        target(args[1]);
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(args[2]))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item '" + args[2] + "'"));
        int count = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        ItemStack stack = new ItemStack(item, count);
        Component name = stack.getHoverName();
        player.getInventory().add(stack);
        player.inventoryChanged();
        return Component.literal("Gave " + count + " [" + name.getString() + "] to " + player.getPlainName());
    }

    private static Component clear(ServerPlayer player, String[] args) {
        if (args.length > 1) {
            target(args[1]);
        }
        var inventory = player.getInventory();
        int removed = inventory.offhand.getCount() + inventory.items.stream().mapToInt(ItemStack::getCount).sum();
        // Vanilla clear fails with "No items were found" when nothing is removed. This stub
        // instead answers "Removed 0 item(s)", and it takes no item filter or count.
        inventory.clearContent();
        player.inventoryChanged();
        return Component.literal("Removed " + removed + " item(s) from player " + player.getPlainName());
    }

    private static Component time(ServerPlayer player, String[] args) {
        if (!args[1].equals("set")) {
            throw new IllegalArgumentException("Unknown or incomplete command: time " + args[1]);
        }
        long time = switch (args[2]) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            // Only plain numbers of ticks are parsed here. Vanilla also accepts the suffixes d, s
            // and t, as in "time set 1d".
            default -> Long.parseLong(args[2]);
        };
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        return Component.literal("Set the time to " + time);
    }

    private static Component gamerule(MinecraftServer server, String[] args) {
        GameRules rules = server.getGameRules();
        if (rules.get(args[1]) == null) {
            throw new IllegalArgumentException("Unknown game rule '" + args[1] + "'");
        }
        if (args.length == 2) {
            return Component.literal("Gamerule " + args[1] + " is currently set to: " + rules.get(args[1]));
        }
        rules.set(args[1], args[2]);
        return Component.literal("Gamerule " + args[1] + " is now set to: " + args[2]);
    }

    private static Component weather(MinecraftServer server, String[] args) {
        if (!args[1].equals("clear") && !args[1].equals("rain") && !args[1].equals("thunder")) {
            throw new IllegalArgumentException("Unknown weather '" + args[1] + "'");
        }
        server.weather = args[1];
        // Extra arguments such as a duration are ignored. Vanilla reports thunder as "Set the
        // weather to rain & thunder", while this stub says "Set the weather to thunder".
        return Component.literal(args[1].equals("clear") ? "Set the weather to clear" : "Set the weather to " + args[1]);
    }

    /** A block state written as id[property=value,...], e.g. minecraft:stone or bravelin:realistic_drain[up=true]. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState blockState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block type '" + id + "'"));
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            if (!text.endsWith("]")) {
                throw new IllegalArgumentException("Expected ']' in " + text);
            }
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                if (pair.isBlank()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                Property property = block.getStateDefinition().getProperty(kv[0].strip());
                if (property == null || kv.length < 2) {
                    throw new IllegalArgumentException("Block " + id + " does not have property '" + kv[0] + "'");
                }
                java.util.Optional<Comparable> value = property.getValue(kv[1].strip());
                if (value.isEmpty()) {
                    throw new IllegalArgumentException("Block " + id + " does not accept '" + kv[1] + "' for " + kv[0]);
                }
                state = state.setValue(property, value.get());
            }
        }
        return state;
    }

    /** An absolute coordinate, or ~ / ~offset relative to the given one. */
    private static double coordinate(String text, double relativeTo) {
        if (text.startsWith("~")) {
            return relativeTo + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0);
        }
        return Double.parseDouble(text);
    }

    private static boolean isTarget(String text) {
        return text.startsWith("@") || Character.isLetter(text.charAt(0));
    }

    /** The only player is the one who runs the command; every selector names them. */
    private static void target(String text) {
        if (!isTarget(text)) {
            throw new IllegalArgumentException("Expected a player, got '" + text + "'");
        }
    }
}
