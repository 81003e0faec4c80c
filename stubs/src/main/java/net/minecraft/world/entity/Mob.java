// Stand-in for the game's Mob (net.minecraft.world.entity): a living entity with no mind of its own here.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
    }
}
