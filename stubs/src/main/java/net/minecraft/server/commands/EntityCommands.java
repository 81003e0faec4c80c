// Stand-in for the game's summon and kill commands (net.minecraft.server.commands), in their plainest form:
// `summon <type> <x> <y> <z> [nbt]` reading TNT's fuse and an item entity's Item, and `kill @e[type=...]`.
// Not a class of the game.
package net.minecraft.server.commands;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class EntityCommands {
    private static final Pattern FUSE = Pattern.compile("(?i)\\bfuse:(-?\\d+)");
    private static final Pattern ITEM_ID = Pattern.compile("Item:\\{[^}]*id:\"([^\"]+)\"");
    private static final Pattern ITEM_COUNT = Pattern.compile("Item:\\{[^}]*count:(\\d+)");
    private static final Pattern TYPE = Pattern.compile("type=([\\w:]+)");

    private EntityCommands() {
    }

    /** Mobs here have no mind of their own, so NoAI changes nothing and is not read. */
    public static Component summon(ServerPlayer player, String[] args) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(args[1]))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity: " + args[1]));
        Vec3 at = player.position();
        Entity entity = type.create(player.level());
        if (entity == null) {
            throw new IllegalArgumentException("Unable to summon entity");
        }
        entity.setPos(coordinate(args.length > 2 ? args[2] : "~", at.x), coordinate(args.length > 3 ? args[3] : "~", at.y),
                coordinate(args.length > 4 ? args[4] : "~", at.z));
        String nbt = String.join("", Arrays.copyOfRange(args, Math.min(5, args.length), args.length));
        Matcher fuse = FUSE.matcher(nbt);
        if (entity instanceof PrimedTnt tnt && fuse.find()) {
            tnt.setFuse(Integer.parseInt(fuse.group(1)));
        }
        if (entity instanceof ItemEntity item) {
            Matcher id = ITEM_ID.matcher(nbt);
            if (!id.find()) {
                throw new IllegalArgumentException("An item entity needs an Item");
            }
            Item kind = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id.group(1)))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item '" + id.group(1) + "'"));
            Matcher count = ITEM_COUNT.matcher(nbt);
            item.setItem(new ItemStack(kind, count.find() ? Integer.parseInt(count.group(1)) : 1));
        }
        player.level().addFreshEntity(entity);
        return Component.literal("Summoned new " + name(type) + " #" + entity.getId());
    }

    /** Removes every entity but players, or only those of the given type. */
    public static Component kill(ServerPlayer player, String[] args) {
        String selector = args.length > 1 ? args[1] : "@s";
        // A bare kill targets the caller (@s) in the game; here any selector but one starting with
        // @e throws.
        if (!selector.startsWith("@e")) {
            throw new IllegalArgumentException("Only kill @e[type=...] is supported");
        }
        Matcher type = TYPE.matcher(selector);
        EntityType<?> wanted = type.find() ? BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(type.group(1)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity: " + type.group(1))) : null;
        ServerLevel level = player.level();
        int killed = 0;
        for (Entity entity : level.getEntities()) {
            // Players are spared here and each match is discarded; the game's kill @e also takes
            // players and calls each entity's kill method rather than discarding it.
            if (!(entity instanceof Player) && (wanted == null || entity.getType() == wanted)) {
                entity.discard();
                killed++;
            }
        }
        if (killed == 0) {
            throw new IllegalArgumentException("No entity was found");
        }
        // The game names the entity when only one is killed; here the reply always gives the
        // count.
        return Component.literal("Killed " + killed + " entities");
    }

    private static String name(EntityType<?> type) {
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        return path.substring(0, 1).toUpperCase(Locale.ROOT) + path.substring(1);
    }

    private static double coordinate(String text, double relativeTo) {
        if (text.startsWith("~")) {
            return relativeTo + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0);
        }
        return Double.parseDouble(text);
    }
}
