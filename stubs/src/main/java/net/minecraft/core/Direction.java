// Stand-in for the game's Direction (net.minecraft.core), written from the mod's callers.
// The 2D value numbers the horizontal directions clockwise from south: south 0, west 1, north 2, east 3.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public int get2DDataValue() {
        return data2d;
    }

    public static Direction from2DDataValue(int value) {
        // A negative value wraps with floorMod here, but the game takes the absolute remainder, so
        // -1 gives west in the game and east here.
        return Plane.HORIZONTAL.order.get(Math.floorMod(value, 4));
    }

    /** The horizontal direction a yaw (degrees, 0 = south, 90 = west) looks along. */
    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5));
    }

    public Direction getOpposite() {
        return fromAxisAndDirection(getAxis(), getAxisDirection() == AxisDirection.POSITIVE
                ? AxisDirection.NEGATIVE : AxisDirection.POSITIVE);
    }

    public Direction getClockWise() {
        // Up and down give south here, while the game throws for them.
        return from2DDataValue(data2d + 1);
    }

    public Axis getAxis() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection sign) {
        for (Direction d : values()) {
            if (d.getAxis() == axis && d.getAxisDirection() == sign) {
                return d;
            }
        }
        throw new IllegalArgumentException(axis + " " + sign);
    }

    public String getName() {
        return getSerializedName();
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public enum Axis { X, Y, Z }

    public enum AxisDirection {
        POSITIVE, NEGATIVE;

        /** 1 for POSITIVE, -1 for NEGATIVE. */
        public int getStep() {
            return this == POSITIVE ? 1 : -1;
        }
    }

    public enum Plane implements Iterable<Direction> {
        /**
         * The game iterates its horizontal directions as north, east, south, west.
         */
        HORIZONTAL(List.of(SOUTH, WEST, NORTH, EAST)), VERTICAL(List.of(UP, DOWN));

        private final List<Direction> order;

        Plane(List<Direction> order) {
            this.order = order;
        }

        @Override
        public Iterator<Direction> iterator() {
            return order.iterator();
        }
    }
}
