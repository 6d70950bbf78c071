// Stand-in for Minecraft's Direction, written from this project's callers.
package net.minecraft.core;

import java.util.Locale;

/** The six block faces, with their unit steps. */
public enum Direction {
    /**
     * The constants are listed in another order than Minecraft's (DOWN, UP, NORTH, SOUTH, WEST,
     * EAST), so ordinal() and values() differ.
     */
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    EAST(1, 0, 0),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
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

    public Direction getOpposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case EAST -> WEST;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    /** Turns a horizontal direction a quarter clockwise, seen from above: NORTH to EAST. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("No clockwise turn for " + this);
        };
    }

    /** Turns a horizontal direction a quarter counter-clockwise, seen from above: NORTH to WEST. */
    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
