// Stand-in for the game's SectionPos (net.minecraft.core), written from the mod's callers: a 16-block cube's
// position, packed like a BlockPos.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    /** The packed section holding a packed block position. */
    public static long blockToSection(long blockNode) {
        return BlockPos.asLong(BlockPos.getX(blockNode) >> 4, BlockPos.getY(blockNode) >> 4, BlockPos.getZ(blockNode) >> 4);
    }

    public static int x(long sectionNode) {
        return BlockPos.getX(sectionNode);
    }

    public static int z(long sectionNode) {
        return BlockPos.getZ(sectionNode);
    }
}
