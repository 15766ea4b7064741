// Stand-in for the host villages mod: LibraryBuilding, a library whose bookshelves are its work blocks (villagers read
// beside them).
package com.alex.test.village.building;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public class LibraryBuilding extends Building {
    public LibraryBuilding(UUID itemFrameId, BlockPos itemFramePos, BlockPos shellMin, BlockPos shellMax,
                    BlockPos doorPos, String displayName) {
        super(itemFrameId, itemFramePos, shellMin, shellMax, doorPos, displayName);
    }
}
