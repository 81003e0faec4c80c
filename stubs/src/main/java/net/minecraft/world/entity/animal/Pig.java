// Stand-in for the game's Pig (net.minecraft.world.entity.animal).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Has no saddle, breeding or goals here.
 */
public class Pig extends Mob {
    public Pig(EntityType<Pig> type, Level level) {
        super(type, level);
    }

    @Override
    public float getMaxHealth() {
        return 10;
    }
}
