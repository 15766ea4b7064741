// Stand-in for the host villages mod: MineShaftPlan (the tunnel cells of a mine: main shaft and two side tunnels).
package com.alex.test.village.villagers.miner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class MineShaftPlan {
    /** One tunnel step: the block the miner stands on. */
    public record Cell(BlockPos floor) {}

    private final BlockPos mouth;
    private final Direction direction;
    private final int leftLength;
    private final int rightLength;
    private final int mainLength;
    private final List<Cell> cells = new ArrayList<>();

    /** {@code skip} answers a non-null reason for positions that get no cell. */
    public MineShaftPlan(BlockPos mouth, Direction direction, int leftLength, int rightLength, int mainLength,
                         Function<BlockPos, String> skip) {
        this.mouth = mouth;
        this.direction = direction;
        this.leftLength = leftLength;
        this.rightLength = rightLength;
        this.mainLength = mainLength;
        BlockPos end = mouth;
        for (int i = 1; i <= mainLength; i++) { end = mouth.relative(direction, i); add(end, skip); }
        for (int i = 1; i <= leftLength; i++) add(end.relative(direction.getCounterClockWise(), i), skip);
        for (int i = 1; i <= rightLength; i++) add(end.relative(direction.getClockWise(), i), skip);
    }

    private void add(BlockPos p, Function<BlockPos, String> skip) { cells.add(skip.apply(p) == null ? new Cell(p) : null); }

    public BlockPos mouth() { return mouth; }

    public Direction direction() { return direction; }

    public int leftLength() { return leftLength; }

    public int rightLength() { return rightLength; }

    public int mainLength() { return mainLength; }

    public int cellCount() { return cells.size(); }

    public Cell cell(int i) { return cells.get(i); }
}
