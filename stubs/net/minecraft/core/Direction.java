// Stand-in for Minecraft: Direction (the six block faces with their steps, axes and turns).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction {
    DOWN(1, -1, 0, -1, 0, Axis.Y),
    UP(0, -1, 0, 1, 0, Axis.Y),
    NORTH(3, 2, 0, 0, -1, Axis.Z),
    SOUTH(2, 0, 0, 0, 1, Axis.Z),
    WEST(5, 1, -1, 0, 0, Axis.X),
    EAST(4, 3, 1, 0, 0, Axis.X);

    private final int opposite;
    private final int data2d;
    private final int stepX, stepY, stepZ;
    private final Axis axis;

    Direction(int opposite, int data2d, int stepX, int stepY, int stepZ, Axis axis) {
        this.opposite = opposite;
        this.data2d = data2d;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }

    /** The four horizontal directions (NORTH, EAST, SOUTH, WEST), iterable. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }

        public boolean test(Direction d) { return d != null && faces.contains(d); }
    }

    public int get2DDataValue() { return data2d; }
    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return values()[opposite]; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.getName().equals(name.toLowerCase(Locale.ROOT))) return d;
        return null;
    }

    /** The direction whose step points most along (x, y, z). */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Because the start is negative infinity, a zero vector (0, 0, 0) gives DOWN: its dot of 0
        // beats negative infinity, and no later dot of 0 is greater. Minecraft starts from
        // Float.MIN_VALUE, so a zero vector gives NORTH there.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }
}
