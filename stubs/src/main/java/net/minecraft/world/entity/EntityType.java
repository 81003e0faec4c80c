// Stand-in for the game's EntityType (net.minecraft.world.entity): an entity kind's size and how to make one.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Holds only five of the game's entity kinds, with their sizes; the game's type also carries a mob
 * category, spawn rules and tracking settings, none of which exist here.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f, 1.62f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f, 0.2125f);
    public static final EntityType<Pig> PIG = register("pig", Pig::new, 0.9f, 0.9f, 0.765f);
    public static final EntityType<PrimedTnt> TNT = register("tnt", PrimedTnt::new, 0.98f, 0.98f, 0.15f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, 0.5f, 0.5f, 0.425f);

    private final @Nullable EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    private EntityType(@Nullable EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, @Nullable EntityFactory<T> factory,
            float width, float height, float eyeHeight) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, width, height, eyeHeight));
    }

    /** A new entity of this kind at the origin, or null for kinds that are not summoned (players). */
    public @Nullable T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** The id's path, as in log lines: "pig". */
    public String toShortString() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
