// Stand-in for the host villages mod: HouseBuilding, a house with beds (plain: beds held in lists).
package com.alex.test.village.building;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class HouseBuilding extends Building {
    private final List<BlockPos> beds = new ArrayList<>();
    /** Extra beds (bunks) that do not raise the house's capacity. */
    private final List<BlockPos> spareBeds = new ArrayList<>();

    public HouseBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }

    @Override
    public CompoundTag save() {
        CompoundTag t = super.save();
        t.putLongArray("Beds", beds.stream().mapToLong(BlockPos::asLong).toArray());
        t.putLongArray("SpareBeds", spareBeds.stream().mapToLong(BlockPos::asLong).toArray());
        return t;
    }

    @Override
    protected void loadAdditional(CompoundTag t) {
        for (long p : t.getLongArray("Beds")) beds.add(BlockPos.of(p));
        for (long p : t.getLongArray("SpareBeds")) spareBeds.add(BlockPos.of(p));
    }

    public void addBed(BlockPos bed) { beds.add(bed.immutable()); addFunctionalBlock(bed); }

    /** The bed at pos is gone from the house. */
    public void removeBed(BlockPos bed) { beds.remove(bed); spareBeds.remove(bed); functionalBlocks.remove(bed); }

    public List<BlockPos> getBeds() { return beds; }

    public List<BlockPos> getAllBeds() {
        List<BlockPos> all = new ArrayList<>(beds);
        all.addAll(spareBeds);
        return all;
    }

    /** How many villagers the house sleeps: one per bed. */
    public int getCapacity() { return beds.size(); }
}
