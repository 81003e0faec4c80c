// Stand-in for the game's SlimeBlock (net.minecraft.world.level.block): an entity landing on it bounces
// back up instead of stopping.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SlimeBlock extends Block {
    public SlimeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Only a sneaking entity is hurt by landing on slime. */
    @Override
    public void fallOn(Level level, BlockPos pos, Entity entity, double distance) {
        if (entity.isShiftKeyDown()) {
            super.fallOn(level, pos, entity, distance);
        }
    }

    @Override
    public void updateEntityMovementAfterFallOn(BlockGetter level, Entity entity) {
        var motion = entity.getDeltaMovement();
        if (entity.isShiftKeyDown() || motion.y >= 0) {
            super.updateEntityMovementAfterFallOn(level, entity);
            return;
        }
        // living things keep all of their speed, anything else loses a fifth
        entity.setDeltaMovement(motion.x, -motion.y * (entity instanceof LivingEntity ? 1.0 : 0.8), motion.z);
    }
}
