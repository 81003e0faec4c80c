// Stand-in for the game's ExperienceOrb (net.minecraft.world.entity).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value = 1;

    public ExperienceOrb(EntityType<ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected double getGravity() {
        return 0.03;
    }

    /** Lava burns the orb away. */
    @Override
    public boolean hurt(float amount) {
        // Any hit removes the orb, though the game's orb has health and survives small hits.
        discard();
        return true;
    }
}
