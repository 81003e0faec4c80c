// Stand-in for the game's Entity (net.minecraft.world.entity), written from the mod's callers.
// Position, motion, a box from its type's size, plain physics (gravity, block collision, floating,
// currents), fire and lava. Ids are unique per JVM, so a client mirror can reuse the server's.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int LAVA_FIRE_TICKS = 300;

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    protected double fallDistance;
    protected final EntityFluidInteraction fluidInteraction = new EntityFluidInteraction();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    // ---- place and shape

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position().distanceToSqr(pos);
    }

    // ---- looking

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Unit vector of the view: yaw 0 looks south (+z), pitch 90 straight down. */
    public Vec3 getViewVector(float partialTick) {
        // Ignores partialTick: the game blends the previous and current rotation by it, while this
        // stub always uses the current angles.
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    /** Turns to look at a point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        xRot = (float) Math.toDegrees(-Math.atan2(d.y, Math.hypot(d.x, d.z)));
    }

    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(getViewVector(partialTick).scale(range)), ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        deltaMovement = new Vec3(dx, dy, dz);
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    protected double getGravity() {
        return 0.04;
    }

    /** One tick: fluids, fire and lava, then gravity, buoyancy and the move. */
    public void tick() {
        // The game's Entity.tick runs only baseTick and leaves motion to subclasses; here every
        // entity also gets gravity, buoyancy and the move on each tick.
        baseTick();
        travel();
    }

    /** Gravity, buoyancy and the move, on the side that moves the entity. */
    protected void travel() {
        // The drag and lift figures below are this stub's own; in the game, fluid physics differ
        // from one entity kind to another.
        double floatable = Math.min(1, getFluidHeight(FluidTags.ENTITY_FLOATABLE) / getBbHeight());
        double lava = Math.min(1, getFluidHeight(FluidTags.LAVA) / getBbHeight());
        Vec3 motion = deltaMovement.add(0, -getGravity(), 0);
        if (floatable > 0 || lava > 0) {
            // drag, and lift that balances gravity at about 60% under
            motion = motion.scale(lava > 0 ? 0.5 : 0.8).add(0, getGravity() * 1.6 * Math.max(floatable, lava), 0);
            resetFallDistance();
        }
        deltaMovement = motion;
        move(motion);
        double friction = onGround ? level.getBlockState(blockPosition().below()).getBlock().getFriction() * 0.91 : 0.91;
        deltaMovement = deltaMovement.multiply(friction, 0.98, friction);
    }

    protected void baseTick() {
        fluidInteraction.update(this, false);
        fluidInteraction.applyCurrents(this);
        // burning and its damage are the server's; the client mirror shows what it is told
        if (level.isClientSide()) {
            return;
        }
        if (remainingFireTicks > 0) {
            if (isInWater()) {
                clearFire();
            } else {
                if (remainingFireTicks % 20 == 0) {
                    hurt(1);
                }
                remainingFireTicks--;
            }
        }
        if (fluidInteraction.getFluidHeight(FluidTags.LAVA) > 0) {
            lavaIgnite();
            lavaHurt();
        }
    }

    /** Moves by {@code delta}, stopped by solid blocks one axis at a time (y first). */
    public void move(Vec3 delta) {
        // Unlike the game's move, this takes no MoverType and never steps up onto low ledges; it
        // only clips the box against block boxes, one axis at a time.
        AABB box = getBoundingBox();
        List<AABB> walls = blockBoxes(box.inflate(Math.abs(delta.x) + 1, Math.abs(delta.y) + 1, Math.abs(delta.z) + 1));
        double dy = clip(box, walls, delta.y, 1);
        box = box.move(0, dy, 0);
        double dx = clip(box, walls, delta.x, 0);
        box = box.move(dx, 0, 0);
        double dz = clip(box, walls, delta.z, 2);
        setPos(x + dx, y + dy, z + dz);
        onGround = delta.y < 0 && dy != delta.y;
        fallDistance = onGround || dy >= 0 ? fallDistance : fallDistance - dy;
        if (dx != delta.x || dz != delta.z) {
            deltaMovement = new Vec3(dx != delta.x ? 0 : deltaMovement.x, deltaMovement.y, dz != delta.z ? 0 : deltaMovement.z);
        }
        if (dy != delta.y) {
            if (onGround) {
                BlockPos below = blockPosition().below();
                var block = level.getBlockState(below).getBlock();
                block.fallOn(level, below, this, fallDistance);
                block.updateEntityMovementAfterFallOn(level, this);
                fallDistance = 0;
            } else {
                deltaMovement = deltaMovement.multiply(1, 0, 1);
            }
        }
        double speed = level.getBlockState(blockPosition().below()).getBlock().getSpeedFactor();
        if (onGround && speed < 1) {
            deltaMovement = deltaMovement.multiply(speed, 1, speed);
        }
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        for (int bx = (int) Math.floor(area.minX); bx < area.maxX; bx++) {
            for (int by = (int) Math.floor(area.minY); by < area.maxY; by++) {
                for (int bz = (int) Math.floor(area.minZ); bz < area.maxZ; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    var shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (!shape.isEmpty()) {
                        out.add(shape.box().move(bx, by, bz));
                    }
                }
            }
        }
        return out;
    }

    private static double clip(AABB box, List<AABB> walls, double d, int axis) {
        for (AABB wall : walls) {
            boolean overlapX = axis == 0 || box.maxX > wall.minX && box.minX < wall.maxX;
            boolean overlapY = axis == 1 || box.maxY > wall.minY && box.minY < wall.maxY;
            boolean overlapZ = axis == 2 || box.maxZ > wall.minZ && box.minZ < wall.maxZ;
            if (!(overlapX && overlapY && overlapZ)) {
                continue;
            }
            double lo = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double hi = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double wallLo = axis == 0 ? wall.minX : axis == 1 ? wall.minY : wall.minZ;
            double wallHi = axis == 0 ? wall.maxX : axis == 1 ? wall.maxY : wall.maxZ;
            if (d > 0 && hi <= wallLo + 1e-7) {
                d = Math.min(d, wallLo - hi);
            } else if (d < 0 && lo >= wallHi - 1e-7) {
                d = Math.max(d, wallHi - lo);
            }
        }
        return d;
    }

    // ---- fluids and fire

    public double getFluidHeight(TagKey<Fluid> tag) {
        return fluidInteraction.getFluidHeight(tag);
    }

    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        return fluidInteraction.isEyeInFluid(tag);
    }

    public boolean isInWater() {
        return getFluidHeight(FluidTags.WATER) > 0;
    }

    public boolean isInLava() {
        return getFluidHeight(FluidTags.LAVA) > 0;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public void lavaIgnite() {
        remainingFireTicks = Math.max(remainingFireTicks, LAVA_FIRE_TICKS);
    }

    public void lavaHurt() {
        hurt(4);
    }

    public void causeFallDamage(double distance) {
    }

    /** Damage; false when it had no effect. Entities without health ignore it. */
    public boolean hurt(float amount) {
        return false;
    }

    // ---- life

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        // The game routes removal through a removal reason and the level's entity callback; here
        // it goes straight to the level.
        level.removeEntity(this);
    }

    public boolean isSpectator() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + position();
    }
}
