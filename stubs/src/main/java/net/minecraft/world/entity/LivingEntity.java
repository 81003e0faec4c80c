// Stand-in for the game's LivingEntity (net.minecraft.world.entity): an entity with health, which dies at 0.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getMaxHealth() {
        return 20;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0, getMaxHealth());
    }

    @Override
    protected double getGravity() {
        return 0.08;
    }

    /** After a hit, further hits are ignored for this many ticks. */
    private static final int INVULNERABLE_TICKS = 10;
    private int invulnerableTime;

    @Override
    public void tick() {
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        super.tick();
    }

    @Override
    public boolean hurt(float amount) {
        if (amount <= 0 || isRemoved() || invulnerableTime > 0) {
            return false;
        }
        invulnerableTime = INVULNERABLE_TICKS;
        setHealth(health - amount);
        if (health <= 0) {
            die();
        }
        return true;
    }

    protected void die() {
        discard();
    }

    /** Falls of more than three blocks hurt, one point per block past that. */
    @Override
    public void causeFallDamage(double distance) {
        if (distance > 3) {
            hurt((float) Math.ceil(distance - 3));
        }
    }
}
