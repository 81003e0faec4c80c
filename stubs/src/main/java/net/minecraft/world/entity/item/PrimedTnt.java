// Stand-in for the game's PrimedTnt (net.minecraft.world.entity.item): falls, counts its fuse down and
// explodes when it runs out.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Has no owner, so the game's crediting of the explosion to whoever lit it is absent.
 */
public class PrimedTnt extends Entity {
    private static final float POWER = 4;
    private int fuse = 80;

    public PrimedTnt(EntityType<PrimedTnt> type, Level level) {
        super(type, level);
    }

    public int getFuse() {
        return fuse;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }

    @Override
    public void tick() {
        super.tick();
        if (--fuse <= 0) {
            discard();
            if (!level().isClientSide()) {
                explode();
            }
        }
    }

    protected void explode() {
        level().explode(this, getX(), getY() + getBbHeight() / 16.0, getZ(), POWER, true);
    }
}
