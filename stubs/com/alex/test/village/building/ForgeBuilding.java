// Stand-in for the host villages mod: ForgeBuilding, the smithy with its furnaces, anvil and tables (plain sets, saved
// with the building).
package com.alex.test.village.building;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class ForgeBuilding extends Building {
    private final Set<BlockPos> furnaceBlocks = new LinkedHashSet<>();
    private final Set<BlockPos> blastFurnaces = new LinkedHashSet<>();
    private final Set<BlockPos> smithingTables = new LinkedHashSet<>();
    private BlockPos anvilPos;

    public ForgeBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    public BlockPos getAnvilPos() { return anvilPos; }

    /** A blast furnace when there is one, else a plain furnace, else null. */
    public BlockPos getBestFurnacePos() {
        if (!blastFurnaces.isEmpty()) return blastFurnaces.iterator().next();
        return furnaceBlocks.isEmpty() ? null : furnaceBlocks.iterator().next();
    }

    public BlockPos getSmithingTablePos() { return smithingTables.isEmpty() ? null : smithingTables.iterator().next(); }

    public void addFurnace(BlockPos pos) { furnaceBlocks.add(pos.immutable()); addFunctionalBlock(pos); }
    public void setAnvil(BlockPos pos) { anvilPos = pos.immutable(); addFunctionalBlock(pos); }
    public void addSmithingTable(BlockPos pos) { smithingTables.add(pos.immutable()); addFunctionalBlock(pos); }

    @Override
    public CompoundTag save() {
        CompoundTag t = super.save();
        t.putLongArray("Furnaces", furnaceBlocks.stream().mapToLong(BlockPos::asLong).toArray());
        t.putLongArray("BlastFurnaces", blastFurnaces.stream().mapToLong(BlockPos::asLong).toArray());
        t.putLongArray("SmithingTables", smithingTables.stream().mapToLong(BlockPos::asLong).toArray());
        if (anvilPos != null) t.putLong("Anvil", anvilPos.asLong());
        return t;
    }

    @Override
    protected void loadAdditional(CompoundTag t) {
        for (long p : t.getLongArray("Furnaces")) furnaceBlocks.add(BlockPos.of(p));
        for (long p : t.getLongArray("BlastFurnaces")) blastFurnaces.add(BlockPos.of(p));
        for (long p : t.getLongArray("SmithingTables")) smithingTables.add(BlockPos.of(p));
        if (t.contains("Anvil")) anvilPos = BlockPos.of(t.getLong("Anvil"));
    }
}
