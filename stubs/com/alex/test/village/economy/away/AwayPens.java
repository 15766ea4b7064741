// Stand-in for the host villages mod: AwayPens, a village's pens as the away (unloaded) simulation
// sees them (plain data: the beasts in each pen).
package com.alex.test.village.economy.away;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;

public final class AwayPens {
    /** One animal in a pen: its kind and what protects it from the butcher. */
    public record Beast(UUID id, EntityType<?> type, float health, boolean baby, boolean named,
                        boolean saddled, boolean led) {}

    /** A pen (a ranch's room) and the beasts in it. */
    public record Pen(BlockPos centre, List<Beast> beasts) {}

    private AwayPens() {}
}
